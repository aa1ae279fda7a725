/*
 * Shows a consent dialog with four agreement checkboxes drawn as ImageViews plus a select-all
 * toggle, and lets the user confirm only once all four are checked. The click listeners share five
 * int flags held in fields. Each listener toggles its own flag and icon, then recomputes the
 * select-all icon and the enabled state and colors of the OK button. Separate view icons open each
 * agreement page in WebViewActivity. Pressing OK with all four flags set notifies the listener,
 * which comes from newInstance or from a host activity that implements the interface, and then
 * dismisses the dialog.
 */
package com.melrazo.chat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.ui.WebViewActivity;

public class TermsDialogFragment extends DialogFragment{
    String TAG = "TermsDialogFragment";
    /**
     * Set only through newInstance and held in a plain field, so it is not restored when the
     * fragment is recreated by the framework; the host activity is used then if it implements
     * the interface.
     */
    private OnDialogTermsListener m_OnDialogTermsListener =null;
    /**
     * Callback for the single outcome this dialog reports; it is invoked only from the OK handler,
     * so closing the dialog any other way triggers no callback.
     */
    public interface OnDialogTermsListener{
        void onTerms_Ok();
    }

    /**
     * Creates the dialog with its listener stored directly in a field rather than in arguments; a
     * null listener is allowed, because the one call to it is guarded by a null check.
     */
    public static TermsDialogFragment newInstance(OnDialogTermsListener p_OnDialogTermsListener){
        TermsDialogFragment w_TermsDialog =new TermsDialogFragment();
        w_TermsDialog.m_OnDialogTermsListener=p_OnDialogTermsListener;
        return w_TermsDialog;
    }

    /**
     * Consent flags, each 0 for unchecked and 1 for checked, all starting at 0. check_all is 1
     * exactly when the four individual flags are all 1, and the listeners below restore that after
     * every tap.
     */
    private int check_all=0 , check_termsofuse=0, check_privacypolicy=0, check_personal=0, check_cellphone=0;


    /**
     * Set in onCreateView by casting the application context, so the app's Application class must
     * be ApplicationSetting or the cast throws ClassCastException.
     */
    private ApplicationSetting m_app=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An explicit listener from newInstance takes priority; the activity is examined only when
        // none was supplied, and this happens before any view or click handler exists.
        if (m_OnDialogTermsListener == null && getActivity() instanceof OnDialogTermsListener) {
            m_OnDialogTermsListener = (OnDialogTermsListener) getActivity();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view =inflater.inflate(R.layout.dialog_terms_pop, container, false);
        // Removing the title bar must happen before the dialog's content view is installed, which
        // DialogFragment does after onCreateView returns, so the call belongs here and not in a
        // later callback.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_app=(ApplicationSetting)getActivity().getApplicationContext();

        init(w_view);

        return w_view;
    }

