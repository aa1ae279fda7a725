/*
 * A form where the user enters a depositor name and phone number and picks a deposit amount from a
 * spinner. Each pick shows the matching heart count. Pressing OK checks the fields and sends a
 * direct-charge request through m_app.getWeb() with the user id and the amount in won. On success
 * the form is cleared and the server's message is shown in an OkDialogFragment. On failure the
 * error is shown as a toast. The window is marked FLAG_SECURE.
 */
package com.melrazo.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.OkDialogFragment;
import com.igaworks.IgawCommon;

import java.util.ArrayList;

public class ChargeDirectActivity  extends FragmentActivity implements OkDialogFragment.OnDialogOkInputListener
{
    private String TAG = "ChargeDirectActivity";
    /**
     * The application object, cast in onCreate. It supplies the web client (getWeb) and the
     * current user (getMe) used by checkCharge.
     */
    private ApplicationSetting m_app = null;

    private EditText m_et_Name;       // 입금자명
    private Spinner m_sp_Money;       // 입금금액
    private TextView m_txt_Heart;     // 하트수
    private EditText m_et_Phone;      // 전화번호
    /**
     * The spinner labels. A label's list index is the spinner position that getMoneyToHeart and
     * getMoney switch on, so the order must match their cases: 0 is the placeholder and 1 to 4 are
     * the amounts.
     */
    private ArrayList m_arrMoney;
    private ArrayAdapter m_arrAdtMoney;

    /**
     * Created once in init and reused for every success message.
     */
    private OkDialogFragment m_OkDialogFragment;

