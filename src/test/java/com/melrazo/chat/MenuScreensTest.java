/*
 * Drives the logged-in main screen through AppDriver under Robolectric and checks each side-menu
 * and more-tab action against the stub backend. Every test first calls start. It logs in,
 * dismisses the opening yes/no prompt if one appears, records the member id in me and can also
 * open the more tab. Results that arrive asynchronously, such as server records and toasts, are
 * polled with d.waitFor and a timeout rather than read at once. assertPage is static so other
 * tests can reuse it. It checks the URL the web screen loaded and that the backend really serves
 * that page with the expected text, then goes back.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.SmsActivity;
import com.melrazo.chat.ui.WebViewActivity;
import com.melrazo.chat.ui.fragment.MoreFragment;
import com.melrazo.chat.ui.fragment.PaypalFragment;
import com.melrazo.chat.ui.fragment.ProfileFragment;
import com.melrazo.chat.ui.fragment.SettingsFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The side menu of the main screen and the "more" tab: toggles, pages, entries, check-in, invitations. */
@RunWith(AppTestRunner.class)
public class MenuScreensTest {
    /**
     * A new driver for each test instance, which JUnit creates per test method, so the app,
     * recorded intents and toasts never carry over from one test to the next.
     */
    private final AppDriver d = new AppDriver();
    private MainActivity main;
    /**
     * The logged-in member's backend user id, set by start from the application's current member;
     * expected URLs and request-log prefixes are built from it.
     */
    private int me;

