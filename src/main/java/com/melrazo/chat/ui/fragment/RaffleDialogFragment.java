/*
 * Shows a raffle dialog whose panel is chosen by the count passed to show(), and runs free or
 * heart-paid raffle requests through the app's web client. show() stores the count and title
 * before the dialog is shown. onCreateView then calls init, which binds the views, picks one of
 * four panels and wires every button. Raffle winnings are added to the current user's coin or
 * heart totals, and the totals are saved after each success. The btnck flag is shared by both
 * raffle buttons and keeps one request pending at a time. Closing the dialog hands the remaining
 * count back to the listener.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;

public class RaffleDialogFragment extends DialogFragment {
    /**
     * Guards the raffle buttons against repeat taps; cleared on tap and set back when the
     * request succeeds or fails.
     */
    boolean btnck = true;

    /**
     * Called by the close button with the count left after free raffles taken in this dialog,
     * including counts given back by failed requests.
     */
    public interface OnRaffleDialogListener{
        void onDialogClose(int type);
    }
    private ApplicationSetting m_app;
    private OnRaffleDialogListener m_OnRaffleDialogListener;

    private ImageView btnClose,imgImg,imgImg2;
    private TextView txtTitle,txtText,txtok,txtText2,txtok2;
    private LinearLayout btnOk,btnOk2,m_raffle,m_raffle2,m_product,m_product2,m_pro_m,m_pro_f,m_tab_m,m_tab_f;
    /**
     * Count from show(). The values 99, 98 and 97 select a panel in init, and any other value is
     * the number of free raffles left.
     */
    private int m_ctn;
    /**
     * Title text for txtTitle. show() sets it before the view is built, so init can read it.
     */
    private String m_txtText ="";

    /**
     * Sets the close listener that the close button calls. This is the only place in the class
     * that assigns it.
     */
    public static RaffleDialogFragment newInstance(OnRaffleDialogListener p_Listener) {
        RaffleDialogFragment f = new RaffleDialogFragment();
        f.m_OnRaffleDialogListener = p_Listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_raffle, container, false);
        // requestFeature must run before the window content is set, so it is called here while the
        // dialog is still being set up.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The application context is cast to ApplicationSetting, which provides the current user
        // (getMe) and the web client (getWeb) used below.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        txtTitle = (TextView) p_view.findViewById(R.id.dil_ok_title);
        txtText = (TextView) p_view.findViewById(R.id.dil_txt);
        imgImg = (ImageView) p_view.findViewById(R.id.dil_img);
        txtok = (TextView) p_view.findViewById(R.id.dil_ok_text);
        btnOk = (LinearLayout) p_view.findViewById(R.id.dil_ok_ok);

        txtText2 = (TextView) p_view.findViewById(R.id.dil_txt2);
        imgImg2 = (ImageView) p_view.findViewById(R.id.dil_img2);
        txtok2 = (TextView) p_view.findViewById(R.id.dil_ok_text2);
        btnOk2 = (LinearLayout) p_view.findViewById(R.id.dil_ok_ok2);


        btnClose = (ImageView) p_view.findViewById(R.id.picch_close);
        m_raffle = (LinearLayout) p_view.findViewById(R.id.ll_raffle);
        m_raffle2 = (LinearLayout) p_view.findViewById(R.id.ll_raffle2);
        m_product = (LinearLayout) p_view.findViewById(R.id.ll_product);
        m_product2 = (LinearLayout) p_view.findViewById(R.id.ll_product2);
        m_pro_m = (LinearLayout) p_view.findViewById(R.id.ll_pro_m);
        m_pro_f= (LinearLayout) p_view.findViewById(R.id.ll_pro_f);
        m_tab_m = (LinearLayout) p_view.findViewById(R.id.ll_tab_m);
        m_tab_f = (LinearLayout) p_view.findViewById(R.id.ll_tab_f);

        txtTitle.setText(m_txtText);

        // Panel choice by count: 99 shows the product panel with _m/_f tabs, 98 the second product
        // panel, 97 the second raffle panel. Any other value, such as 3, shows the free raffle
        // panel.
        if(m_ctn ==99){
            m_raffle.setVisibility(View.GONE);
            m_product.setVisibility(View.VISIBLE);
            m_product2.setVisibility(View.GONE);
            m_raffle2.setVisibility(View.GONE);
            // With Sex 1 the _f list and tab start selected, and any other value starts on _m. The
            // selected tab gets main_text_title and the other tab gets dialog_bottom_line.
            if(m_app.getMe().Sex == 1){
                m_pro_f.setVisibility(View.VISIBLE);
                m_pro_m.setVisibility(View.GONE);
                m_tab_m.setBackgroundColor(getResources().getColor(R.color.dialog_bottom_line));
                m_tab_f.setBackgroundColor(getResources().getColor(R.color.main_text_title));
            }else{
                m_pro_f.setVisibility(View.GONE);
                m_pro_m.setVisibility(View.VISIBLE);
                m_tab_m.setBackgroundColor(getResources().getColor(R.color.main_text_title));
                m_tab_f.setBackgroundColor(getResources().getColor(R.color.dialog_bottom_line));
            }
        }else if(m_ctn ==98){
            m_raffle.setVisibility(View.GONE);
            m_product.setVisibility(View.GONE);
            m_product2.setVisibility(View.VISIBLE);
            m_raffle2.setVisibility(View.GONE);
        }else if(m_ctn ==97){
            m_raffle.setVisibility(View.GONE);
            m_product.setVisibility(View.GONE);
            m_product2.setVisibility(View.GONE);
            m_raffle2.setVisibility(View.VISIBLE);
        }else{
            m_raffle.setVisibility(View.VISIBLE);
            m_product.setVisibility(View.GONE);
            m_product2.setVisibility(View.GONE);
            m_raffle2.setVisibility(View.GONE);
        }

        // The two tab listeners switch between the _m and _f lists, using the same colours as the
        // initial choice above.
        m_tab_m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pro_f.setVisibility(View.GONE);
                m_pro_m.setVisibility(View.VISIBLE);
                m_tab_m.setBackgroundColor(getResources().getColor(R.color.main_text_title));
                m_tab_f.setBackgroundColor(getResources().getColor(R.color.dialog_bottom_line));
            }
        });

        m_tab_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pro_f.setVisibility(View.VISIBLE);
                m_pro_m.setVisibility(View.GONE);
                m_tab_m.setBackgroundColor(getResources().getColor(R.color.dialog_bottom_line));
                m_tab_f.setBackgroundColor(getResources().getColor(R.color.main_text_title));
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnck) {
                    Log.d("URL",m_ctn+"");
                    btnck = false;
                    // The count goes down before the request is sent and is given back if the
                    // request fails. With m_ctn 3, three raffles are allowed, then the no-point
                    // toast shows.
                    if(m_ctn >0) {
                        m_ctn = m_ctn -1;
                        // Type 0 is the free raffle. The listener receives the result on success
                        // or the error on failure.
                        m_app.getWeb().getRaffleResult(getActivity(), m_app.getMe().UserId,m_app.getMe().Sex, 0, new Net.OnResponseListener() {


                            @Override
                            public void onSuccess(Net.ResponseResult p_result) {
                                btnck = true;
                                // videoIndex holds the amount won. It is shown and added to coins
                                // when Sex is 1, and to hearts otherwise.
                                Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                                txtok.setText(m_app.getResources().getString(R.string.event_raffle_replay));
                                txtText.setVisibility(View.VISIBLE);
                                if(m_app.getMe().Sex ==1) {
                                    imgImg.setImageResource(R.drawable.event_coin);
                                    txtText.setText(m_app.getResources().getString(R.string.event_coin) + " : " + w_result.videoIndex);
                                    m_app.getMe().Coin = m_app.getMe().Coin+w_result.videoIndex;
                                }else{
                                    imgImg.setImageResource(R.drawable.event_heart);
                                    txtText.setText(m_app.getResources().getString(R.string.main_spn_sort_heart) + " : " + w_result.videoIndex);
                                    m_app.getMe().Heart = m_app.getMe().Heart+w_result.videoIndex;
                                }
                                // The new total is saved through the user object after each
                                // success.
                                m_app.getMe().save(m_app);
                            }

                            @Override
                            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                                btnck = true;
                                m_ctn = m_ctn +1;
                                // The error message is treated as a string resource name.
                                // getIdentifier returns 0 when no resource matches, and the raw
                                // message is shown instead.
                                int serverErrCode = m_app.getResources().getIdentifier(p_strErrorMsg, "string", m_app.getPackageName());
                                Toast.makeText(m_app, serverErrCode != 0 ? m_app.getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }else{
                        Toast.makeText(getContext(),getResources().getString(R.string.event_raffle_no_point),Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnOk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btnck is cleared while a paid raffle is pending and set back when it finishes, so
                // the else toast shows while any raffle is still pending.
                if(btnck) {
                    // a paid raffle costs 10 hearts
                    if(m_app.getMe().Heart >=10) {
                        btnck = false;
                        // Type 1 is the paid raffle. Hearts are only taken once the server answers
                        // with success.
                        m_app.getWeb().getRaffleResult(getActivity(), m_app.getMe().UserId,m_app.getMe().Sex, 1, new Net.OnResponseListener() {
                            @Override
                            public void onSuccess(Net.ResponseResult p_result) {
                                btnck = true;
                                Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                                txtok2.setText(m_app.getResources().getString(R.string.event_raffle_replay));
                                imgImg2.setImageResource(R.drawable.event_heart);
                                txtText2.setVisibility(View.VISIBLE);
                                txtText2.setText(m_app.getResources().getString(R.string.main_spn_sort_heart) + " : " + w_result.videoIndex);
                                // The net change is the winnings minus 10, so winning 25 turns 40
                                // hearts into 55. The 10 is taken from the current total, not from
                                // the value checked before the request.
                                m_app.getMe().Heart = m_app.getMe().Heart-10+w_result.videoIndex;
                                m_app.getMe().save(m_app);
                            }

                            @Override
                            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                                // On failure no hearts are taken and no message is shown; only the
                                // guard is reset.
                                btnck = true;
                            }
                        });

                    }else{
                        Toast.makeText(getContext(),getResources().getString(R.string.video_no_heart),Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getContext(),getResources().getString(R.string.event_raffle_no_point),Toast.LENGTH_LONG).show();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // m_ctn is passed back so the caller sees how many free raffles were used here.
                m_OnRaffleDialogListener.onDialogClose(m_ctn);
                btnck = true;
                dismiss();
            }
        });
    }

    /**
     * The count and title are stored before the dialog is queued, because init reads both when the
     * view is built.
     */
    public void show(FragmentManager p_fm,int p_data,String p_title) {
        m_ctn = p_data;
        m_txtText = p_title;
        show(p_fm, "Ok Dialog");
    }
}