    //-------------------------------------------------------------------------------------------------
    //	생성자
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the activity is recreated from saved state, it finishes and starts IntroActivity
        // with CLEAR_TOP instead of restoring this form.
        if(savedInstanceState != null) {
            finish();

            m_app = (ApplicationSetting)getApplicationContext();

            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Passing null keeps the FragmentActivity from restoring saved fragment state, such as a
        // previously shown dialog.
        super.onCreate(null);

        setContentView(R.layout.activity_charge_direct);

        m_app = (ApplicationSetting)getApplicationContext();
        // FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        init();
    }
    //---------------------------------------------------------------------------------------------------
    //  광고 유입 스크립트 [IGAWORKS]
    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // The IgawCommon session is started here and ended in onPause, so the two calls stay
        // paired with the activity's foreground time.
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }
    //-------------------------------------------------------------------------------------------------
    //	초기화
    //-------------------------------------------------------------------------------------------------
    private void init(){
        m_et_Name = (EditText)findViewById(R.id.cd_name);
        m_et_Phone = (EditText)findViewById(R.id.cd_phone);
        m_sp_Money = (Spinner) findViewById(R.id.cd_spin_money);
        m_txt_Heart = (TextView)findViewById(R.id.cd_txt_heart);
        LinearLayout w_btnOK = (LinearLayout) findViewById(R.id.cd_btn_ok);

        m_arrMoney = new ArrayList();
        m_arrMoney.add(0, "입금금액");
        m_arrMoney.add(1, "6,000원");
        m_arrMoney.add(2, "12,000원");
        m_arrMoney.add(3, "60,000원");
        m_arrMoney.add(4, "120,000원");

        m_arrAdtMoney = new ArrayAdapter(this, R.layout.spinner_refund, m_arrMoney);
        m_arrAdtMoney.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_Money.setAdapter(m_arrAdtMoney);
        // Starting on the placeholder makes the first selection callback show "0 Heart", because
        // getMoneyToHeart(0) returns 0.
        m_sp_Money.setSelection(0);

        w_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCharge();
            }
        });

        m_sp_Money.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the spinner position. For example, position 4 gives 1100, which %,d formats
                // with the locale's grouping as "1,100 Heart".
                m_txt_Heart.setText(String.format("%,d Heart", getMoneyToHeart(i)));
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });

        m_OkDialogFragment = OkDialogFragment.newInstance(this);
        // Not cancelable, so the user must press OK to dismiss it.
        m_OkDialogFragment.setCancelable(false);


    }

    /**
     * Maps a spinner position, not a money value, to hearts. Any position outside 1 to 4,
     * including placeholder 0, yields 0.
     */
    private int getMoneyToHeart(int p_Money){
        int w_heart = 0;

        switch (p_Money){
            case 1:     // 6,000원 - 정산금액 51 하트
                w_heart = 51;
                break;
            case 2:    // 12,000원 - 정산금액 104 하트
                w_heart = 104;
                break;
            case 3:    // 60,000원 - 정산금액 540 하트
                w_heart = 540;
                break;
            case 4:    // 120,000원 - 정산금액 1,100 하트
                w_heart = 1100;
                break;
        }
        return w_heart;
    }

    /**
     * Maps a spinner position to the won amount sent to the server. For example, position 3 gives
     * 60000. Position 0 gives 0, but checkCharge rejects that position before this is called.
     */
    private int getMoney(int p_Money){
        int w_heart = 0;

        switch (p_Money){
            case 1:     // 6,000원 - 정산금액 51 하트
                w_heart = 6000;
                break;
            case 2:    // 12,000원 - 정산금액 104 하트
                w_heart = 12000;
                break;
            case 3:    // 60,000원 - 정산금액 540 하트
                w_heart = 60000;
                break;
            case 4:    // 120,000원 - 정산금액 1,100 하트
                w_heart = 120000;
                break;
        }
        return w_heart;
    }

    /**
     * Checks run in a fixed order and only the first failing rule shows a toast. The name must be
     * 1 to 6 characters, the phone exactly 11 characters, and the amount not the placeholder. For
     * example, the name "Kim" with a 10-character phone stops at the phone check.
     */
    private void checkCharge(){
        if(m_et_Name.getText().toString() == null || m_et_Name.getText().toString().length() < 1){
            Toast.makeText(this, "입금자명을 넣어주세요.", Toast.LENGTH_LONG).show();
        }
        else if(m_et_Name.getText().toString().length() > 6){
            Toast.makeText(this, "입금자명은 6글자 이하로 넣어주세요.", Toast.LENGTH_LONG).show();
        }
        else if(m_et_Phone.getText().toString() == null || m_et_Phone.getText().toString().length() != 11)
        {
            Toast.makeText(this, "전화번호를 정확히 적어주세요.", Toast.LENGTH_LONG).show();
        }
        else if(m_sp_Money.getSelectedItemPosition() == 0){
            Toast.makeText(this, "입금금액을 선택해주세요.", Toast.LENGTH_LONG).show();
        }
        else{
            // The amount is sent as a decimal string of won. For example, position 2 sends
            // "12000".
            m_app.getWeb().registerDirect(this, m_app.getMe().UserId, m_et_Name.getText().toString(), m_et_Phone.getText().toString(), Integer.toString(getMoney(m_sp_Money.getSelectedItemPosition())),
                    new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            // The form is reset only after a success. setSelection(0) also fires
                            // the selection listener, and the heart label is set directly as well.
                            m_et_Name.setText("");
                            m_sp_Money.setSelection(0);
                            m_et_Phone.setText("");
                            m_txt_Heart.setText("0 Heart");

                            // The result is cast to the RegisterDirect type, whose Msg is the text
                            // shown to the user.
                            Net.RegisterDirect w_result = (Net.RegisterDirect)p_result;

                            // Ok code 0 is passed back to onDialogOk, which ignores it.
                            openDialog(getString(R.string.app_name), w_result.Msg, 0);

                        }
                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            // On failure the entered values are kept, so the user can press OK
                            // again.
                            Toast.makeText(ChargeDirectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();

                        }
                    });
        }
    }
    //--------------------------------------------------------------------------------------------
    //	OkDialog  관련
    //--------------------------------------------------------------------------------------------

    private void openDialog(String p_Title, String p_Msg, int p_OkCode) {
        m_OkDialogFragment.show(getSupportFragmentManager(), p_Title, p_Msg, p_OkCode);
    }

    /**
     * Nothing happens after the user dismisses the dialog.
     */
    @Override
    public void onDialogOk(int p_data) {
    }

}