    /**
     * Looks up every control once and wires all click handlers; the views are final locals because
     * the anonymous listeners capture them, and the listeners read and write the flag fields
     * directly.
     */
    private void init(View p_view){
        final Button terms_ok = (Button)p_view.findViewById(R.id.terms_ok);
        final ImageView terms_check_all = (ImageView)p_view.findViewById(R.id.terms_check_all);
        final ImageView terms_check_termsofuse = (ImageView)p_view.findViewById(R.id.terms_check_termsofuse);
        final ImageView terms_check_privacypolicy = (ImageView)p_view.findViewById(R.id.terms_check_privacypolicy);
        final ImageView terms_check_personal = (ImageView)p_view.findViewById(R.id.terms_check_personal);
        final ImageView terms_check_cellphone = (ImageView)p_view.findViewById(R.id.terms_check_cellphone);
        final ImageView terms_check_termsofuse_show = (ImageView)p_view.findViewById(R.id.terms_check_termsofuse_show);
        final ImageView terms_check_privacypolicy_show = (ImageView)p_view.findViewById(R.id.terms_check_privacypolicy_show);
        final ImageView terms_check_personal_show = (ImageView)p_view.findViewById(R.id.terms_check_personal_show);
        final ImageView terms_check_cellphone_show = (ImageView)p_view.findViewById(R.id.terms_check_cellphone_show);

        // Matches the initial all-zero flags; only the select-all and individual handlers below
        // turn it back on.
        terms_ok.setEnabled(false);

        // Select-all is driven by check_all alone, not by the individual flags. With three boxes
        // checked, check_all is 0, so a tap here checks all four instead of clearing them. A tap
        // when check_all is 1 clears every box and disables OK.
        terms_check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_all==0){
                    terms_check_all.setImageResource(R.drawable.terms_check_on);
                    terms_check_termsofuse.setImageResource(R.drawable.terms_check_on);
                    terms_check_privacypolicy.setImageResource(R.drawable.terms_check_on);
                    terms_check_personal.setImageResource(R.drawable.terms_check_on);
                    terms_check_cellphone.setImageResource(R.drawable.terms_check_on);
                    check_all=1;
                    check_termsofuse=1;
                    check_privacypolicy=1;
                    check_personal=1;
                    check_cellphone=1;
                    if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                        terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_on));
                        terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_on));
                        terms_ok.setEnabled(true);
                    }
                }else{
                    terms_check_all.setImageResource(R.drawable.terms_check);
                    terms_check_termsofuse.setImageResource(R.drawable.terms_check);
                    terms_check_privacypolicy.setImageResource(R.drawable.terms_check);
                    terms_check_personal.setImageResource(R.drawable.terms_check);
                    terms_check_cellphone.setImageResource(R.drawable.terms_check);
                    check_all=0;
                    check_termsofuse=0;
                    check_privacypolicy=0;
                    check_personal=0;
                    check_cellphone=0;
                    if (check_termsofuse==0 && check_privacypolicy==0 && check_personal==0 && check_cellphone==0){
                        terms_ok.setEnabled(false);
                        terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_off));
                        terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_off));
                    }
                }
            }
        });

        // Toggles one flag and its icon, then derives the select-all icon, check_all and the OK
        // button from all four flags; the three handlers below repeat this pattern for their own
        // flag. For example, with flags 0,1,1,1 a tap here gives 1,1,1,1, so the select-all icon
        // turns on, check_all becomes 1 and OK is enabled.
        terms_check_termsofuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_termsofuse==0){
                    terms_check_termsofuse.setImageResource(R.drawable.terms_check_on);
                    check_termsofuse=1;
                }else{
                    terms_check_termsofuse.setImageResource(R.drawable.terms_check);
                    check_termsofuse=0;
                }
                if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                    terms_check_all.setImageResource(R.drawable.terms_check_on);
                    check_all=1;
                    terms_ok.setEnabled(true);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_on));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_on));
                }else{
                    // Any flag at 0 forces the select-all state off, so unchecking one box after
                    // select-all leaves the other three checked but disables OK.
                    terms_check_all.setImageResource(R.drawable.terms_check);
                    check_all=0;
                    terms_ok.setEnabled(false);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_off));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_off));
                }
            }
        });
        // Same toggle-then-recompute as the terms-of-use handler, applied to the privacy policy
        // flag.
        terms_check_privacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_privacypolicy==0){
                    terms_check_privacypolicy.setImageResource(R.drawable.terms_check_on);
                    check_privacypolicy=1;
                }else{
                    terms_check_privacypolicy.setImageResource(R.drawable.terms_check);
                    check_privacypolicy=0;
                }
                if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                    terms_check_all.setImageResource(R.drawable.terms_check_on);
                    check_all=1;
                    terms_ok.setEnabled(true);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_on));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_on));
                }else{
                    terms_check_all.setImageResource(R.drawable.terms_check);
                    check_all=0;
                    terms_ok.setEnabled(false);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_off));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_off));
                }
            }
        });
        // Changes only the personal flag; it reads the other three flags solely to decide the
        // shared select-all and OK state.
        terms_check_personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_personal==0){
                    terms_check_personal.setImageResource(R.drawable.terms_check_on);
                    check_personal=1;
                }else{
                    terms_check_personal.setImageResource(R.drawable.terms_check);
                    check_personal=0;
                }
                if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                    terms_check_all.setImageResource(R.drawable.terms_check_on);
                    check_all=1;
                    terms_ok.setEnabled(true);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_on));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_on));
                }else{
                    terms_check_all.setImageResource(R.drawable.terms_check);
                    check_all=0;
                    terms_ok.setEnabled(false);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_off));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_off));
                }
            }
        });
        terms_check_cellphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_cellphone==0){
                    terms_check_cellphone.setImageResource(R.drawable.terms_check_on);
                    check_cellphone=1;
                }else{
                    terms_check_cellphone.setImageResource(R.drawable.terms_check);
                    check_cellphone=0;
                }
                if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                    terms_check_all.setImageResource(R.drawable.terms_check_on);
                    check_all=1;
                    terms_ok.setEnabled(true);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_on));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_on));
                }else{
                    terms_check_all.setImageResource(R.drawable.terms_check);
                    check_all=0;
                    terms_ok.setEnabled(false);
                    terms_ok.setBackgroundColor(getResources().getColor(R.color.check_btn_off));
                    terms_ok.setTextColor(getResources().getColor(R.color.check_btn_txt_off));
                }
            }
        });


        // Each view icon only opens a page and leaves the flags unchanged; the page address is the
        // ApplicationSetting.URL base with a fixed path appended, passed to WebViewActivity under
        // the extra key URL.
        terms_check_termsofuse_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("URL",ApplicationSetting.URL + "/imageview/user_agreement.php");
                startActivity(intent);
            }
        });

        terms_check_privacypolicy_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("URL",ApplicationSetting.URL + "/imageview/privacy_agreement.php");
                startActivity(intent);
            }
        });

        terms_check_personal_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("URL",ApplicationSetting.URL + "/imageview/position_agreement.php");
                startActivity(intent);
            }
        });

        terms_check_cellphone_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("URL",ApplicationSetting.URL + "/imageview/access_rights_agreement.php");
                startActivity(intent);
            }
        });


        // Checks the flags in a fixed order and shows a toast for the first unchecked agreement
        // only, so at most one message appears per tap. Only with all four set does it notify the
        // listener, skipped when null, and then dismiss.
        terms_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_termsofuse==0){
                    Toast.makeText(getActivity(),"이용약관에 동의해주세요.",Toast.LENGTH_SHORT).show();
                }else if (check_privacypolicy==0){
                    Toast.makeText(getActivity(),"개인정보 보호정책에 동의해주세요.",Toast.LENGTH_SHORT).show();
                }else if (check_personal==0){
                    Toast.makeText(getActivity(),"위치 기반 서비스 이용약관에 동의해주세요.",Toast.LENGTH_SHORT).show();
                }else if (check_cellphone==0){
                    Toast.makeText(getActivity(),"이동통신 단말장치 접근 권한 동의에 동의해주세요.",Toast.LENGTH_SHORT).show();
                }else if (check_termsofuse==1 && check_privacypolicy==1 && check_personal==1 && check_cellphone==1){
                    // The callback runs before dismiss, while the fragment is still attached to
                    // its activity.
                    if (m_OnDialogTermsListener != null) {
                        m_OnDialogTermsListener.onTerms_Ok();
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Shows the dialog under a fixed tag, so the host can locate it later with findFragmentByTag
     * on the same manager.
     */
    public void show(FragmentManager p_fm) {
        show(p_fm, "User Profile Info");
    }
}
