/*
 * Dialog that takes a sex choice and a birth year, writes them into the application's current user
 * record, saves it locally and sends it to the server with setUserInfo. The OK button runs
 * updateProfile and notifies the listener at once. The dialog closes itself only when the server
 * call succeeds, and a failure leaves it open with a toast. The listener is kept in a field set by
 * newInstance, so the dialog must be built through that method.
 */
package com.melrazo.chat.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class EditprofileDialogFragment extends DialogFragment {
    private int m_intData;
    private String m_txtText, m_txtTitle;
    private OnEditListener m_OnEditListener;
    private Spinner sp_Age;
    private ImageView m_check, f_check;
    /**
     * 0 matches the male check and is the value saved if neither check is tapped.
     */
    private int u_sex = 0;

    private ApplicationSetting m_app;

    static public EditprofileDialogFragment newInstance(OnEditListener p_Listener) {
        EditprofileDialogFragment w_Dialog = new EditprofileDialogFragment();
        w_Dialog.m_OnEditListener = p_Listener;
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
        View w_view = inflater.inflate(R.layout.dialog_edit_profile, container, false);

        // Remove dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        m_app = (ApplicationSetting)getActivity().getApplicationContext();

        init(w_view);

        return w_view;
    }

    /***********************************************************
     * @MethodName : init
     * @param p_view
     * @Description : 다이얼로그 초기화
     ***********************************************************/
    private void init(View p_view) {
        LinearLayout btnOk = (LinearLayout) p_view.findViewById(R.id.dil_yn_yes);
        LinearLayout btnNo = (LinearLayout) p_view.findViewById(R.id.dil_yn_no);

        sp_Age = (Spinner) p_view.findViewById(R.id.proed_spin_year);
        m_check = (ImageView) p_view.findViewById(R.id.sex_m_check);
        f_check = (ImageView) p_view.findViewById(R.id.sex_f_check);

        ArrayList<String> arrAge = new ArrayList<String>();
        // The year list starts at the current year minus the minimum age for the device's flag
        // code: 19 for kr, 17 for any other code.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        // 국가별 가입 가능한 최소 나이만큼 출생연도 목록에서 제외
        if ("kr".equals(Util.getFlagCode(getContext()))) {
            thisYear -= 19;
        } else {
            thisYear -= 17;
        }

        // Runs down to 1900 inclusive, so a start year S gives S - 1899 entries, and the spinner
        // starts on the newest allowed year.
        for(int i = thisYear; i >= 1900; i--) {
            arrAge.add(Integer.toString(i));
        }

        ArrayAdapter<String> arrAdpAge = new ArrayAdapter<String>(getContext(), R.layout.spinner_main_item, arrAge){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) view;


                // Forces black text in the drop-down rows; the cast holds because the drop-down
                // layout set below has a TextView as its root.
                tv.setTextColor(Color.parseColor("#000000"));

                return view;

            }
        };
        arrAdpAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Age.setAdapter(arrAdpAge);


        m_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_check.setImageResource(R.drawable.sign_check_on);
                f_check.setImageResource(R.drawable.sign_check);
                u_sex = 0;
            }
        });

        f_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_check.setImageResource(R.drawable.sign_check);
                f_check.setImageResource(R.drawable.sign_check_on);
                u_sex = 1;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p_view) {
                updateProfile();
                // onDialogOk runs right after the request is sent, before its result arrives;
                // dismiss follows only from onSuccess.
                m_OnEditListener.onDialogOk();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p_view) {
                m_OnEditListener.onDialogNo();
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
        show(p_fm, "Ok Dialog");
    }

    public interface OnEditListener {
        public void onDialogOk();
        public void onDialogNo();
    }

    private void updateProfile(){
        m_app.getMe().Sex = u_sex;
        // Age receives the selected list entry parsed as an int, so it holds a birth year such as
        // 1990, not an age in years.
        m_app.getMe().Age = Integer.parseInt(sp_Age.getSelectedItem().toString());
        m_app.getMe().SignupType = "0";
        m_app.getMe().VideoTollFreeState = 0;

        // NewUser is false only when Sex is 1; a Sex of 0 sets it true.
        if (m_app.getMe().Sex == 1) {
            m_app.getMe().NewUser = false;
        } else {
            m_app.getMe().NewUser = true;
        }

        // Saved before the request, so the local record keeps the new values even if the server
        // call fails.
        m_app.getMe().save(getActivity());

        m_app.getWeb().setUserInfo(getActivity(), m_app.getMe()
                , m_app.getMe().Local1, m_app.getMe().Latitude, m_app.getMe().Longitude , new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.SetUserInfoResult w_result = (Net.SetUserInfoResult) p_result;
                // Heart and CallHeart from the response overwrite the local values, and the record
                // is then saved a second time.
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().CallHeart = w_result.CallHeart;

                m_app.getMe().save(getContext());
                dismiss();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                Toast.makeText(getActivity(), getString(R.string.profileedit_signup_failed), Toast.LENGTH_LONG).show();
            }
        });
    }
}
