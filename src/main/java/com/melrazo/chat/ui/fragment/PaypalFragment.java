/*
 * Shows a refund form that converts the user's coins into money, either as a bank transfer with
 * Korean won amounts or as a Paypal payout with US dollar amounts. init binds the views, shows the
 * current coin balance and its estimated value, and asks the server for a count (getpaylist) that
 * decides which coin amounts the spinner offers. The static intTabSelect holds the active tab and
 * is read by setSpinnerData, selectCoin, changeTab and refund. setSpinnerData and selectCoin must
 * list the same amounts in the same order, because a spinner position is turned back into a coin
 * amount by selectCoin. The bank tab is kept only when the flag code is "kr"; otherwise changeTab
 * forces the Paypal tab and hides the bank button.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.util.Util;

import java.util.ArrayList;

/**
 * Refund Fragment (bank transfer / Paypal)
 */
public class PaypalFragment extends Fragment {


    /**
     * Tab selection is static, so it is shared by every instance of this fragment and keeps its
     * value from one instance to the next; 2 is also handled by changeTab, which hides the whole
     * form for "kr".
     */
    private static int intTabSelect = 0;  // 0:Bank, 1:Paypal
    private static final String STORE_URL = "/index.php/web/store/";

    private LinearLayout m_btnBank;
    private LinearLayout m_btnPaypal;
    private TextView m_txtBank;
    private TextView m_txtPaypal;

    private EditText m_etBank;
    private EditText m_etAccount;
    private EditText m_etName;
    private EditText m_etSocialNo1;
    private EditText m_etSocialNo2;

    private EditText m_etPaypalId;
    private EditText m_etMail;

    private Spinner m_spCoin;
    private TextView m_txtMoney;
    private TextView m_txtMyCoin;
    private TextView m_txtMyMoney;

    private ArrayList<String> arrCoin;
    private ArrayAdapter<String> arrAdpCoin;

    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    private String m_FlagCode;
    /**
     * Count from the getpaylist response; it stays 0 until that response arrives, so the spinner
     * offers the 1,500-coin option until then.
     */
    public int m_getpaylist;

    private static String TAG = "RefundFragment";
    private LinearLayout m_ll_BP;  // ll : Linearlayout
    private LinearLayout m_ll_bankInfo;
    private LinearLayout m_ll_bankInput;
    private LinearLayout m_ll_paypalInfo;
    private LinearLayout m_ll_paypalInput;

