/*
 * Drives push notices end to end through a broadcast into the app and checks what each notice type
 * leaves behind: a shown notification, a stored gift message, a finishing activity or an opened
 * post. The helpers build on one another: push wraps a JSON string as the message extra of a
 * receive intent, gcm sends it and lets the app run, and shown polls the notification manager for
 * the first notification. The last test sends the install referrer broadcast and follows its parts
 * into the signup request the stub server receives.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.LoginActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.ProfileReadFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** Push notices as the GCM host delivers them (broadcast -> GCMBroadcastReceiver -> GCMIntentService), and the install referrer. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /** A GCM broadcast for this app, as the host sends it. */
    static void gcm(AppDriver d, Intent i) {
        // The package name is added as the intent's category, as the host's broadcasts carry it;
        // the 300 ms run gives the receiver and the service it hands to time to act before the
        // caller checks anything.
        d.app.sendBroadcast(i.addCategory(d.app.getPackageName()));
        d.run(300);
    }

    static void push(AppDriver d, String json) {
        // The whole notice travels as one JSON string in the message extra, and its type field
        // picks how the app handles it.
        gcm(d, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", json));
    }

    static NotificationManager nm(AppDriver d) {
        return (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification on show once the app handled the push (null if none within ms). */
    static Notification shown(AppDriver d, long ms) {
        // Polls until at least one notification is posted or ms pass, so null means nothing
        // appeared in time. Only the first notification is returned, so callers must cancel older
        // ones before expecting a new one here.
        d.waitFor(() -> shadowOf(nm(d)).size() > 0, ms);
        return shadowOf(nm(d)).size() > 0 ? shadowOf(nm(d)).getAllNotifications().get(0) : null;
    }

    static ApplicationSetting app(AppDriver d) {
        return (ApplicationSetting) d.app;
    }

    @Test
    public void theAppRegistersForATokenAndSendsItWithTheLogin() {
        AppDriver d = new AppDriver();
        // Registration runs on its own once the app starts, so the token is polled for up to 5 s
        // before logging in; the login must then carry this same token into the server's user
        // record.
        assertTrue(d.waitFor(() -> !app(d).getGcmToken().isEmpty(), 5000));
        String token = app(d).getGcmToken();
        d.loginAs("push1", "pw", "Pia", 1);
        assertEquals(token, AppDriver.server().user(app(d).getMe().UserId).gcm);
    }

    @Test
    public void noticeType1OnlyInsideTheHoursType2Always() throws Exception {
        AppDriver d = new AppDriver();
        d.loginAs("push2", "pw", "Rina", 1);
        String notice = new JSONObject().put("message", "Big sale").put("ticker", "sale").put("title", "Shop").toString();
        // Type 1 is sent while the notice window is open, so a notification is expected whose
        // title and text are the JSON's title and message.
        push(d, new JSONObject(notice).put("type", 1).toString());
        Notification n = shown(d, 5000);
        assertNotNull(n);
        assertEquals("Shop", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Big sale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling first matters because shown returns the first posted notification, which
        // would otherwise still be the one from above. With the window closed, type 1 must post
        // nothing within 2 s, while type 2 still posts and its content intent carries the url as
        // its data.
        nm(d).cancelAll();
        XmppTest.window(d, false);
        push(d, new JSONObject(notice).put("type", 1).toString());
        assertEquals(null, shown(d, 2000));
        push(d, new JSONObject(notice).put("type", 2).put("url", "http://example.com/sale").toString());
        n = shown(d, 5000);
        assertNotNull(n);
        assertEquals("http://example.com/sale", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void commentNoticeOpensMyPost() throws Exception {
        AppDriver d = new AppDriver();
        d.loginAs("push3", "pw", "Sara", 1);
        int post = AppDriver.server().addPost(app(d).getMe().UserId, -1, "", "my sunny day", "");
        // postno is the number the stub server gave the post; firing the notification's content
        // intent must bring up MainActivity with it as the PostNo extra, and the profile read
        // fragment then shows the post text.
        push(d, new JSONObject().put("type", 3).put("message", "comment").put("postno", post).toString());
        Notification n = shown(d, 5000);
        assertNotNull(n);
        n.contentIntent.send();
        assertTrue(d.waitFor(() -> d.top().getIntent().getIntExtra("PostNo", 0) == post, 5000));
        MainActivity main = (MainActivity) d.top();
        assertTrue(d.waitFor(() -> AppDriver.fragments(main).stream().anyMatch(f -> f instanceof ProfileReadFragment)
                && d.show().contains("my sunny day"), 10000));
    }

    @Test
    public void heartGiftNoticeIsStoredUnlessTheSenderIsBlocked() throws Exception {
        AppDriver d = new AppDriver();
        d.loginAs("push4", "pw", "Tara", 1);
        // The gift is keyed by the sender's id: it should be stored as a message of type 2 under
        // that id with the heart count as its text, listed as a heart sign times 30, and its coin
        // value copied into my balance.
        JSONObject gift = new JSONObject().put("type", 5).put("message", "Tom sent you 30 hearts").put("ticker", "gift")
                .put("title", "Hearts").put("id", 4242).put("nickname", "Tom").put("heart", "30").put("time", 1700000000000L)
                .put("user_image", " ").put("sex", 0).put("vip", 0).put("coin", 90);
        push(d, gift.toString());
        assertTrue(d.waitFor(() -> app(d).getDbManager().getMsgList(4242).size() == 1
                && "30".equals(app(d).getDbManager().getMsgList(4242).get(0).message), 5000));
        assertEquals(2, app(d).getDbManager().getMsgList(4242).get(0).type);
        assertEquals("♥ × 30", app(d).getDbManager().getMsgUserList(0).get(0).Msg);
        assertEquals(90, app(d).getMe().Coin);
        assertNotNull(shown(d, 2000));

        app(d).getDbManager().addBlockUser(4343);
        // put replaces id and coin in the same JSONObject, so every other field of the first gift
        // is sent again; because 4343 is blocked, nothing is stored and the balance stays at 90
        // rather than 120.
        push(d, gift.put("id", 4343).put("coin", 120).toString());
        d.run(1000);
        assertEquals(0, app(d).getDbManager().getMsgList(4343).size());
        assertEquals(90, app(d).getMe().Coin);
    }

    @Test
    public void quitNoticeClosesTheRunningApp() throws Exception {
        AppDriver d = new AppDriver();
        MainActivity main = d.loginAs("push5", "pw", "Uma", 1);
        // Type 9 needs no field besides an empty message; the running MainActivity must start
        // finishing within 5 s.
        push(d, new JSONObject().put("type", 9).put("message", "").toString());
        assertTrue(d.waitFor(main::isFinishing, 5000));
    }

    @Test
    public void installReferrerIsSentWithTheSignup() {
        AppDriver d = new AppDriver();
        // The referrer value is split on '#' into class, numeric id and code, and the code keeps
        // its space; the class can be read from the app right after the broadcast.
        d.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "partner#77#SPRING 24"));
        d.run(300);
        assertEquals("partner", app(d).getReferrerClass());

        // Before the intro is launched, terms is stored as 1 in the UserInfo preferences and the
        // driver's permissions are granted; signup then goes through the login and profile
        // screens.
        d.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putInt("terms", 1).commit();
        shadowOf(d.app).grantPermissions(AppDriver.PERMISSIONS);
        d.launch(IntroActivity.class);
        assertNotNull(d.waitForActivity(LoginActivity.class, 10000));
        d.type(R.id.login_et_id, "push6");
        d.type(R.id.login_et_pw, "pw6");
        d.click(R.id.login_btn_signup);
        assertTrue(d.waitFor(() -> d.view(R.id.pe_btn_ok) != null, 10000));
        d.type(R.id.pe_et_nickname, "Vera");
        d.click(R.id.pe_btn_ok);
        stubserver.StubServer.User u = AppDriver.server().userByMemberId("push6");
        // The test waits for the stub user's pending flag to clear before it checks the three
        // referrer parts the server received.
        assertTrue(d.waitFor(() -> !u.pending, 10000));
        assertEquals("partner", u.referrerClass);
        assertEquals(77, u.referrerId);
        assertEquals("SPRING 24", u.referrerCode);
    }
}