    @Test
    public void sideMenuTogglesAcceptCallsAndTollFree() {
        // The side menu is opened directly on the main screen, so the more tab is not needed here.
        start("tglme", 0, false);
        main.openMenu(null);
        d.click(R.id.menu_btn_video);
        // The toggle reaches the backend asynchronously, so the stub's user record is polled for
        // up to 3 seconds; the next two asserts check that the button icon and the locally stored
        // UserInfo also switched off.
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).videostate == 0, 3000));
        assertEquals(R.drawable.menu_btn_off, SettingsScreensTest.icon(d.view(R.id.menu_btn_video)));
        assertEquals(0, com.melrazo.chat.data.UserInfo.load(d.app).VideoState);
        // Gives the previous toggle's answer 200 ms to be handled before the next button is
        // clicked.
        d.run(200);
        d.click(R.id.menu_btn_video_tollfree);
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).tollfree == 1, 3000));
        assertEquals(R.drawable.menu_btn_on, SettingsScreensTest.icon(d.view(R.id.menu_btn_video_tollfree)));
        d.run(200);
        // A second click turns video back to 1, showing the button flips both ways.
        d.click(R.id.menu_btn_video);
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).videostate == 1, 3000));
    }

    @Test
    public void sideMenuAndMorePagesOpenTheBackendPages() {
        start("pageme", 0, false);
        // Base URL of the backend; each expected page URL appends the member id and a fixed
        // suffix, and must match the loaded URL character for character.
        String u = ApplicationSetting.URL;
        main.openMenu(null);
        d.click(R.id.menu_btn_history);
        // assertPage presses back on the web screen, so the menu must be opened again before the
        // next entry.
        assertPage(d, u + "/usehistory/heartlist/" + me, "Hearts: " + stubserver.StubModel.INITIAL_HEART);
        main.openMenu(null);
        d.click(R.id.menu_btn_qna);
        assertPage(d, u + "/qna/get_qna_list/" + me + "/qna_ui/l/0", "Questions");

        // Switches to the more tab; the loop below walks its web-page entries.
        d.click(R.id.main_btn_btm_details);
        // Each row holds the button id, the exact URL the web screen must load and a text the
        // served page must contain; note the notice URL's query parameter and the privacy URL's
        // trailing slash.
        Object[][] pages = {{R.id.more_btn_more_notice, u + "/web/notice/" + me + "?pt=1", "Hello Me!"},
            {R.id.more_btn_more_faq, u + "/web/faq/" + me, "FAQ"},
            {R.id.more_btn_history, u + "/usehistory/heartlist/" + me, "Heart history"},
            {R.id.more_btn_qna, u + "/qna/get_qna_list/" + me + "/qna_ui/l/0", "Questions"},
            {R.id.more_btn_recommendations, u + "/qna/recommendations", "Recommended members"},
            {R.id.more_btn_setting_privacy, u + "/web/privacy/", "Privacy policy"}};
        for (Object[] p : pages) {
            // After back returns from the web screen the more fragment may take time to reappear,
            // so each round waits for it before clicking.
            assertTrue(d.waitFor(() -> fragment(MoreFragment.class) != null, 3000));
            d.click((Integer) p[0]);
            assertPage(d, (String) p[1], (String) p[2]);
        }
    }

    @Test
    public void moreEntriesOpenTheirScreens() {
        start("entme", 0, true);
        // Each row pairs a more-tab button id with the fragment class it must bring up.
        Object[][] entries = {{R.id.more_btn_profile, ProfileFragment.class}, {R.id.more_btn_shop, ShopFragment.class},
            {R.id.more_btn_resund, PaypalFragment.class}, {R.id.more_btn_setting, SettingsFragment.class}};
        for (Object[] e : entries) {
            // Each entry replaces the more fragment, so the tab is clicked again at the start of
            // every round.
            d.click(R.id.main_btn_btm_details);
            assertTrue(d.waitFor(() -> fragment(MoreFragment.class) != null, 3000));
            d.click((Integer) e[0]);
            // The row is an Object array, so the class is cast back; every second element is a
            // Fragment subclass, which is why the unchecked warning is suppressed.
            @SuppressWarnings("unchecked") Class<? extends Fragment> cls = (Class<? extends Fragment>) e[1];
            // The simple class name is the failure message, so a failure names the screen that did
            // not open.
            assertTrue(cls.getSimpleName(), d.waitFor(() -> fragment(cls) != null, 3000));
        }
        d.click(R.id.main_btn_btm_details);
        assertEquals("Version 1.0", ((android.widget.TextView) d.view(R.id.more_tex_version)).getText().toString());
        d.click(R.id.more_btn_review);
        // The review button leaves the app; the driver records such intents in d.external, and the
        // newest is the last element.
        Intent store = d.external.get(d.external.size() - 1);
        // The expected store link is built from the app's own package name, so it matches whatever
        // package the test build has.
        assertEquals("market://details?id=" + d.app.getPackageName(), store.getDataString());
    }

    @Test
    public void moreCertificateNeedsAConfirmedPhone() {
        // The default setup leaves the member unconfirmed, so the app refuses check-in with a
        // toast.
        start("certno", 0, true);
        d.click(R.id.more_btn_chek);
        assertEquals(d.app.getString(R.string.menu_chek_sns), d.lastToast());
        // 500 ms gives any request time to reach the server; the request log must then hold no
        // checkIn call for this member.
        d.run(500);
        assertFalse(AppDriver.server().requestLog().stream().anyMatch(r -> r.startsWith("checkIn/" + me + "/")));
    }

    @Test
    public void moreCertificateChecksInOncePerDay() {
        // Set before start so the member logs in with confirm = 1, which lets the check-in go
        // through.
        d.setup = user -> user.confirm = 1;
        start("certok", 0, true);
        d.click(R.id.more_btn_chek);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.setting_checkin_success).equals(d.lastToast()), 3000));
        // Expected balance is the starting hearts plus one check-in award; the backend and the
        // app's cached member must both show it.
        int hearts = stubserver.StubModel.INITIAL_HEART + stubserver.StubModel.CHECKIN_HEART;
        assertEquals(hearts, AppDriver.server().user(me).heart);
        assertEquals(hearts, ((ApplicationSetting) d.app).getMe().Heart);
        // A second check-in on the same day gets the failure toast, and the balance stays at the
        // one-award value.
        d.click(R.id.more_btn_chek);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.setting_checkin_fail).equals(d.lastToast()), 3000));
        assertEquals(hearts, AppDriver.server().user(me).heart);
    }

    @Test
    public void inviteBySmsSendsMyInvitationCode() {
        // Registers the Contacts stub under the contacts authority before login, so the invite
        // screen's contact query returns the two fixed rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start("smsme", 1, true);
        d.click(R.id.more_btn_Invite);
        SmsActivity sms = d.waitForActivity(SmsActivity.class, 3000);
        assertNotNull(sms);
        assertTrue(d.show().contains("Ann") && d.show().contains("Bob"));
        d.click(R.id.sms_btn_send);
        assertTrue(d.waitFor(() -> d.external.stream().anyMatch(i -> Intent.ACTION_SENDTO.equals(i.getAction())), 3000));
        Intent i = d.external.get(d.external.size() - 1);
        // The recipient is the first stub contact's number with its dashes removed; the final
        // toast shows it in the dashed form.
        assertEquals("smsto:01012345678", i.getDataString());
        // The expected body is rebuilt from the key the backend answers for this member and
        // number, so the assert holds only if the backend gives the same key on a repeat call.
        String key = AppDriver.api(me, "pw", "getAddressPromoteKey", me, "01012345678").optString("key");
        assertEquals(d.app.getString(R.string.scr_sms_invite_body, key), i.getStringExtra("sms_body"));
        assertEquals(d.app.getString(R.string.scr_sms_invite_ok, "010-1234-5678"), d.lastToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The phone's contacts: two people. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are the caller's projection, and each row supplies a name and
            // then a number, so the query must ask for exactly two columns in that order;
            // selection, args and sort are ignored.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"Ann", "010-1234-5678"});
            c.addRow(new Object[] {"Bob", "010-9876-5432"});
            return c;
        }

        /**
         * Only query is needed; the other operations answer null or zero and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Logs in as the given member, stores the main activity and my id, and answers the optional
     * prompt; with more set it also opens the more tab and waits for its fragment.
     */
    private void start(String member, int sex, boolean more) {
        main = d.loginAs(member, "pw", "Me", sex);
        me = ((ApplicationSetting) d.app).getMe().UserId;
        // The prompt is optional: waitFor gives false after 3 seconds if it never appears, and the
        // test goes on without clicking.
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);
        if (more) {
            d.click(R.id.main_btn_btm_details);
            assertTrue(d.waitFor(() -> fragment(MoreFragment.class) != null, 3000));
        }
    }

    /**
     * Answers the first fragment under main that is an instance of cls, including subclasses, or
     * null; tests poll on it to detect screen changes.
     */
    private Fragment fragment(Class<? extends Fragment> cls) {
        for (Fragment f : AppDriver.fragments(main)) if (cls.isInstance(f)) return f;
        return null;
    }

    /** The web page screen shows the URL, the backend serves that page with the text; then back. */
    static void assertPage(AppDriver d, String url, String text) {
        // waitForActivity gives null on timeout, hence the assertNotNull with the URL as its
        // message.
        WebViewActivity w = d.waitForActivity(WebViewActivity.class, 3000);
        assertNotNull(url, w);
        // The shadow reports the URL the WebView was told to load; Robolectric does not fetch it,
        // so the page content is checked separately below.
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.webpage_webview)).getLastLoadedUrl());
        try {
            // A real HTTP request to the stub server, made outside the app; any status other than
            // 200 fails, with the URL as the message.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(url, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                String page = new String(in.readAllBytes(), "UTF-8");
                assertTrue(url + " " + page, page.contains(text));
            }
        } catch (java.io.IOException e) {
            // I/O failures become assertion errors, so callers need not declare IOException.
            throw new AssertionError(url, e);
        }
        // Closes the web screen and lets 100 ms pass, so the caller's next click reaches the
        // screen beneath.
        w.onBackPressed();
        d.run(100);
    }
}
