/*
 * Shows a dialog without a title bar, holding a close button and six heart amounts: 10, 30, 50,
 * 100, 200 and 500. Picking an amount passes that number to the listener given to newInstance and
 * then dismisses the dialog; the close button only dismisses. The show overload supplies a fixed
 * tag.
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

import com.melrazo.chat.R;

public class MsgHeartDialogFragment extends DialogFragment {

    /**
     * Held only in this field and set by newInstance; every amount button calls it, so it must be
     * non-null when the dialog is shown.
     */
    private OnDialogMsgHeartListener    m_OnDialogMsgHeartListener;

    /**
     * Receives the chosen amount; the close button never calls it.
     */
    public interface OnDialogMsgHeartListener{
        void onDialogHeart(int p_Heart);                              // 하트 전송
    }

    public static MsgHeartDialogFragment newInstance(OnDialogMsgHeartListener p_Listener){
        MsgHeartDialogFragment fragment = new MsgHeartDialogFragment();
        fragment.m_OnDialogMsgHeartListener = p_Listener;
        return fragment;
    }

    /**
     * requestFeature has to run before the dialog window gets its content, which is why it is
     * called here while the view is still being inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w_view = inflater.inflate(R.layout.dialog_msgheart, container, false);
        // 타틀 행을 삭제한다.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(final View p_view){

        ImageView btnClose      = (ImageView)p_view.findViewById(R.id.msgmu_btn_close);
        ImageView btnHeart_10   = (ImageView)p_view.findViewById(R.id.msgheart_10);
        ImageView btnHeart_30   = (ImageView)p_view.findViewById(R.id.msgheart_30);
        ImageView btnHeart_50   = (ImageView)p_view.findViewById(R.id.msgheart_50);
        ImageView btnHeart_100  = (ImageView)p_view.findViewById(R.id.msgheart_100);
        ImageView btnHeart_200  = (ImageView)p_view.findViewById(R.id.msgheart_200);
        ImageView btnHeart_500  = (ImageView)p_view.findViewById(R.id.msgheart_500);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The listener runs before dismiss, so it is called while the dialog is still on screen;
        // the five buttons below repeat this with their own amounts.
        btnHeart_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(10);
                dismiss();
            }
        });

        btnHeart_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(30);
                dismiss();
            }
        });

        btnHeart_50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(50);
                dismiss();
            }
        });

        btnHeart_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(100);
                dismiss();
            }
        });

        btnHeart_200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(200);
                dismiss();
            }
        });

        btnHeart_500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgHeartListener.onDialogHeart(500);
                dismiss();
            }
        });
    }

    /**
     * Shows the dialog under the fixed tag "Msg Heart Dialog", so callers need only the
     * FragmentManager.
     */
    public void show(FragmentManager p_fm){
        show(p_fm, "Msg Heart Dialog");
    }
}
