/*
 * Shows a dialog without a title bar for writing a message to one user, with that user's flag and
 * nickname at the top. show(fm, userInfo) stores the recipient before the framework builds the
 * view, and init reads it there. A text watcher switches the send button's image between on and
 * off with the text length. Pressing send hands the text to the listener from newInstance, clears
 * the field and dismisses the dialog.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;

public class MsgInputDialogFragment extends DialogFragment{

    private OnDialogMsgInputListener    m_OnDialogMsgInputListener;
    /**
     * The recipient, set by show before onCreateView runs; init dereferences it, so the
     * two-argument show must be used.
     */
    private UserInfo                    m_UserInfo;

    public interface OnDialogMsgInputListener{
        void onMsg_Send(String p_strMsg);                              // 메시지 전송
    }

    public static MsgInputDialogFragment newInstance(OnDialogMsgInputListener p_OnDialogMsgInputListener){
        MsgInputDialogFragment fragment = new MsgInputDialogFragment();
        fragment.m_OnDialogMsgInputListener = p_OnDialogMsgInputListener;
        return fragment;
    }
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MsgInputDialogFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w_view = inflater.inflate(R.layout.dialog_msgsend, container, false);
        // 타틀 행을 삭제한다.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(final View p_view){
        
        ImageView imgFlag           = (ImageView)p_view.findViewById(R.id.msgdil_flag);
        ImageView imgClose          = (ImageView)p_view.findViewById(R.id.msgdil_close);
        TextView  txtNickName       = (TextView) p_view.findViewById(R.id.msgdil_nick);
        final EditText  etMsg       = (EditText)p_view.findViewById(R.id.msgdil_et_msg);
        final ImageView btnSend     = (ImageView)p_view.findViewById(R.id.msgdil_btn_send);

        int                 flagCode;
        // The flag image is looked up by the recipient's FlagCode, used as a drawable resource
        // name in this package.
        flagCode = getResources().getIdentifier(m_UserInfo.FlagCode , "drawable", getActivity().getPackageName());
        imgFlag.setImageResource(flagCode);
        txtNickName.setText(m_UserInfo.NickName);
        
        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Example: typing one character switches the image to msg_bt_on; deleting it back
                // to empty restores msg_bt_off.
                if (etMsg.length() > 0)
                    btnSend.setImageResource(R.drawable.msg_bt_on);
                else
                    btnSend.setImageResource(R.drawable.msg_bt_off);

            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogMsgInputListener.onMsg_Send(etMsg.getText().toString());
                // Clearing the field fires afterTextChanged once more, so the button returns to
                // msg_bt_off before dismiss.
                etMsg.setText("");
                dismiss();
            }
        });
    }
    
    /**
     * m_UserInfo is assigned before show commits the transaction, so it is in place when the view
     * is built later.
     */
    public void show(FragmentManager p_fm, UserInfo p_userInfo){
        m_UserInfo = p_userInfo;
        show(p_fm, "Message Send");
    }
}
