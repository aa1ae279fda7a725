/*
 * Runs the sign-in screen. Both buttons check the two fields, block further taps, and send
 * Net.login or Net.signupready. The callbacks store the credentials, update the shared user in
 * ApplicationSetting and open MainActivity with a "movefreg" extra chosen from the result. A
 * rejected status shows a message and closes the screen; other errors re-enable the buttons and
 * show the server's message. Only a successful login waits for the chat endpoint and starts
 * XmppEndPointService, on a background thread, before MainActivity opens.
 */
package com.melrazo.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.XmppEndPointService;

/**
 * Sign-in screen opened by IntroActivity when no login is stored or the stored one fails. Logs in
 * with an id and a password (Net.login) or creates an account (Net.signupready); the new account's
 * profile is then completed in MainActivity (movefreg PROFILE_SIGNUP).
 */
public class LoginActivity extends FragmentActivity {
    /**
     * Login type sent to the server and kept in the "Signup" preference (IntroActivity passes it
     * back to Net.login; SettingsFragment shows the stored Id unless the type is "facebook").
     */
    private static final String LOGIN_TYPE = "id";

    private ApplicationSetting m_app = null;

    private EditText m_et_Id;
    private EditText m_et_Pw;

    /**
     * Guards against a second request while one is running.
     */
    private boolean m_ClickCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        m_app = (ApplicationSetting) getApplicationContext();

        m_et_Id = (EditText) findViewById(R.id.login_et_id);
        m_et_Pw = (EditText) findViewById(R.id.login_et_pw);

        findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share m_ClickCheck, so a running login also blocks signup. The flag
                // stays false until a failure callback resets it or the screen closes.
                if (m_ClickCheck && checkInput()) {
                    m_ClickCheck = false;
                    // The id is trimmed but the password is sent exactly as typed, which matches
                    // the checks in checkInput.
                    login(m_et_Id.getText().toString().trim(), m_et_Pw.getText().toString());
                }
            }
        });

        findViewById(R.id.login_btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_ClickCheck && checkInput()) {
                    m_ClickCheck = false;
                    signupReady(m_et_Id.getText().toString().trim(), m_et_Pw.getText().toString());
                }
            }
        });
    }

    private boolean checkInput() {
        // A blank id counts as empty. The password is not trimmed, so a password made only of
        // spaces passes.
        if (m_et_Id.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.scr_login_no_id), Toast.LENGTH_LONG).show();
            return false;
        }
        if (m_et_Pw.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.scr_login_no_pw), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void login(final String p_Id, final String p_Password) {
        // Sends device, phone and app details along with the credentials. The push token is
        // whatever ApplicationSetting has stored, which is empty if GCM has not answered yet.
        m_app.getWeb().login(this, LOGIN_TYPE, p_Id, p_Password, Util.getDeviceId(this), Util.getPhoneNumber(this),
                m_app.getGcmToken(), Util.getAppVersion(this), Util.getPhoneInfo(), Util.getFlagCode(this), Util.getMail(this),
                new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.LoginResult w_result = (Net.LoginResult) p_result;

                // Banned, deleted or disabled: the same message and end as IntroActivity.
                if (w_result.Status != 0 && w_result.Status != 1) {
                    Toast.makeText(LoginActivity.this, getStatusMessage(w_result), Toast.LENGTH_LONG).show();
                    // m_ClickCheck stays false, because the screen closes instead of letting the
                    // user try again.
                    finish();
                    return;
                }

                // Credentials are stored only after status 0 or 1; a rejected account leaves the
                // stored login as it was.
                saveLogin(p_Id, p_Password);
                setMe(m_app.getMe(), w_result);
                m_app.getMe().save(LoginActivity.this);

                int w_sexCheck = m_app.getMe().Sex;
                // Sex 0 selects filter position 2, Sex 1 selects 1, and any other value selects 0.
                // So a user with Sex 1 starts with sortSex = 1.
                m_app.sortSex = (w_sexCheck == 0) ? 2 : (w_sexCheck == 1) ? 1 : 0;
                m_app.sortLocal = m_app.getMe().Local;
                m_app.sortSorting = 0;

                // Status 1 opens the profile edit for a name (MainActivity.PROFILE_NICKNAME).
                goMain(w_result.Status == 1 ? MainActivity.PROFILE_NICKNAME : MainActivity.PROFILE_BASIC, true);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                if (p_ErrCode == 900) {
                    // The account exists but its profile was never completed. The message ends
                    // with "#<id>#<status>#": the id is kept for Net.signup.
                    saveLogin(p_Id, p_Password);
                    // Example: "text#1234#0#" splits into ["text", "1234", "0"] (split drops
                    // trailing empty strings), so index 1 gives 1234. With no "#", the array has
                    // one element and UserId is left unchanged.
                    String[] w_arrMsg = p_strErrorMsg.split("#");
                    if (w_arrMsg.length > 1) {
                        try {
                            // If the text is not a number, UserId keeps its earlier value and the
                            // signup screen still opens.
                            m_app.getMe().UserId = Integer.parseInt(w_arrMsg[1]);
                            m_app.getMe().save(LoginActivity.this);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // No XMPP start here, since the profile has not been completed yet.
                    goMain(MainActivity.PROFILE_SIGNUP, false);
                } else {
                    // A failure is the only case that releases the button guard; a 900 answer
                    // leaves this screen for MainActivity instead.
                    m_ClickCheck = true;
                    WritingActivity.toastServerMsg(LoginActivity.this, p_strErrorMsg);
                }
            }
        });
    }

    private void signupReady(final String p_Id, final String p_Password) {
        m_app.getWeb().signupready(this, LOGIN_TYPE, p_Id, p_Password, Util.getFlagCode(this), Util.getDeviceId(this),
                m_app.getGcmToken(), Util.getPhoneNumber(this), " ", m_app.getReferrerId(), "", Util.getAppVersion(this), Util.getMail(this),
                new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.SignupReadyResult w_result = (Net.SignupReadyResult) p_result;

                saveLogin(p_Id, p_Password);
                // Net.signup sends this id as the user number and in its request prefix.
                m_app.getMe().UserId = w_result.UserId;
                // Marks the account as not yet completed; setMe clears this flag after a later
                // full login.
                m_app.getMe().NewUser = true;
                m_app.getMe().save(LoginActivity.this);

                goMain(MainActivity.PROFILE_SIGNUP, false);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                m_ClickCheck = true;
                WritingActivity.toastServerMsg(LoginActivity.this, p_strErrorMsg);
            }
        });
    }

    /**
     * Stores the login the way IntroActivity.loginCheck reads it back.
     */
    private void saveLogin(String p_Id, String p_Password) {
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor w_editor = w_sp.edit();
        // commit writes before returning, so the login is stored before goMain opens the next
        // screen.
        w_editor.putString("Signup", LOGIN_TYPE);
        w_editor.putString("Id", p_Id);
        w_editor.putString("Pw", p_Password);
        w_editor.commit();
    }

    /**
     * Opens MainActivity (with "movefreg" when not 0); after a login, first waits for the XMPP
     * endpoint and starts XmppEndPointService, as IntroActivity does.
     */
    private void goMain(final int p_movefreg, final boolean p_StartXmpp) {
        // A plain thread is used because startXmpp can sleep for about 5 s; the activity is then
        // opened back on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (p_StartXmpp) {
                    startXmpp(m_app);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent w_intent = new Intent(LoginActivity.this, MainActivity.class);
                        // PROFILE_BASIC sends no extra, so MainActivity finds no "movefreg" value.
                        if (p_movefreg != MainActivity.PROFILE_BASIC) {
                            w_intent.putExtra("movefreg", p_movefreg);
                        }
                        startActivity(w_intent);
                        // Finishing takes the sign-in screen off the back stack.
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Waits up to 5 s for the XMPP endpoint and starts XmppEndPointService if it is not connected.
     * Blocks: call it off the main thread.
     */
    public static void startXmpp(ApplicationSetting p_app) {
        int w_CountXmpp = 0;
        // Polls every 100 ms, at most 50 times, about 5 s in all. Each getXmppEndPoint call may
        // also start a new address request once its interval has passed.
        while (p_app.getXmppEndPoint() == null && w_CountXmpp < 50) {
            w_CountXmpp++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        try {
            // If the endpoint is still null, the call throws NullPointerException, which is caught
            // below, and no service is started.
            if (!p_app.getXmppEndPoint().isConnected()) {
                p_app.startService(new Intent(p_app, XmppEndPointService.class));
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Copies a login or signup result into p_me, with the same fields as IntroActivity.
     */
    public static void setMe(UserInfo p_me, Net.LoginResult p_result) {
        // Only the fields listed here are copied; any other UserInfo field keeps its earlier
        // value.
        p_me.UserId = p_result.UserId;
        p_me.ImageUrl = p_result.ImageURL;
        p_me.Heart = p_result.Heart;
        p_me.Coin = p_result.Coin;
        p_me.NickName = p_result.NickName;
        p_me.Sex = p_result.Sex;
        p_me.Age = p_result.Age;
        p_me.CallHeart = p_result.CallHeart;
        p_me.Local = p_result.Local;
        p_me.FlagCode = p_result.FlagCode;
        p_me.Motto = p_result.Motto;
        p_me.Job = p_result.Job;
        p_me.VideoState = p_result.VideoState;
        p_me.VideoTollFreeState = p_result.VideoTollFreeState;
        p_me.VipLevel = p_result.VipLevel;
        p_me.VipLevelDate = p_result.VipLevelDate;
        p_me.Confirm = p_result.Confirm;
        p_me.SignupType = p_result.SignupType;
        // Clears the flag that signupReady sets.
        p_me.NewUser = false;
    }

    /**
     * The text IntroActivity shows for a login status other than 0 and 1.
     */
    private String getStatusMessage(Net.LoginResult p_result) {
        switch (p_result.Status) {
            case 2:
                return getString(R.string.msg_status_deleted);
            case 5:
                return getString(R.string.msg_status_disabled);
        }
        // These statuses carry the block's end time in StatusTime in seconds, so it is multiplied
        // by 1000 for milliseconds; for example, "60" becomes 60000.
        if (p_result.Status == 3 || p_result.Status == 4 || p_result.Status > 10) {
            long w_BlockEndTime = Long.parseLong(p_result.StatusTime) * 1000;
            int w_flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR;
            return String.format(getString(R.string.login_err_block), DateUtils.formatDateTime(this, w_BlockEndTime, w_flags));
        }
        // Statuses 6 to 10, and any status not handled above, give an empty message.
        return "";
    }
}
