/*
 * Closing dialog with three controls: the close icon only dismisses, while the end and review
 * buttons report onDialogLeave or onDialogReview to the listener and then dismiss. The listener is
 * kept in a field set by newInstance, so the dialog has to be created through that method or the
 * two buttons throw NullPointerException.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrazo.chat.R;

public class EndDialogFragment extends DialogFragment {
    private OnDialogEndInputListener m_OnDialogEndInputListener;

    static public EndDialogFragment newInstance(OnDialogEndInputListener p_Listener) {
        EndDialogFragment w_Dialog = new EndDialogFragment();
        w_Dialog.m_OnDialogEndInputListener = p_Listener;
        return w_Dialog;
    }

    /***********************************************************
     * @MethodName : onCreateView
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     * @Description : 다이얼로그 뷰 생성
     ***********************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_end, container, false);

        // Remove dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    /***********************************************************
     * @MethodName : init
     * @param p_view
     * @Description : 다이얼로그 초기화
     ***********************************************************/
    private void init(View p_view) {
        ImageView btnClose = (ImageView) p_view.findViewById(R.id.dil_end_close);
        LinearLayout btnEnd = (LinearLayout) p_view.findViewById(R.id.dil_end_end);
        LinearLayout btnReview = (LinearLayout) p_view.findViewById(R.id.dil_end_review);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                // Closing calls no listener method, so the caller gets no signal that the dialog
                // went away.
                dismiss();
            }
        });

        btnEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p_view) {
                // The listener is told before dismiss, while the dialog is still attached.
                m_OnDialogEndInputListener.onDialogLeave();
                dismiss();
            }
        });

        btnReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p_view) {
                m_OnDialogEndInputListener.onDialogReview();
                dismiss();
            }
        });
    }

    /***********************************************************
     * @MethodName : show
     * @param p_fm
     * @Description : 다이얼로그 보여줌
     ***********************************************************/
    public void show(FragmentManager p_fm) {
        // Shown under a fixed tag, which the fragment manager can use to look this dialog up.
        show(p_fm, "Termination Dialog");
    }

    /**
     * Implemented by the dialog's creator; each method runs once per press of its button, just
     * before the dialog closes.
     */
    public interface OnDialogEndInputListener {
        public void onDialogLeave();
        public void onDialogReview();
    }
}
