/*
 * Edits either a stored start time or a stored end time with a TimePicker; the choice comes from
 * the index passed to show, which must be set before the view is built because init reads it to
 * seed the picker from ApplicationSetting. On OK, the chosen hour and minute go back into the
 * matching ApplicationSetting fields and into the UserInfo SharedPreferences. The listener then
 * receives the index and a millisecond timestamp for today at that time, and the dialog closes.
 * Cancel only notifies the listener.
 */
package com.melrazo.chat.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;

import java.util.Date;

public class TimeDialogFragment extends DialogFragment {

    ApplicationSetting m_app=null;
    OnDialogTimeListener m_OnDialogTimeListener;

    /**
     * 0 selects the start time; any other value selects the end time.
     */
    int m_SorE=0;
    int m_TimeH=0;
    int m_TimeM=0;

    public interface OnDialogTimeListener{
        void onTimeDialogCancle();
        void onTimeDialogOk(int p_index, long p_h_m);
    }

    public static TimeDialogFragment newInstance(OnDialogTimeListener p_Listener){
        TimeDialogFragment w_Dialog = new TimeDialogFragment();
        w_Dialog.m_OnDialogTimeListener =p_Listener;
        return w_Dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View w_view= inflater.inflate(R.layout.dialog_time, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    private void init(View p_view){
        m_app=(ApplicationSetting)getActivity().getApplicationContext();
        final TimePicker m_TimePicker=(TimePicker)p_view.findViewById(R.id.set_timepicker);
        LinearLayout btnOk=(LinearLayout)p_view.findViewById(R.id.set_btn_ok);
        LinearLayout btnCancel=(LinearLayout)p_view.findViewById(R.id.set_btn_cancel);

        m_TimePicker.clearFocus();

        if (m_SorE==0) {
            m_TimePicker.setCurrentHour(m_app.m_TimeS_h);
            m_TimePicker.setCurrentMinute(m_app.m_TimeS_m);
        }else{
            m_TimePicker.setCurrentHour(m_app.m_TimeE_h);
            m_TimePicker.setCurrentMinute(m_app.m_TimeE_m);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the preferences are stored before the listener
                // is called below.
                SharedPreferences w_sp = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor w_editor = w_sp.edit();
                if(m_SorE==0){
                    m_app.m_TimeS_h=m_TimePicker.getCurrentHour();
                    m_app.m_TimeS_m=m_TimePicker.getCurrentMinute();

                    w_editor.putInt("timeS_h",m_app.m_TimeS_h);
                    w_editor.putInt("timeS_m",m_app.m_TimeS_m);
                }else {
                    m_app.m_TimeE_h=m_TimePicker.getCurrentHour();
                    m_app.m_TimeE_m=m_TimePicker.getCurrentMinute();

                    w_editor.putInt("timeE_h",m_app.m_TimeE_h);
                    w_editor.putInt("timeE_m",m_app.m_TimeE_m);
                }
                w_editor.commit();
                // Takes the current date and replaces the hour and minute in the local time zone,
                // keeping the current seconds and milliseconds; at 14:05:37 with 7:30 picked, the
                // result is today at 07:30:37.
                Date m_SetDate=new Date(System.currentTimeMillis());
                m_SetDate.setHours(m_TimePicker.getCurrentHour());
                m_SetDate.setMinutes(m_TimePicker.getCurrentMinute());
                m_OnDialogTimeListener.onTimeDialogOk(m_SorE, m_SetDate.getTime());
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogTimeListener.onTimeDialogCancle();
                dismiss();
            }
        });


    }

    /**
     * Records which time to edit before showing, since init reads m_SorE when the view is created.
     */
    public void show(FragmentManager p_fm, int p_SorE) {
        m_SorE=p_SorE;
        show(p_fm, "Time Settings Dialog");
    }
}
