/*
 * Drives the app's start through an AppDriver against the stub backend, one scenario per test, and
 * reads the outcome from Robolectric's shadows. The server's version and force flag decide the
 * update prompt. A user's status turns the login away. Server popups and the refund offer are
 * limited to once a day through day-of-month values in the "UserInfo" preferences. Started intents
 * are taken with clickFor rather than followed, so the test can inspect where a click leads.
 * Server settings that a test changes are put back after each test.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.LoginActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.PopupActivity;
import com.melrazo.chat.ui.RaffleActivity;
import com.melrazo.chat.ui.ShopEventActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.WebViewActivity;
import com.melrazo.chat.ui.fragment.RefundDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** The start's branches: update prompt, account status, popups, refund offer, location, new-user call, quit. */
@RunWith(AppTestRunner.class)
public class StartBranchesTest {
    /**
     * The stub backend that every driver here talks to; whatever a test sets on it stays there
     * until resetServer runs.
     */
    private final StubServer s = AppDriver.server();

    /**
     * Puts back the three server settings these tests change, so the next test sees no update
     * version, no forced flag and no leftover popups.
     */
    @After
    public void resetServer() {
        s.pkgVersion = "0";
        s.forceUpdate = 0;
        s.popups.clear();
    }

    /**
     * Waits up to 10 s for the newest AlertDialog to exist and be showing, then answers it; on
     * timeout the assertion fails the test instead of the method returning null.
     */
    private static AlertDialog waitForAlert(AppDriver d) {
        assertTrue(d.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the view and answers the activity intent it started (taken before the driver follows it). */
    private static Intent clickFor(AppDriver d, android.view.View v) {
        v.performClick();
        // Runs the main looper's queued work so that the click's startActivity has already
        // happened when the intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it answers, so successive calls pair each
        // click with its own start; it answers null if the click started nothing.
        return shadowOf(d.app).getNextStartedActivity();
    }

    /** IntroActivity's forced-update flag, set from getCheckUpdate's answer (the prompt comes from getPkgName's). */
    private static int forcedFlag(IntroActivity p_intro) {
        try {
            // Reflection reaches the private field by name, so renaming check_update_popup makes
            // this throw instead of reading a wrong value.
            java.lang.reflect.Field w_flag = IntroActivity.class.getDeclaredField("check_update_popup");
            w_flag.setAccessible(true);
            return w_flag.getInt(p_intro);
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection exception into a test failure, which lets forcedFlag
            // run inside the waitFor lambda.
            throw new AssertionError(e);
        }
    }

    /**
     * Day of month as two digits, e.g. "07". Callers parse it to an int to compare with the day
     * the app stores for its once-a-day checks.
     */
    private static String today() {
        return new SimpleDateFormat("dd").format(new Date());
    }

    @Test
    public void updatePromptOpensTheStoreOrQuitsWhenForced() {
        AppDriver d = new AppDriver();
        // The prompt's message carries this version, which is checked through R.string.new_version
        // below.
        s.pkgVersion = "2.0";
        Activity intro = d.startAs("upd1", "pw", "Upd", 0, null, null);
        AlertDialog dlg = waitForAlert(d);
        assertEquals(d.app.getString(R.string.new_version, "2.0"), shadowOf(dlg).getMessage().toString());
        // The positive button starts a view intent for the app's own store page and finishes the
        // intro, so no login follows this choice.
        Intent store = clickFor(d, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.melrazo.chat", store.getDataString());
        assertTrue(intro.isFinishing());

        // No: the login goes on, unless getCheckUpdate forces the update
        d.launch(IntroActivity.class);
        // Declining when the update is not forced lets the start continue to MainActivity.
        waitForAlert(d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(d.waitForActivity(MainActivity.class, 15000));
        d.run(3000);                  // the main screen's own start requests first: Net's one client cancels what is in flight
        // From here getCheckUpdate answers forced, so the next intro's prompt counts as a forced
        // update.
        s.forceUpdate = 1;
        IntroActivity forced = d.launch(IntroActivity.class);
        // Rebinds intro so that the isFinishing check below looks at the second, forced intro
        // rather than the first one.
        intro = forced;
        // The activity count before the prompt; equal counts at the end show that declining a
        // forced update starts no new screen.
        int started = d.activities.size();
        AlertDialog prompt = waitForAlert(d);
        assertTrue(d.waitFor(() -> forcedFlag(forced) == 1, 10000));   // its own answer may come after the prompt's
        // No is clicked only once the flag reads 1, so the click meets the forced state the test
        // means to check.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.run(3000);
        assertTrue(intro.isFinishing());
        assertEquals(started, d.activities.size());
    }

    @Test
    public void bannedDeletedAndDisabledAccountsAreTurnedAway() {
        // The ban end is three days ahead in Unix seconds, the unit statusTime holds; 3 x 86400
        // adds 259,200 s to now.
        long until = System.currentTimeMillis() / 1000 + 3 * 86400;
        // The expected toast embeds this exact string, so the flags give time, date, abbreviated
        // month and year in the device's format.
        String date = DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), until * 1000, DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
        // Statuses 2 and 5 have their own messages. Statuses 3, 4 and 11 all expect the ban
        // message with the end date, as the want expression below encodes.
        int[] status = {3, 4, 11, 2, 5};
        for (int i = 0; i < status.length; i++) {
            // A fresh driver for each status, so each account goes through its own intro.
            AppDriver d = new AppDriver();
            final int st = status[i];
            // The setup lambda gives the new user this status and ban end before the start reads
            // them.
            Activity intro = d.startAs("stban" + i, "pw", "St", 0, u -> {
                u.status = st;
                u.statusTime = until;
            }, null);
            // A turned-away start ends with the intro finishing rather than with a new screen.
            assertTrue(d.waitFor(intro::isFinishing, 10000));
            // A short run so that the toast is in place before lastToast reads it.
            d.run(100);
            String want = st == 2 ? d.app.getString(R.string.msg_status_deleted) : st == 5
                    ? d.app.getString(R.string.msg_status_disabled) : d.app.getString(R.string.login_err_block, date);
            assertEquals(want, d.lastToast());
            // No MainActivity was ever created by this driver, whether or not it had finished.
            assertTrue(d.activities.stream().noneMatch(c -> c.get() instanceof MainActivity));
        }
    }

    /**
     * Collects the PopupActivity screens still open and sorts them by their "num" extra, so index
     * 0 is the server's first popup. Finishing ones are left out, so closed popups no longer
     * count.
     */
    private static List<PopupActivity> popups(AppDriver d) {
        List<PopupActivity> out = new ArrayList<>();
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : d.activities) {
            if (c.get() instanceof PopupActivity && !c.get().isFinishing()) out.add((PopupActivity) c.get());
        }
        // A popup without "num" sorts as -1, ahead of every numbered one.
        out.sort(java.util.Comparator.comparingInt(p -> p.getIntent().getIntExtra("num", -1)));
        return out;
    }

    @Test
    public void popupsShowOncePerDayPerIndex() {
        // Each entry is an image path and a link, kept in server order; the app numbers them 0 and
        // 1.
        s.popups.add(new String[]{"/images/pop0.png", "/web/notice/0"});
        s.popups.add(new String[]{"/images/pop1.png", "/web/faq/0"});
        AppDriver d = new AppDriver();
        d.startAs("pop1", "pw", "Pop", 0, null, PopupActivity.class);
        assertTrue(d.waitFor(() -> popups(d).size() == 2, 5000));
        PopupActivity first = popups(d).get(0), second = popups(d).get(1);
        assertEquals(0, first.getIntent().getIntExtra("num", -1));
        // The image path is made absolute against the stub server's base URL before it reaches the
        // popup.
        assertEquals(s.url() + "/images/pop1.png", second.getIntent().getStringExtra("imgsrc"));
        second.findViewById(R.id.dil_ad_btn_dayclose).performClick();     // not today
        // The plain close hides popup 0 only for this start, so it is expected again at the next
        // start.
        first.findViewById(R.id.dil_ad_btn_close).performClick();
        assertTrue(first.isFinishing() && second.isFinishing());
        // The day-close stores today's day of month under a key that ends in the popup's index,
        // here "AD_OneDayCheck1" for popup 1.
        assertEquals(Integer.parseInt(today()), d.app.getSharedPreferences("UserInfo", 0).getInt("AD_OneDayCheck1", 0));

        d.launch(IntroActivity.class);          // the next start: only popup 0
        assertNotNull(d.waitForActivity(PopupActivity.class, 15000));
        d.run(1000);
        // Popup 1 is skipped because its stored day equals today.
        assertEquals(1, popups(d).size());
        assertEquals(0, popups(d).get(0).getIntent().getIntExtra("num", -1));
        popups(d).get(0).finish();
        // a "not today" from another day no longer hides it
        d.app.getSharedPreferences("UserInfo", 0).edit().putInt("AD_OneDayCheck1", Integer.parseInt(today()) % 28 + 1).commit();
        d.launch(IntroActivity.class);
        // Both popups are back, which shows that the stored day is compared with today and not
        // merely checked for being present.
        assertTrue(d.waitFor(() -> popups(d).size() == 2, 15000));
    }

    @Test
    public void popupLinksOpenTheStoreTheShopsOrAPage() {
        // One popup per kind of link: an external store URL, the two JavaScript shop hooks and a
        // relative page path.
        String[] links = {"market://details?id=com.other.app", "javascript:window.Android.ShowShop();",
                "javascript:window.Android.EventShop();", "/web/notice/7"};
        // All four popups share one image, so only the link tells them apart.
        for (String link : links) s.popups.add(new String[]{"/images/p.png", link});
        AppDriver d = new AppDriver();
        d.startAs("pop2", "pw", "Pop", 0, null, PopupActivity.class);
        assertTrue(d.waitFor(() -> popups(d).size() == 4, 5000));
        List<PopupActivity> shown = popups(d);
        Intent[] opened = new Intent[4];
        // Clicks each popup's image view in "num" order. clickFor takes each started intent in
        // turn, so opened[i] is the intent of popup i.
        for (int i = 0; i < 4; i++) opened[i] = clickFor(d, shown.get(i).findViewById(R.id.dil_ad_imgad2));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(links[0], opened[0].getDataString());
        // ShowShop leads to ShopEventActivity while EventShop leads to RaffleActivity, so the hook
        // names do not match the screens they open.
        assertEquals(ShopEventActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals(RaffleActivity.class.getName(), opened[2].getComponent().getClassName());
        assertEquals(WebViewActivity.class.getName(), opened[3].getComponent().getClassName());
        // A relative link is made absolute with the server URL and passed in the "URL" extra.
        assertEquals(s.url() + "/web/notice/7", opened[3].getStringExtra("URL"));
        // Every popup finishes once its link has been followed.
        for (PopupActivity p : shown) assertTrue(p.isFinishing());
        // a ShowShop popup shows men the gift button, which opens the event shop
        Activity main = d.waitForActivity(MainActivity.class, 5000);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_btn_btm_gift_li).getVisibility());
        d.click(R.id.main_btn_btm_gift_li);
        assertNotNull(d.waitForActivity(ShopEventActivity.class, 5000));
    }

    @Test
    public void refundOfferShowsKoreanWomenTheirPayoutOnceADay() {
        AppDriver d = new AppDriver();
        // The SIM country is set before the start, so the app's country check already sees "kr".
        shadowOf((TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
        // The user is sex 1 with 5000 coins; the offer's coin field below shows this value grouped
        // by thousands.
        MainActivity main = (MainActivity) d.startAs("refo1", "pw", "Refo", 1, u -> u.coin = 5000, MainActivity.class);
        assertTrue(d.waitFor(() -> d.view(R.id.refund_close) != null, 5000));
        assertEquals("1%", ((TextView) d.view(R.id.dialog_refund_pro)).getText().toString());
        assertEquals("5,000", ((TextView) d.view(R.id.dialog_refund_coin)).getText().toString());
        // Traced: 5000 x 10.8 = 54,000; x 1.01 = 54,540; x 0.967 = 52,740.18, which the dialog
        // shows without decimals and with the won sign.
        assertEquals("52,740원", ((TextView) d.view(R.id.dialog_refund_money)).getText().toString());   // 5000 x 10.8 x 1.01 x 0.967
        // Once the offer has appeared, the logged-in user's Refund field reads 1.
        assertEquals(1, ((ApplicationSetting) d.app).getMe().Refund);
        // Ticking "today" and then closing stores the day under AD_OneDayRefund, which is checked
        // below.
        d.click(R.id.dialog_refund_today);
        d.click(R.id.refund_close);
        // The dialog is gone from the view tree after the close.
        assertNull(d.view(R.id.refund_close));
        assertEquals(Integer.parseInt(today()), d.app.getSharedPreferences("UserInfo", 0).getInt("AD_OneDayRefund", 0));

        // Finishing the old main screen leaves only the new start's MainActivity to inspect.
        main.finish();
        d.launch(IntroActivity.class);          // same day: no offer
        MainActivity again = d.waitForActivity(MainActivity.class, 15000);
        // Gives any offer two seconds to appear before checking that none did.
        d.run(2000);
        assertFalse(AppDriver.fragments(again).stream().anyMatch(f -> f instanceof RefundDialogFragment));
    }

    @Test
    public void locationIsReportedAndLocationOffAsksForTheSettings() {
        AppDriver d = new AppDriver();
        LocationManager lm = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
        // A network fix at set coordinates. It is the last known location of the only enabled
        // provider, and it is what the server should receive.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MainActivity main = d.loginAs("loc1", "pw", "Loc", 0);
        int id = ((ApplicationSetting) d.app).getMe().UserId;
        // The server holds coordinates as strings with six decimals, e.g. 37.5 arrives as
        // "37.500000".
        assertTrue(d.waitFor(() -> "37.500000".equals(s.user(id).latitude), 5000));
        assertEquals("127.250000", s.user(id).longitude);

        // Both providers are off for the next start.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.finish();
        d.launch(IntroActivity.class);
        assertNotNull(d.waitForActivity(MainActivity.class, 15000));
        // With no provider enabled, the app reports latitude 0 in the same six-decimal form.
        assertTrue(d.waitFor(() -> "0.000000".equals(s.user(id).latitude), 5000));
        d.run(200);
        String title = d.app.getString(R.string.gps_title);
        d.show();
        Intent settings = null;
        // Among the top activity's dialogs, the one titled gps_title is the location prompt; its
        // yes button is clicked and the intent it starts is taken.
        for (android.app.Dialog dlg : d.dialogs(d.top())) {
            TextView t = dlg.findViewById(R.id.dil_yn_title);
            if (t != null && title.equals(t.getText().toString())) settings = clickFor(d, dlg.findViewById(R.id.dil_yn_yes));
        }
        assertNotNull(settings);
        // Yes opens the system's location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void aNewManIsOfferedAnIncomingCallAfterSignup() {
        // A sex 1 user exists before the signup; the offered call must come from this partner.
        int partner = s.createUser("nucall_f", "pw", "Partner", 1);
        AppDriver d = new AppDriver();
        d.launch(LoginActivity.class);
        d.type(R.id.login_et_id, "nucall_m");
        d.type(R.id.login_et_pw, "pw");
        // Signs up from the login screen with the typed id and password.
        d.click(R.id.login_btn_signup);
        assertNotNull(d.waitForActivity(MainActivity.class, 15000));
        // The profile editor appears over MainActivity for the new account.
        assertTrue(d.waitFor(() -> d.view(R.id.pe_btn_ok) != null, 5000));
        d.type(R.id.pe_et_nickname, "Newman");
        // Male, since the offered call is meant for a new man.
        d.click(R.id.pe_rb_male);
        d.click(R.id.pe_btn_ok);
        // The success toast shows that the profile save has finished, which starts the wait before
        // the offer.
        assertTrue(d.waitFor(() -> d.app.getString(R.string.profile_edit_chage_ok).equals(d.lastToast()), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));       // the 5-20 s wait
        Intent call = null;
        for (int i = 0; i < 250 && call == null; i++) {         // the call screen itself is not started here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep lets threads outside the main looper deliver their results
                // between looper steps; in all, 250 rounds give about 5 s of wall time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // peekNextStartedActivity leaves the intent in the queue, so other starts before the
            // call screen can be passed over.
            Intent next = shadowOf(d.app).peekNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(VideoConnectActivity.class.getName())) call = next;
        }
        assertNotNull(call);
        // SendCall must be present and false; the default of true makes a missing extra fail this
        // assertion.
        assertFalse(call.getBooleanExtra("SendCall", true));
        // The call's user is the partner created at the start of the test.
        assertEquals(partner, ((UserInfo) call.getSerializableExtra("user")).UserId);
    }

    @Test
    public void backAtTheRootOffersToLeaveOrToReview() {
        AppDriver d = new AppDriver();
        // Back at the root of MainActivity brings up the quit dialog.
        MainActivity main = d.loginAs("quit1", "pw", "Quit", 0);
        main.onBackPressed();
        d.run(100);
        // The quit dialog is found by its text, and its end button finishes MainActivity.
        d.clickInDialog("Do you want to quit?", R.id.dil_end_end);
        assertTrue(main.isFinishing());

        d.launch(IntroActivity.class);
        MainActivity again = d.waitForActivity(MainActivity.class, 15000);
        again.onBackPressed();
        d.run(100);
        Intent store = null;
        // Finds the dialog that has the dil_end_review button, clicks it and takes the intent it
        // starts.
        for (android.app.Dialog dlg : d.dialogs(again)) {
            if (dlg.findViewById(R.id.dil_end_review) != null) store = clickFor(d, dlg.findViewById(R.id.dil_end_review));
        }
        // store stays null if no dialog had that button, and the test then fails here with a
        // NullPointerException.
        assertEquals("market://details?id=com.melrazo.chat", store.getDataString());
        // Going to the store also closes the main screen.
        assertTrue(again.isFinishing());
    }
}