    /**
     * @return new fragment instance
     */
    public static PaypalFragment newInstance(int p_TabSelect) {

        PaypalFragment w_fragment = new PaypalFragment();

        // The tab is written to the static field rather than to fragment arguments, so it takes
        // effect for whichever instance runs init next.
        intTabSelect = p_TabSelect;
        return w_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is expected to be an ApplicationSetting; getMe() and getWeb() are
        // read from it in init and refund.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View w_view = inflater.inflate( R.layout.fragment_paypal, container, false);

        init(w_view);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws; m_mainActivity supplies the
        // adapter context and the package name used for error lookups.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init(View p_view) {
        // The flag code read here is compared against "kr" in init and changeTab to decide whether
        // the bank tab is offered.
        m_FlagCode = Util.getFlagCode(getActivity());

        m_btnBank = (LinearLayout)p_view.findViewById(R.id.refund_tab_bank);
        m_btnPaypal = (LinearLayout)p_view.findViewById(R.id.refund_tab_paypal);
        m_txtBank = (TextView)p_view.findViewById(R.id.refund_txt_bank);
        m_txtPaypal = (TextView)p_view.findViewById(R.id.refund_txt_paypal);

        m_ll_BP = (LinearLayout)p_view.findViewById(R.id.refund_ll_paypal);
        m_ll_bankInfo = (LinearLayout)p_view.findViewById(R.id.refund_ll_transfer_info);
        m_ll_bankInput = (LinearLayout)p_view.findViewById(R.id.refund_ll_transfer_input);
        m_ll_paypalInfo = (LinearLayout)p_view.findViewById(R.id.refund_ll_paypal_info);
        m_ll_paypalInput = (LinearLayout)p_view.findViewById(R.id.refund_ll_paypal_input);

        m_txtMyCoin = (TextView)p_view.findViewById(R.id.refund_txt_mycoin);
        m_txtMyMoney = (TextView)p_view.findViewById(R.id.refund_txt_mymoney);

        m_etBank = (EditText)p_view.findViewById(R.id.refund_et_bank);
        m_etAccount= (EditText)p_view.findViewById(R.id.refund_et_account);
        m_etName = (EditText)p_view.findViewById(R.id.refund_et_name);
        m_etSocialNo1 = (EditText)p_view.findViewById(R.id.refund_et_socialno1);
        m_etSocialNo2 = (EditText)p_view.findViewById(R.id.refund_et_socialno2);

        m_etPaypalId= (EditText)p_view.findViewById(R.id.refund_payid);
        m_etMail= (EditText)p_view.findViewById(R.id.refund_email);

        m_spCoin = (Spinner)p_view.findViewById(R.id.refund_spin_coin);
        m_txtMoney = (TextView)p_view.findViewById(R.id.refund_txt_money);

        double refund_money;
        m_txtMyCoin.setText(String.format("%,d", m_app.getMe().Coin));

        // The balance estimate applies 10.8 won per coin, then a bonus percentage, then a fee. For
        // example, 5,000 coins with Refund 0 gives 54,000, which is over 33,000 and so becomes
        // 54,000 × 0.967 = 52,218.
        refund_money = ((double)m_app.getMe().Coin * 10.8);

        // Refund is treated as a bonus percentage: a value of 10 multiplies the amount by 1.10.
        if (m_app.getMe().Refund > 0)
            refund_money *= (Double.parseDouble(String.valueOf(m_app.getMe().Refund))+100)/100;

        //3만3천원 초과는 3.3% 수수료가 붙음
        if (refund_money > 33000.0)
            refund_money *= 0.9670000000000001;

        // The estimate is rounded to the nearest won before it is formatted with thousands
        // separators.
        m_txtMyMoney.setText("₩ "+String.format("%,d", (int)Math.round(refund_money)));

        // The Paypal mail field starts out with the mail address returned by Util.getMail.
        m_etMail.setText(Util.getMail(getActivity()));

        arrCoin = new ArrayList<String>();
        // The list backing the adapter stays empty until setSpinnerData fills it; the adapter is
        // only attached to the spinner inside setSpinnerData.
        arrAdpCoin = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_refund, arrCoin);
        arrAdpCoin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // A requested bank tab becomes the Paypal tab when the flag code is not "kr"; a requested
        // tab of 1 or 2 is passed to changeTab unchanged.
        if (intTabSelect == 0) {
            if("kr".equals(m_FlagCode))
            {
                intTabSelect = 0;
                changeTab();
            }
            else
            {
                intTabSelect = 1;
                changeTab();
            }
        }
        else
            changeTab();

