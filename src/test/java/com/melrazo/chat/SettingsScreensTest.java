/*
 * Drives the settings screen through AppDriver and checks each change in up to three places: the
 * stub server's user record, what UserInfo.load reads back from storage (saved()), and the
 * in-memory user held by ApplicationSetting. Each test first calls open(), which logs in a new
 * member, dismisses an optional yes/no prompt, opens the settings from the side menu and returns
 * the user id. open() also sets the main field, which fragment() needs, so it must run before the
 * other helpers.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.ProfileEditFragment;
import com.melrazo.chat.ui.fragment.SettingsFragment;
import com.melrazo.chat.xmpp.XmppEndPointService;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The settings screen: toggles, quiet hours, check-in, its pages and deleting the account. */
@RunWith(AppTestRunner.class)
public class SettingsScreensTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own driver.
     */
    private final AppDriver d = new AppDriver();
    /**
     * Set by open(); fragment() iterates this activity's fragments, so it is null until then.
     */
    private MainActivity main;

    @Test
    public void showsIdAndVersionAndSavesEachToggle() {
        int me = open("setme", 0);
        assertEquals("setme", text(R.id.setting_txt_id));
        assertEquals("1.0", text(R.id.setting_txt_version));

        d.click(R.id.setting_btn_video);
        // The server record changes first; the extra 200 ms of run time lets the app write its
        // copy before saved() reads it.
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).videostate == 0, 3000));
        d.run(200);
        assertEquals(0, saved().VideoState);
        // The side menu's video button shows the same state as the settings toggle, compared by
        // the drawable's resource id.
        assertEquals(R.drawable.menu_btn_off, icon(main.findViewById(R.id.menu_btn_video)));
        d.click(R.id.setting_btn_videotollfree);
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).tollfree == 1, 3000));
        d.run(200);
        assertEquals(1, saved().VideoTollFreeState);

        // With notifications off, tapping sound leaves the stored NotiSound at 1 while its icon
        // shows off.
        d.click(R.id.setting_btn_noti);
        d.click(R.id.setting_btn_sound);
        assertEquals(0, saved().Notification);
        assertEquals("sound stays while notifications are off", 1, saved().NotiSound);
        assertEquals(R.drawable.menu_btn_off, icon(d.view(R.id.setting_btn_sound)));
        // Notifications go back on, and each following click turns one setting from 1 to 0, as the
        // assertions below check.
        d.click(R.id.setting_btn_noti);
        d.click(R.id.setting_btn_sound);
        d.click(R.id.setting_btn_vibration);
        d.click(R.id.setting_btn_noti_push);
        d.click(R.id.setting_btn_sms);
        d.click(R.id.setting_btn_comment);
        UserInfo s = saved();
        assertEquals(1, s.Notification);
        assertEquals(0, s.NotiSound);
        assertEquals(0, s.NotiVibration);
        assertEquals(0, s.Notification_push);
        assertEquals(0, s.Sms);
        assertEquals(0, s.PostCommentNoti);
        assertEquals(R.drawable.menu_btn_off, icon(d.view(R.id.setting_btn_comment)));

        // With the server stopped, the video click waits up to 20 s for the network-error toast.
        // VideoState keeps its earlier 0 and the toll-free state keeps its earlier 1, each with
        // the matching icon.
        AppDriver.server().stop();                                // no connection: each toggle goes back
        d.click(R.id.setting_btn_video);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.net_connect_error).equals(d.lastToast()), 20000));
        assertEquals(0, ((ApplicationSetting) d.app).getMe().VideoState);
        assertEquals(R.drawable.menu_btn_off, icon(d.view(R.id.setting_btn_video)));
        d.click(R.id.setting_btn_videotollfree);
        assertTrue(d.waitFor(() -> ((ApplicationSetting) d.app).getMe().VideoTollFreeState == 1, 20000));
        assertEquals(R.drawable.menu_btn_on, icon(d.view(R.id.setting_btn_videotollfree)));
    }

    @Test
    public void quietHoursAreSaved() {
        open("quietme", 1);
        pick(R.id.setting_btn_time_start, 22, 30);
        pick(R.id.setting_btn_time_end, 7, 5);
        // Default -1 makes a missing key fail instead of matching a 0 hour or minute.
        SharedPreferences p = d.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        assertEquals(22, p.getInt("timeS_h", -1));
        assertEquals(30, p.getInt("timeS_m", -1));
        assertEquals(7, p.getInt("timeE_h", -1));
        assertEquals(5, p.getInt("timeE_m", -1));
        ApplicationSetting app = (ApplicationSetting) d.app;
        assertEquals(22, app.m_TimeS_h);
        assertEquals(5, app.m_TimeE_m);
        // Accepts 24-hour or 12-hour display, because the format depends on the device clock
        // setting. \W+ allows any separator before PM, for example a plain or narrow space.
        assertTrue(text(R.id.setting_time_start), text(R.id.setting_time_start).matches("(22:30|10:30\\W+PM)"));
        assertTrue(text(R.id.setting_time_end), text(R.id.setting_time_end).matches("(07:05|7:05\\W+AM)"));
    }

    @Test
    public void checkInWithoutAConfirmedPhoneLeadsToTheProfileEditor() {
        int me = open("cinme", 0);
        assertEquals("Daily check-in reward: 10 hearts", text(R.id.setting_txt_checkininfo));
        d.click(R.id.setting_btn_checkin);
        assertTrue(d.show().contains(d.app.getString(R.string.setting_checkin_title)));
        // Confirming the dialog without a confirmed phone opens the profile editor, and the
        // server's request log must hold no check-in request for this user.
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ProfileEditFragment.class) != null, 3000));
        assertFalse(AppDriver.server().requestLog().stream().anyMatch(r -> r.startsWith("checkIn/" + me + "/")));
    }

    @Test
    public void checkInPaysOncePerDay() {
        // Assigned before open() so it is already in place for the login open() performs.
        d.setup = u -> u.confirm = 1;
        int me = open("cinok", 1);
        d.click(R.id.setting_btn_checkin);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.setting_checkin_success).equals(d.lastToast()), 3000));
        // After one check-in, both the server and the in-memory user hold exactly CHECKIN_COIN.
        assertEquals(stubserver.StubModel.CHECKIN_COIN, AppDriver.server().user(me).coin);
        assertEquals(stubserver.StubModel.CHECKIN_COIN, ((ApplicationSetting) d.app).getMe().Coin);
        d.click(R.id.setting_btn_checkin);
        // A second check-in on the same day shows the fail toast and leaves the server's coins
        // unchanged.
        assertTrue(d.waitFor(() -> d.app.getString(R.string.setting_checkin_fail).equals(d.lastToast()), 3000));
        assertEquals(stubserver.StubModel.CHECKIN_COIN, AppDriver.server().user(me).coin);
    }

    @Test
    public void termsAndPrivacyOpenTheBackendPages() {
        open("termsme", 0);
        d.click(R.id.setting_terms);
        MenuScreensTest.assertPage(d, ApplicationSetting.URL + "/imageview/user_agreement.php", "Terms of use");
        d.click(R.id.setting_privacy);
        MenuScreensTest.assertPage(d, ApplicationSetting.URL + "/imageview/privacy_agreement.php", "Privacy policy");
    }

    @Test
    public void deletingTheAccountLeavesTheServerAndClearsTheApp() {
        int me = open("byeme", 0);
        ApplicationSetting app = (ApplicationSetting) d.app;
        // Seeds a stored message in conversation 1 so the wipe after deletion can be checked.
        app.getDbManager().addMessage(1, "old", 1L, 0, 0, 0);
        assertNotNull(d.services.get(XmppEndPointService.class));
        d.click(R.id.setting_unregister);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> main.isFinishing(), 3000));
        assertEquals(d.app.getString(R.string.setting_unregist_ok), d.lastToast());
        assertEquals(2, AppDriver.server().user(me).status);
        // The stored Id is set to an empty string, not removed; a removed key would return the
        // null default.
        assertEquals("", d.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Id", null));
        assertEquals(0, saved().UserId);
        assertEquals(0, app.getMe().UserId);
        assertTrue(app.getDbManager().getMsgList(1).isEmpty());
        // The XMPP service is gone only after a short extra run following the activity's finish.
        d.run(200);
        assertEquals(null, d.services.get(XmppEndPointService.class));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and opens the settings from the side menu; answers my id. */
    private int open(String member, int sex) {
        main = d.loginAs(member, "pw", "Me", sex);
        // The prompt may not appear at all; waitFor then simply times out after 3 s and nothing is
        // clicked.
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);
        main.openMenu(null);
        d.click(R.id.menu_btn_setting);
        assertTrue(d.waitFor(() -> fragment(SettingsFragment.class) != null, 3000));
        // Lets the fragment fill in its views before the tests read them.
        d.run(500);
        return ((ApplicationSetting) d.app).getMe().UserId;
    }

    /**
     * Opens the time dialog from the row, sets the picker and confirms with OK.
     */
    private void pick(int row, int hour, int minute) {
        d.click(row);
        TimePicker picker = d.view(R.id.set_timepicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        d.click(R.id.set_btn_ok);
    }

    /** What the app saved of me (as the next start loads it). */
    private UserInfo saved() {
        return UserInfo.load(d.app);
    }

    private String text(int id) {
        // Only works on TextView ids; any other view fails the cast.
        return ((TextView) d.view(id)).getText().toString();
    }

    private Fragment fragment(Class<? extends Fragment> cls) {
        // Returns the first fragment of the given type, or null so the helper can be polled inside
        // waitFor.
        for (Fragment f : AppDriver.fragments(main)) if (cls.isInstance(f)) return f;
        return null;
    }

    static int icon(android.view.View v) {
        // Reads, through the Robolectric shadow, the resource id the ImageView's drawable was
        // built from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }
}
