/*
 * Shows a yes/no dialog whose title, text and int data are stored by show before display and read
 * when the view is built. The data value is handed back unchanged to onDialogYes or onDialogNo, so
 * one listener can tell several dialogs apart. Values 100 and 101 also switch the layout to a
 * second text line and a different confirm label from string resources. Both buttons notify the
 * listener when one is set and then dismiss.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.R;

public class YorNDialogFragment extends DialogFragment {
    private OnDialogYorNInputListener m_OnDialogYorNInputListener=null;
    public interface OnDialogYorNInputListener{
        void onDialogYes(int data);
        void onDialogNo(int data);
    }

    public static YorNDialogFragment newInstance(OnDialogYorNInputListener p_Listener){
        YorNDialogFragment w_Dialog =new YorNDialogFragment();
        w_Dialog.m_OnDialogYorNInputListener =p_Listener;
        return w_Dialog;
    }
    private String m_txtTitle, m_txtText;
    /**
     * Caller-chosen tag echoed to the listener; 100 and 101 select the extended layout.
     */
    private int m_intData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View w_view =inflater.inflate(R.layout.dialog_yn, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }



    private void init(View p_view){

        TextView txtTitle = (TextView)p_view.findViewById(R.id.dil_yn_title);
        TextView txtText = (TextView)p_view.findViewById(R.id.dil_yn_txt);
        LinearLayout btnYes = (LinearLayout)p_view.findViewById(R.id.dil_yn_yes);
        LinearLayout btnNo = (LinearLayout)p_view.findViewById(R.id.dil_yn_no);
        TextView ok_text = (TextView)p_view.findViewById(R.id.dil_ok_text);
        final TextView txtText2 = (TextView)p_view.findViewById(R.id.dil_yn_txt2);

        // Otherwise the confirm label is the generic yes string, and the second line is hidden
        // with GONE so it takes no space.
        if (m_intData==100 || m_intData==101){
            txtTitle.setText(m_txtTitle);
            txtText.setText(m_txtText);
            txtText2.setText(getString(R.string.video_chat_popup_txt2));
            ok_text.setText(getString(R.string.video_chat_popup_btn));
            txtText2.setVisibility(View.VISIBLE);
        }else{
            ok_text.setText(getString(R.string.yndlg_yes));
            txtTitle.setText(m_txtTitle);
            txtText.setText(m_txtText);
            txtText2.setVisibility(View.GONE);
        }
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (m_OnDialogYorNInputListener != null) {
                        m_OnDialogYorNInputListener.onDialogYes(m_intData);
                    }
                    dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if (m_OnDialogYorNInputListener != null) {
                m_OnDialogYorNInputListener.onDialogNo(m_intData);
            }
            dismiss();
            }
        });
    }

    /**
     * Fields are assigned before show so they are in place when onCreateView calls init; any
     * exception from showing is caught here and not passed to the caller.
     */
    public void show(FragmentManager p_fm, String p_title, String p_text, int p_data) {
        try {
            m_txtTitle=p_title;
            m_txtText=p_text;
            m_intData=p_data;
            show(p_fm, "Yes or No Dialog");
        }catch (Exception w_e){
        }
    }
}
