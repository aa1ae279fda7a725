/*
 * Collects a report as one of six radio choices plus free text, and passes both to the listener.
 * init binds the views. The report button maps the checked radio button to 0 through 5, calls the
 * listener and dismisses the dialog. The close button dismisses without calling the listener.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.melrazo.chat.R;

public class ReportDialogFragment extends DialogFragment {

    /**
     * Receives the choice index, which is -1 when no radio button is checked, and the typed text,
     * which may be empty.
     */
    public interface OnDialogReportListener{
        void onDialogReport(int p_ChoiceRadio, String p_etReport);
    }
    private OnDialogReportListener m_OnDialogReportListener;

    public static ReportDialogFragment newInstance(OnDialogReportListener p_Listener) {
        ReportDialogFragment f = new ReportDialogFragment();
        f.m_OnDialogReportListener = p_Listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_report, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {

        ImageView btnClose = (ImageView) p_view.findViewById(R.id.report_btn_close);
        final RadioGroup radioCheck = (RadioGroup) p_view.findViewById(R.id.report_radio);
        final EditText etReport = (EditText) p_view.findViewById(R.id.report_et_report);
        final LinearLayout btnReport = (LinearLayout) p_view.findViewById(R.id.report_btn_report);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays -1 when nothing is checked, because getCheckedRadioButtonId then returns
                // -1 and falls to the default case.
                int w_ChoiceRadio = -1;
                switch (radioCheck.getCheckedRadioButtonId()){
                    case R.id.report_radio_00: w_ChoiceRadio = 0; break;
                    case R.id.report_radio_01: w_ChoiceRadio = 1; break;
                    case R.id.report_radio_02: w_ChoiceRadio = 2; break;
                    case R.id.report_radio_03: w_ChoiceRadio = 3; break;
                    case R.id.report_radio_04: w_ChoiceRadio = 4; break;
                    case R.id.report_radio_05: w_ChoiceRadio = 5; break;
                    default: break;
                }
                // The listener runs before dismiss and receives the text exactly as typed,
                // untrimmed.
                m_OnDialogReportListener.onDialogReport(w_ChoiceRadio, etReport.getText().toString());
                dismiss();
            }
        });
    }
    /**
     * Shows the dialog under a fixed tag; no data is passed in.
     */
    public void show(FragmentManager p_fm) {
        show(p_fm, "Msg Menu Dialog");
    }
}
