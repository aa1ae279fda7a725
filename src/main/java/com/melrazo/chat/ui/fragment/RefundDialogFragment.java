/*
 * Shows a refund estimate for a coin amount and a bonus percentage, and reports a checkbox state
 * when the dialog is closed. show() queues the dialog and then stores both values. init reads them
 * when the view is built to fill in the percentage, the coin count and the money amount. The
 * checkbox image toggles the check field, which the close button passes to the listener before
 * dismissing.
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
import android.widget.TextView;

import com.melrazo.chat.R;

public class RefundDialogFragment  extends DialogFragment {
    String TAG = "RefundDialogFragment";

    public interface OnDialogRefundListener{
        void onClose(boolean isCheck);
    }

    private OnDialogRefundListener m_OnDialogRefundListener = null;

    public static RefundDialogFragment newInstance(OnDialogRefundListener p_OnDialogRefundListener) {
        RefundDialogFragment f = new RefundDialogFragment();
        f.m_OnDialogRefundListener = p_OnDialogRefundListener;
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Bonus percentage and coin count from show(). Both start at 0, which gives an amount of 0.
     */
    private double p_pro = 0;
    private int p_coin = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_refund, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    ImageView p_refund_today;
    private boolean check = false;
    private void init(View p_view) {
        ImageView p_close = (ImageView) p_view.findViewById(R.id.refund_close);
        TextView p_refund_pro = (TextView) p_view.findViewById(R.id.dialog_refund_pro);
        TextView p_refund_coin = (TextView) p_view.findViewById(R.id.dialog_refund_coin);
        TextView p_refund_money = (TextView) p_view.findViewById(R.id.dialog_refund_money);
        p_refund_today = (ImageView) p_view.findViewById(R.id.dialog_refund_today);

        // The percentage is truncated, so 12.5 shows as 12%. Coins use the locale's grouping, such
        // as 1,000.
        p_refund_pro.setText((int)p_pro+"%");
        p_refund_coin.setText(String.format("%,d",p_coin));

        // The amount is coins times 10.8, raised by the percentage. For example, 1000 coins at 10%
        // give 10800, then 11880, which stays under 33000.
        double refund_round = ((double)p_coin*10.8);
        refund_round = refund_round *((100+p_pro)/100);
        // amounts above 33000 are reduced by about 3.3%
        if (refund_round > 33000)
            refund_round = refund_round*0.9670000000000001;
        // The amount is rounded to the nearest whole unit. For example, 5000 coins at 0% give
        // 54000, which is cut to 52218.
        p_refund_money.setText(String.format("%,d원",(int)Math.round(refund_round)));


        p_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogRefundListener.onClose(check);
                dismiss();
            }
        });

        p_refund_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips check and swaps the image between refund_check and
                // refund_check_on.
                if(check ==true){
                    check = false;
                    p_refund_today.setImageResource(R.drawable.refund_check);
                }else{
                    check = true;
                    p_refund_today.setImageResource(R.drawable.refund_check_on);
                }

            }
        });
    }

    /**
     * The coin and percentage fields are assigned after show() is called; init reads them when the
     * view is created.
     */
    public void show(FragmentManager p_fm,double pro,int coin) {
        show(p_fm, "User Profile Info");
        p_coin = coin;
        p_pro = pro;
    }
}
