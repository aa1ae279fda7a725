/*
 * Runs the login and sign-up screens end to end on Robolectric against the stub server. Each test
 * builds its own AppDriver, seeds accounts through AppDriver.server(), and acts on the screens by
 * view id. Server replies come back later, so each test waits with waitFor before it checks the
 * member, the server's record, the preferences or the last toast.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.melrazo.chat.ui.LoginActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.ProfileEditFragment;
import com.melrazo.chat.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Logging in: a saved account, a new account, a wrong password, an empty field. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    @Test
    public void savedAccountLogsInStraightToMain() {
        AppDriver d = new AppDriver();
        // loginAs takes the login id, password, nickname and sex, and hands back the MainActivity
        // that the next wait searches for a MainFragment.
        MainActivity main = d.loginAs("saved1", "pw1", "Saved", 1);
        d.waitFor(() -> AppDriver.fragments(main).stream().anyMatch(f -> f instanceof MainFragment), 5000);
        // The app keeps running after the fragment appears, so the nickname is read only once the
        // home screen has had time to settle.
        d.run(2000);
        d.show();
        assertEquals("Saved", ((ApplicationSetting) d.app).getMe().NickName);
    }

    @Test
    public void newAccountCompletesItsProfileThenShowsTheUserList() {
        AppDriver d = new AppDriver();
        AppDriver.server().createUser("other1", "pw", "Other", 0);
        d.launch(LoginActivity.class);
        d.type(R.id.login_et_id, "fresh1");
        d.type(R.id.login_et_pw, "pw2");
        // This is sign-up, not login: the new account lands on MainActivity, and the profile
        // editor (pe_btn_ok) comes up first.
        d.click(R.id.login_btn_signup);
        MainActivity main = d.waitForActivity(MainActivity.class, 15000);
        assertNotNull(main);
        assertTrue(d.waitFor(() -> d.view(R.id.pe_btn_ok) != null, 5000));
        // The password typed at sign-up is kept in the "UserInfo" preferences under the key "Pw".
        assertEquals("pw2", d.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Pw", ""));
        d.type(R.id.pe_et_nickname, "Fresh");
        d.click(R.id.pe_rb_male);
        d.click(R.id.pe_btn_ok);
        assertTrue(d.waitFor(() -> d.show().contains("Other"), 15000));
        int id = ((ApplicationSetting) d.app).getMe().UserId;
        assertEquals("Fresh", AppDriver.server().user(id).nickname);
        // Saving the profile must not have raised the server_error_10005 toast.
        assertFalse(ShadowToast.showedToast(d.app.getString(R.string.server_error_10005)));
    }

    @Test
    public void anAccountWithoutANicknameIsAskedForOne() {
        AppDriver d = new AppDriver();
        d.startAs("nonick1", "pw", "", 0, null, MainActivity.class);
        assertTrue(d.waitFor(() -> d.view(R.id.pe_btn_ok) != null, 5000));
        assertEquals("", ((TextView) d.view(R.id.pe_et_nickname)).getText().toString());
        // Pressing ok with the nickname field still empty is refused with a toast, not sent.
        d.click(R.id.pe_btn_ok);
        assertEquals(d.app.getString(R.string.scr_profile_no_nickname), d.lastToast());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        AppDriver d = new AppDriver();
        AppDriver.server().createUser("known1", "right", "Known", 1);
        d.launch(LoginActivity.class);
        // With both fields empty, the id check answers first; once an id is typed, the password
        // check answers next.
        d.click(R.id.login_btn_login);
        assertEquals(d.app.getString(R.string.scr_login_no_id), d.lastToast());
        d.type(R.id.login_et_id, "known1");
        d.click(R.id.login_btn_login);
        assertEquals(d.app.getString(R.string.scr_login_no_pw), d.lastToast());
        d.type(R.id.login_et_pw, "wrong");
        d.click(R.id.login_btn_login);
        // Only the server can reject a wrong password, so its toast arrives later and is awaited;
        // the app stays on LoginActivity.
        assertTrue(d.waitFor(() -> d.app.getString(R.string.server_msg_login_wrong_password).equals(d.lastToast()), 5000));
        assertTrue(d.top() instanceof LoginActivity);
    }

    @Test
    public void firstRunDialogSetsSexAndBirthYear() {
        AppDriver d = new AppDriver();
        // Setting age to 0 on the seeded account is what brings up the first-run dialog with its
        // birth-year spinner.
        MainActivity main = (MainActivity) d.startAs("norun1", "pw", "NoRun", 0, u -> u.age = 0, MainActivity.class);
        assertTrue(d.waitFor(() -> d.view(R.id.proed_spin_year) != null, 5000));
        d.click(R.id.sex_f_check);
        d.click(R.id.dil_yn_yes);
        int id = ((ApplicationSetting) d.app).getMe().UserId;
        assertTrue(d.waitFor(() -> AppDriver.server().user(id).age != 0, 5000));
        // Ticking sex_f_check makes the server record sex 1.
        assertEquals(1, AppDriver.server().user(id).sex);
        assertEquals(d.app.getString(R.string.profile_edit_chage_ok), d.lastToast());
        assertEquals("0", ((ApplicationSetting) d.app).getMe().SignupType);
        // Once the change is saved, the dialog and its spinner go away.
        assertTrue(d.waitFor(() -> d.view(R.id.proed_spin_year) == null, 5000));
    }
}
