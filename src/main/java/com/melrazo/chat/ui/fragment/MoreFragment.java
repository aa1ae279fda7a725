/*
 * Builds the More menu screen, where each row opens a web page, starts another activity or asks
 * MainActivity to switch fragments. init looks up every row, shows the app version and attaches
 * one click listener per row. Web rows follow a fixed sequence: hide the keypad, start
 * WebViewActivity with a URL extra built from ApplicationSetting.URL, a path and often the current
 * user id, then call FragMore(false). Rows that move to another in-app screen clear MainActivity's
 * m_ArrayUserInfo before calling its Frag method. The review and version rows try the store app
 * before the website.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.SmsActivity;
import com.melrazo.chat.ui.WebViewActivity;
import com.melrazo.chat.util.Util;

public class MoreFragment extends Fragment {

    private static final String     TAG             = MoreFragment.class.getSimpleName();
    private static final boolean    ISTAG           = true;

    /**
     * Taken from the application context in onCreate and read for the current user whenever a row
     * is clicked.
     */
    private ApplicationSetting      m_app;

    /**
     * Set in onAttach; every row handler calls back into it, so the host must be MainActivity or
     * the cast throws ClassCastException.
     */
    private   MainActivity         m_mainActivity = null;
        
    
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }
    
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them from
     * saved state.
     */
    public MoreFragment() {
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so getActivity already returns the host here.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w_view = inflater.inflate(R.layout.fragment_more, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity)activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     *  컨트롤 Initialize
     * @param p_view
     */
    private void init(View p_view){

        // Each lookup is cast and used without a null check, so fragment_more must contain every
        // one of these ids or the setOnClickListener calls below throw NullPointerException.
        LinearLayout w_more_btn_profile = (LinearLayout)p_view.findViewById(R.id.more_btn_profile);    // 내프로필
        LinearLayout w_more_btn_shop    = (LinearLayout)p_view.findViewById(R.id.more_btn_shop);       // 하트 충전
        LinearLayout w_more_btn_resund  = (LinearLayout)p_view.findViewById(R.id.more_btn_resund);     // 하트 환급
        LinearLayout w_more_btn_qna     = (LinearLayout)p_view.findViewById(R.id.more_btn_qna);        // Q&A
        LinearLayout more_btn_chek      = (LinearLayout)p_view.findViewById(R.id.more_btn_chek);       //관리자에게 증명서 보내기
        LinearLayout more_btn_review    = (LinearLayout)p_view.findViewById(R.id.more_btn_review);     // 리뷰 쓰기
        LinearLayout more_btn_history   = (LinearLayout)p_view.findViewById(R.id.more_btn_history);    // 히스토리 보기
        LinearLayout more_btn_Invite    = (LinearLayout)p_view.findViewById(R.id.more_btn_Invite);     // 번호를 보내서 아모르를 추천한다.
        LinearLayout more_btn_setting   = (LinearLayout)p_view.findViewById(R.id.more_btn_setting);    // 설정으로 이동한다.
        LinearLayout more_btn_setting_privacy   = (LinearLayout)p_view.findViewById(R.id.more_btn_setting_privacy);    // 개인정보 설정으로 이동한다.
        LinearLayout more_btn_recommendations          = (LinearLayout)p_view.findViewById(R.id.more_btn_recommendations);   // 추천사용자 리스트 보기
        LinearLayout more_btn_version   = (LinearLayout)p_view.findViewById(R.id.more_btn_version);     // Appstore으로 점프하여서 버전업을 한다.
        TextView more_tex_version       = (TextView)    p_view.findViewById(R.id.more_tex_version);     // 현재 버전을 확인한다.
        LinearLayout more_btn_more_faq    = (LinearLayout)    p_view.findViewById(R.id.more_btn_more_faq);     // FAQ
        LinearLayout more_btn_more_notice = (LinearLayout)    p_view.findViewById(R.id.more_btn_more_notice);  // notice

        String w_strVersion = Util.getAppVersion(getActivity());				// 현재 버전을 읽어온다.
        // The version string is appended directly after the setting_version label, with no
        // separator added here.
        more_tex_version.setText(getString(R.string.setting_version) + w_strVersion);

        /**
         * 버튼을 누르는 이벤트
         */

        more_btn_more_notice.setOnClickListener(new View.OnClickListener() {
            // 공지사항으로 가기
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The notice URL carries the user id followed by the pt=1 query parameter, passed
                // under the URL extra key.
                intent.putExtra("URL", ApplicationSetting.URL + "/web/notice/" + m_app.getMe().UserId + "?pt=1");
                startActivity(intent);
                // FragMore(false) is called after startActivity in this row and in every other row
                // that leaves for another activity.
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_more_faq.setOnClickListener(new View.OnClickListener() {
            // FAQ로 가기
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("URL", ApplicationSetting.URL + "/web/faq/" + m_app.getMe().UserId);
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });


        w_more_btn_profile.setOnClickListener(new View.OnClickListener() {
            // 내 프로필로 이동
            @Override
            public void onClick(View v) {
                // Clearing m_ArrayUserInfo before the fragment switch is the same step the shop,
                // refund and settings rows take; the profile shown is the current user from m_app.
                m_mainActivity.m_ArrayUserInfo.clear();
                m_mainActivity.FragProfile(m_app.getMe(), true);
            }
        });

        more_btn_history.setOnClickListener(new View.OnClickListener() {
            // 하트 히스토리로 이동
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("URL", ApplicationSetting.URL + "/usehistory/heartlist/" + m_app.getMe().UserId);
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_Invite.setOnClickListener(new View.OnClickListener() {
            // 친구에게 문자 보내기
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                // SmsActivity is started with no extras.
                Intent intent = new Intent(getContext(), SmsActivity.class);
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });

        w_more_btn_shop.setOnClickListener(new View.OnClickListener() {
            // 하트 판매 점(Shop)으로 이동
            @Override
            public void onClick(View v) {
                m_mainActivity.m_ArrayUserInfo.clear();
                m_mainActivity.FragShop();
            }
        });

        w_more_btn_resund.setOnClickListener(new View.OnClickListener() {
            // 하트 환전하기
            @Override
            public void onClick(View v) {
                m_mainActivity.m_ArrayUserInfo.clear();
                // This menu always passes 0 to FragRefund.
                m_mainActivity.FragRefund(0);
            }
        });

        w_more_btn_qna.setOnClickListener(new View.OnClickListener() {
            // Q&A Web View로 이동
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The Q&A URL puts the user id between fixed path segments instead of at the end.
                intent.putExtra("URL", ApplicationSetting.URL + "/qna/get_qna_list/" + m_app.getMe().UserId + "/qna_ui/l/0");
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_chek.setOnClickListener(new View.OnClickListener() {
            //관리자에게 증명서 보내기
            @Override
            public void onClick(View v) {
                // Only a user whose Confirm field is exactly 1 reaches func_CheckIn and FragMore;
                // any other value shows the menu_chek_sns toast and leaves the screen as it is.
                if (m_app.getMe().Confirm == 1) {
                    m_mainActivity.func_CheckIn();
                    m_mainActivity.FragMore(false);
                } else {
                    Toast.makeText(getContext(),getString(R.string.menu_chek_sns), Toast.LENGTH_LONG).show();
                }
            }
        });

        more_btn_setting.setOnClickListener(new View.OnClickListener() {
            // 설정화면으로 이동
            @Override
            public void onClick(View v) {
                m_mainActivity.m_ArrayUserInfo.clear();
                m_mainActivity.FragSettings();
            }
        });

        more_btn_review.setOnClickListener(new View.OnClickListener() {
            // 앱스토어를 통해서 Review 쓰기
            @Override
            public void onClick(View v) {
                // The market scheme opens the store app. If no activity handles it, startActivity
                // throws ActivityNotFoundException and the same page opens through the web URL
                // instead.
                String appPackageName = m_mainActivity.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // Runs after either branch of the try, as in the version row.
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_recommendations .setOnClickListener(new View.OnClickListener() {
            // 추천사용자 보기
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The recommendations and privacy URLs carry no user id.
                intent.putExtra("URL", ApplicationSetting.URL + "/qna/recommendations");
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_setting_privacy.setOnClickListener(new View.OnClickListener() {
            // 개인정보 처리방침 Web View로 이동
            @Override
            public void onClick(View v) {
                m_mainActivity.hideKeypad();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("URL", ApplicationSetting.URL + "/web/privacy/");
                startActivity(intent);
                m_mainActivity.FragMore(false);
            }
        });

        more_btn_version .setOnClickListener(new View.OnClickListener() {
            // 새로운 버전
            @Override
            public void onClick(View v) {
                // Same store lookup as the review row: package name from the host, market URI
                // first, then the web URL on ActivityNotFoundException.
                String appPackageName = m_mainActivity.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                m_mainActivity.FragMore(false);
            }
        });
    }
}