        // The spinner is filled only when this request succeeds, because setSpinnerData runs in
        // onSuccess. On failure the spinner stays empty, and refund then stops at the
        // INVALID_POSITION check.
        m_app.getWeb().getpaylist(getActivity(), m_app.getMe().UserId,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.getpaylist w_result = (Net.getpaylist)p_result;
                        // The server sends the count as a string; Integer.parseInt throws if it is
                        // not a plain integer.
                        m_getpaylist = Integer.parseInt(w_result.cnt);
                        setSpinnerData();
                    }
                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // The server error text is looked up as a string resource name. An unknown
                        // name gives id 0, and the raw text is shown instead.
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });

        // Switching tabs rebuilds the spinner first, because the bank and Paypal lists can differ
        // in length. changeTab then updates the layout; for a non-"kr" flag it sends the bank
        // choice back to tab 1.
        m_btnBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intTabSelect != 0)
                {
                    intTabSelect = 0;
                    setSpinnerData();
                    changeTab();
                }
            }
        });

        m_btnPaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intTabSelect != 1) {
                    intTabSelect = 1;
                    setSpinnerData();
                    changeTab();
                }
            }
        });

        LinearLayout w_btnSend = (LinearLayout)p_view.findViewById(R.id.refund_btn_send);
        w_btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refund();
            }
        });

        // Each selection shows the payout for the chosen amount: won on the bank tab, US dollars
        // on the Paypal tab.
        m_spCoin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int money = 0;

                money = selectCoin(position);

                if (intTabSelect == 0)
                {
                    // 33,000 won is the fee threshold, which 10.8 won per coin reaches at about
                    // 3,055 coins. For example, 3,000 coins gives 32,400, which is at or below the
                    // threshold, so ₩32,400 is shown.
                    if((int)(((float)money)*10.8f) <= 33000)
                    {
                        if (m_app.getMe().Refund > 0)
                        {
                            // 10.4436 is 10.8 × 0.967, the rate with the fee already applied. When
                            // a Refund bonus is set, this rate is used whether or not the amount
                            // is over the threshold.
                            m_txtMoney.setText(String.format("￦%,d", (int) Math.round(((double) money) * ((Double.parseDouble(String.valueOf(m_app.getMe().Refund))+100)/100) * 10.4436f)));
                        }
                        else
                            m_txtMoney.setText(String.format("￦%,d", (int)(((float)money)*10.8f)));
                    }
                    else
                    {
                        if(m_app.getMe().Refund > 0)
                        {
                            // Over the threshold, for example at 5,000 coins, the rate without a
                            // bonus is 10.4436, giving ₩52,218; a bonus percentage further
                            // multiplies that by (Refund + 100) / 100.
                            m_txtMoney.setText(String.format("￦%,d", (int) Math.round(((double) money) * ((Double.parseDouble(String.valueOf(m_app.getMe().Refund))+100)/100) * 10.4436f)));
                        }
                        else
                            m_txtMoney.setText(String.format("￦%,d", (int)(((float)money)*10.4436f)));
                    }
                }
                else
                {
                    float fmoney = 0;
                    // Paypal payouts use 0.009 dollars per coin with no bonus or fee, so 3,000
                    // coins shows US＄27.00.
                    fmoney = (float)(((float)money)*0.009f);
                    m_txtMoney.setText(String.format("US＄%,.2f", fmoney));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    // Checks the check digit of a 13-digit resident registration number
    private boolean checkValidation(String ssFrontNumber, String ssBackNumber){

        // The first 12 digits are multiplied by the weights 2 to 9 and then 2 to 5, and the
        // products are summed. The 13th digit must equal (11 − sum mod 11) mod 10. For example, a
        // weighted sum of 35 gives 35 mod 11 = 2, so the last digit must be (11 − 2) mod 10 = 9.
        int[] inputData = new int[13], checkData = {2,3,4,5,6,7,8,9,2,3,4,5}
                , multData = new int[12];

        long temp;
        String ssNum = ssFrontNumber + ssBackNumber;
        int sum = 0, validChkNum;
        boolean valid;

        // Two empty halves return false before parsing is attempted.
        if(ssNum.isEmpty())
        {
            valid = false;
            return valid;
        }

        temp = Long.parseLong(ssNum);

        // The length is checked on the joined text, so leading zeros still count toward the 13
        // digits even though they vanish from the parsed long.
        if(ssNum.length()!=13){
            valid = false;
            return valid;
        }

        // Digits are taken from the right with % 10 and /= 10, so inputData ends up in the same
        // left-to-right order as the typed text.
        inputData[12] = (int)(temp%10);
        temp /= 10;
        for(int i=11; i>=0; i--){
            inputData[i] = (int)(temp%10);
            temp /= 10;
        }

        for(int i=0; i<12; i++){
            multData[i] = inputData[i]*checkData[i];
            sum += multData[i];
        }
        sum = sum%11;

        validChkNum = (11-sum)%10;

        valid = validChkNum==inputData[12];

        return valid;
    }

    /**
     * Accepts an edit only when the whole resulting text parses as an integer within the bounds.
     * Returning null keeps the typed text, and returning "" discards it.
     */
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The text being replaced, dest from dstart to dend, is cut out first; source is
                // then inserted at dstart. For example, typing "3" after "12" is checked as 123.
                String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
                int input = Integer.parseInt(newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // The bounds may be given in either order; the range is taken from the smaller to the
            // larger, inclusive at both ends.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Rebuilds the coin choices for the current tab. Only the bank tab with no prior count
     * (m_getpaylist of 0 or less) offers 1,500 coins, which gives six entries instead of five.
     * Selection is reset to the first entry, so onItemSelected refreshes the payout text.
     */
    private void setSpinnerData()
    {
        arrCoin.clear();
        if (intTabSelect == 0) {
            if(m_getpaylist > 0)
            {
                arrCoin.add(0, "3,000 Coin");
                arrCoin.add(1, "5,000 Coin");
                arrCoin.add(2, "10,000 Coin");
                arrCoin.add(3, "50,000 Coin");
                arrCoin.add(4, "100,000 Coin");
            }
            else
            {
                arrCoin.add(0, "1,500 Coin");
                arrCoin.add(1, "3,000 Coin");
                arrCoin.add(2, "5,000 Coin");
                arrCoin.add(3, "10,000 Coin");
                arrCoin.add(4, "50,000 Coin");
                arrCoin.add(5, "100,000 Coin");
            }

        }
        else
        {
            arrCoin.add(0, "3,000 Coin");
            arrCoin.add(1, "5,000 Coin");
            arrCoin.add(2, "10,000 Coin");
            arrCoin.add(3, "50,000 Coin");
            arrCoin.add(4, "100,000 Coin");
        }

        arrAdpCoin.notifyDataSetChanged();
        m_spCoin.setAdapter(arrAdpCoin);
        m_spCoin.setSelection(0);
    }


    /**
     * Maps a spinner position back to the coin amount, following the same tab and m_getpaylist
     * branches as setSpinnerData. A position outside the listed cases falls back to 1,500.
     */
    private int selectCoin(int index)
    {
        int result = 1500;
        if (intTabSelect == 0) {//한국어권
            if(m_getpaylist > 0)
            {
                switch (index) {
                    case 0:
                        result = 3000;
                        break;
                    case 1:
                        result = 5000;
                        break;
                    case 2:
                        result = 10000;
                        break;
                    case 3:
                        result = 50000;
                        break;
                    case 4:
                        result = 100000;
                        break;
                }
            }
            else {
                switch (index) {
                    case 0:
                        result = 1500;
                        break;
                    case 1:
                        result = 3000;
                        break;
                    case 2:
                        result = 5000;
                        break;
                    case 3:
                        result = 10000;
                        break;
                    case 4:
                        result = 50000;
                        break;
                    case 5:
                        result = 100000;
                        break;
                }
            }

        }
        else {//해외
            switch (index) {
                case 0:
                    result = 3000;
                    break;
                case 1:
                    result = 5000;
                    break;
                case 2:
                    result = 10000;
                    break;
                case 3:
                    result = 50000;
                    break;
                case 4:
                    result = 100000;
                    break;
            }
        }

        return result;
    }

    /**
     * Updates the tab styling and panel visibility for intTabSelect. The bank tab is shown only
     * for the "kr" flag, and for other flags tabs 0 and 2 are rewritten to 1.
     */
    private void changeTab()
    {
        if (intTabSelect == 0)
        {
            if("kr".equals(m_FlagCode))
            {
                m_btnBank.setVisibility(View.VISIBLE);
                m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_off);
                m_txtBank.setTextColor(Color.parseColor("#000000"));
                m_txtPaypal.setTextColor(Color.parseColor("#ffffff"));

                m_ll_BP.setVisibility(View.VISIBLE);
                m_ll_bankInfo.setVisibility(View.VISIBLE);
                m_ll_bankInput.setVisibility(View.VISIBLE);
                m_ll_paypalInfo.setVisibility(View.GONE);
                m_ll_paypalInput.setVisibility(View.GONE);
            }
            else
            {
                // Writing 1 back keeps later refund and spinner calls on the Paypal path, so they
                // agree with the panels shown here.
                intTabSelect = 1;

                m_btnBank.setVisibility(View.GONE);
                m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);
                m_txtBank.setTextColor(Color.parseColor("#ffffff"));
                m_txtPaypal.setTextColor(Color.parseColor("#000000"));

                m_ll_BP.setVisibility(View.VISIBLE);
                m_ll_bankInfo.setVisibility(View.GONE);
                m_ll_bankInput.setVisibility(View.GONE);
                m_ll_paypalInfo.setVisibility(View.VISIBLE);
                m_ll_paypalInput.setVisibility(View.VISIBLE);
            }

        }
        else if (intTabSelect == 1)
        {
            if("kr".equals(m_FlagCode))
            {
                m_btnBank.setVisibility(View.VISIBLE);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on);
            }
            else
            {
                m_btnBank.setVisibility(View.GONE);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);
            }

            m_btnBank.setBackgroundResource(R.drawable.cmu_tab_off_f);
            m_txtBank.setTextColor(Color.parseColor("#ffffff"));
            m_txtPaypal.setTextColor(Color.parseColor("#000000"));

            m_ll_BP.setVisibility(View.VISIBLE);
            m_ll_bankInfo.setVisibility(View.GONE);
            m_ll_bankInput.setVisibility(View.GONE);
            m_ll_paypalInfo.setVisibility(View.VISIBLE);
            m_ll_paypalInput.setVisibility(View.VISIBLE);
        }
        else if (intTabSelect == 2)
        {
            // For "kr", tab 2 leaves both tabs unselected and hides the whole form; refund does
            // nothing in this state.
            if("kr".equals(m_FlagCode))
            {
                m_btnBank.setVisibility(View.VISIBLE);
                m_btnBank.setBackgroundResource(R.drawable.cmu_tab_off_f);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_off);
                m_txtBank.setTextColor(Color.parseColor("#ffffff"));
                m_txtPaypal.setTextColor(Color.parseColor("#ffffff"));

                m_ll_BP.setVisibility(View.GONE);
            }
            else
            {
                intTabSelect = 1;

                m_btnBank.setVisibility(View.GONE);
                m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
                m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);
                m_txtBank.setTextColor(Color.parseColor("#ffffff"));
                m_txtPaypal.setTextColor(Color.parseColor("#000000"));

                m_ll_BP.setVisibility(View.VISIBLE);
                m_ll_bankInfo.setVisibility(View.GONE);
                m_ll_bankInput.setVisibility(View.GONE);
                m_ll_paypalInfo.setVisibility(View.VISIBLE);
                m_ll_paypalInput.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Validates the fields of the active tab, checks the balance against the chosen amount, and
     * then sends one refund request. Each check failure shows a toast and returns without any
     * request.
     */
    private void refund()
    {
        String w_Mail = "";
        // On the Paypal path the bank, name and social-number values are sent as a single space,
        // and the request always carries all seven values.
        String w_Bank = " ";
        String w_AccountPayId = "";
        String w_Name = " ";
        String w_SocialNo = " ";

        if (intTabSelect == 0)
        {
            if (m_etBank.getText().toString() == null ||
                    m_etBank.getText().toString().length() < 1) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_bankname), Toast.LENGTH_LONG).show();
                return;
            }
            if (m_etAccount.getText().toString() == null ||
                    m_etAccount.getText().toString().length() < 1) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_bankaccount), Toast.LENGTH_LONG).show();
                return;
            }

            if (m_etName.getText().toString() == null ||
                    m_etName.getText().toString().length() < 1) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_name), Toast.LENGTH_LONG).show();
                return;
            }

            if (m_etSocialNo1.getText().toString() == null ||
                    m_etSocialNo2.getText().toString() == null ||
                    !checkValidation(m_etSocialNo1.getText().toString(), m_etSocialNo2.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_social), Toast.LENGTH_LONG).show();
                return;
            }

            w_SocialNo = m_etSocialNo1.getText().toString() + m_etSocialNo2.getText().toString();
            // On the bank path the mail sent comes from Util.getMail, not from the Paypal mail
            // field.
            w_Mail = Util.getMail(getActivity());
            w_Bank = m_etBank.getText().toString();
            w_AccountPayId = m_etAccount.getText().toString();
            w_Name = m_etName.getText().toString();

        }
        else if (intTabSelect == 1)
        {
            if (m_etPaypalId.getText().toString() == null ||
                    m_etPaypalId.getText().toString().length() < 1) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_id), Toast.LENGTH_LONG).show();
                return;
            }
            if (m_etMail.getText().toString() == null ||
                    m_etMail.getText().toString().length() < 1) {
                Toast.makeText(getActivity(), getString(R.string.refund_no_mail), Toast.LENGTH_LONG).show();
                return;
            }

            w_AccountPayId = m_etPaypalId.getText().toString();
            w_Mail = m_etMail.getText().toString();
        }
        else
        {
            return;
        }

        // INVALID_POSITION is returned while the spinner has no items, for example before
        // getpaylist has succeeded.
        if (m_spCoin.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            return;

        int w_ChangeCoin = selectCoin(m_spCoin.getSelectedItemPosition());

        // The balance is checked locally before the request, using the coin amount from
        // selectCoin.
        if (m_app.getMe().Coin < w_ChangeCoin)
        {
            Toast.makeText(getActivity(), getString(R.string.refund_no_coin), Toast.LENGTH_LONG).show();
            return;
        }

        m_app.getWeb().requestRefund(getActivity(), m_app.getMe().UserId, w_AccountPayId, w_Mail,
                w_ChangeCoin, w_Name, w_Bank, w_SocialNo,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {

                        // On success the input fields are cleared, except the mail field, which
                        // keeps its text.
                        m_etBank.setText("");
                        m_etAccount.setText("");
                        m_etName.setText("");
                        m_etSocialNo1.setText("");
                        m_etSocialNo2.setText("");
                        m_etPaypalId.setText("");

                        Net.RefundResult w_result = (Net.RefundResult)p_result;

                        // The balance held in getMe() is replaced with the coin count the server
                        // returns, and the coin label is refreshed from it.
                        m_app.getMe().Coin  = w_result.Coin;
                        m_txtMyCoin.setText(String.format("%,d", m_app.getMe().Coin));

                        Toast.makeText(getActivity(), getString(R.string.refund_ok), Toast.LENGTH_LONG).show();

                    }
                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {

                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
