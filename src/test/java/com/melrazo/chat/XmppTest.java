/*
 * Tests chat between the app and a second user over a local XMPP server. Peer creates a backend
 * account for that user, logs it in with Smack at localhost:5222 without TLS, and exchanges
 * XmppPacket JSON as message bodies. A test normally calls login(), which waits for the app's own
 * XMPP connection, then creates peers, sends them packets and checks the app's answers
 * (Peer.receive), its database, notifications, badge or started activities. Static helpers move
 * the activity to the background and write the settings' time window straight into
 * ApplicationSetting fields.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.xmpp.XmppEndPointService;
import com.melrazo.chat.xmpp.XmppPacket;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;
import com.melrazo.chat.xmpp.XmppPacket.PacketType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Chat over XMPP: the app logged in to prosody, and a second user on the other side (Smack). */
@RunWith(AppTestRunner.class)
public class XmppTest {

    /** The second user: a backend account and a Smack client speaking the app's XmppPacket JSON. */
    static class Peer {
        /**
         * Only UserId, NickName and Sex are filled in; they serve as the sender of every packet
         * this peer sends.
         */
        final UserInfo info = new UserInfo();
        final XMPPTCPConnection con;
        /**
         * Collects only Message packets that reach this peer; receive() polls it.
         */
        final PacketCollector in;

        Peer(String memberId, String nickname, int sex) {
            this(0, memberId, nickname, sex);
        }

        /** With a fixed id below the handed-out ones (0: the next one). */
        Peer(int id, String memberId, String nickname, int sex) {
            // An id of 0 takes the server's next id; a fixed id is used for the operator account
            // (150) in the friend-notice test.
            info.UserId = id == 0 ? AppDriver.server().createUser(memberId, "pw", nickname, sex)
                    : AppDriver.server().createUser(id, memberId, "pw", nickname, sex);
            info.NickName = nickname;
            info.Sex = sex;
            try {
                // The peer connects without TLS; the app's own connection is checked for TLS in a
                // separate test.
                ConnectionConfiguration c = new ConnectionConfiguration("localhost", 5222);
                c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                con = new XMPPTCPConnection(c);
                con.connect();
                in = con.createPacketCollector(new PacketTypeFilter(Message.class));
                // The XMPP user name is the numeric backend user id, with the same password as the
                // account.
                con.login(String.valueOf(info.UserId), "pw");
            } catch (Exception e) {
                throw new AssertionError("peer login", e);
            }
        }

        void send(int toUserId, PacketType type, PacketSubType subType, String content) {
            // The recipient UserInfo carries only the id; the message goes to "<id>@localhost" as
            // a chat message.
            UserInfo to = new UserInfo();
            to.UserId = toUserId;
            Message m = new Message(toUserId + "@localhost", Message.Type.chat);
            // The body holds the packet type, subtype, current time, this peer as sender, the
            // recipient and the content.
            m.setBody(new XmppPacket(type, subType, System.currentTimeMillis(), info, to, content, 0).toJSONString());
            try {
                con.sendPacket(m);
            } catch (Exception e) {
                throw new AssertionError("peer send", e);
            }
        }

        /** Gives hearts in a message as this user's app does (backend call): answers the gift log id. */
        int giftHearts(int toUserId, int hearts) throws Exception {
            // Calls the backend as this user with the recipient, sender, heart count and current
            // time, and returns the logid field of the reply.
            return AppDriver.api(info.UserId, "pw", "PresentHeartpointLogOnMsg", toUserId, info.UserId, hearts,
                    System.currentTimeMillis()).getInt("logid");
        }

        /** The next packet the app sent to this user, within ms (null if none). */
        XmppPacket receive(AppDriver d, long ms) {
            // One-element array so the polling lambda can hand the packet out.
            XmppPacket[] got = new XmppPacket[1];
            d.waitFor(() -> {
                // pollResult does not block; waitFor keeps polling until a message with a body
                // arrives or the time runs out.
                Message m = (Message) in.pollResult();
                if (m != null && m.getBody() != null) got[0] = XmppPacket.fromJSONString(m.getBody());
                // The sender's full address must start with the packet's FromUser id plus
                // "@localhost/", so the packet's claimed sender is the account that sent it.
                if (got[0] != null) assertTrue(m.getFrom(), m.getFrom().startsWith(got[0].FromUser.UserId + "@localhost/"));
                return got[0] != null;
            }, ms);
            return got[0];
        }
    }

    /** Ends or backgrounds the activity as the system would: pause and stop, then destroy if asked. */
    static void leave(AppDriver d, Activity a, boolean destroy) {
        // Finds the controller by identity; the activity is paused and stopped, and destroyed only
        // when asked.
        for (ActivityController<? extends Activity> c : d.activities) {
            if (c.get() == a) {
                c.pause().stop();
                if (destroy) c.destroy();
            }
        }
    }

    /** Puts the quiet-hours window (as the settings screen stores it) around now or away from it. */
    static void window(AppDriver d, boolean aroundNow) {
        // Around now: 00:00 to 23:59. Otherwise the window starts two hours after the current hour
        // and ends three hours after it, wrapping at 24. For example, at 22h this gives 00:00 to
        // 01:59, which excludes 22h.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        app(d).m_TimeS_h = aroundNow ? 0 : (h + 2) % 24;
        app(d).m_TimeS_m = 0;
        app(d).m_TimeE_h = aroundNow ? 23 : (h + 3) % 24;
        app(d).m_TimeE_m = 59;
    }

    /** The ring of the incoming-call screen, as the device's media player knows it. */
    static void ringTone(AppDriver d) {
        // Registers the ring resource raw/phonebell with Robolectric's media player (1000 ms long,
        // no preparation delay), so the incoming-call screen's player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.app,
                Uri.parse("android.resource://" + d.app.getPackageName() + "/raw/phonebell")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the string exactly;
     * returns null when there is none.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View w = withText(((ViewGroup) v).getChildAt(i), text);
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Clicks the list row showing the text (its first clickable parent), e.g. a user's name. */
    static void clickRow(AppDriver d, String text) {
        // Waits up to 10 s for the text, then walks up the parents to the first view with a click
        // listener.
        assertTrue(text, d.waitFor(() -> withText(d.top().getWindow().getDecorView(), text) != null, 10000));
        View v = withText(d.top().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        d.run(300);
    }

    /** Waits until the open chat has loaded its peer (its buttons work from then on). */
    static void chatReady(AppDriver d, String nickname) {
        // Passes only once the chat header shows the peer's nickname.
        assertTrue(d.waitFor(() -> d.view(R.id.msg_txt_nickname) != null
                && nickname.contentEquals(((TextView) d.view(R.id.msg_txt_nickname)).getText()), 10000));
    }

    static ApplicationSetting app(AppDriver d) {
        return (ApplicationSetting) d.app;
    }

    static boolean connected(AppDriver d) {
        // False while the app has no endpoint yet, as well as when the endpoint is disconnected.
        return app(d).getXmppEndPoint() != null && app(d).getXmppEndPoint().isConnected();
    }

    /** Logs in through the app, waits for its XMPP login and closes the first-day photo prompt. */
    static MainActivity login(AppDriver d, String memberId, String nickname, int sex) {
        MainActivity main = d.loginAs(memberId, "pw", nickname, sex);
        assertTrue(d.waitFor(() -> connected(d), 10000));
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);
        return main;
    }

    @Test
    public void twoUsersExchangeTextThroughProsody() {
        AppDriver d = new AppDriver();
        login(d, "xchat1", "Anna", 1);
        Peer ben = new Peer("xchat2", "Ben", 0);
        int me = app(d).getMe().UserId;

        // Ben writes first: stored unread, the open conversation list shows it.
        d.click(R.id.main_btn_btm_send);
        ben.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello Anna");
        assertTrue(d.waitFor(() -> withText(d.top().getWindow().getDecorView(), "hello Anna") != null, 10000));
        assertEquals(1, app(d).getDbManager().getMsgList(ben.info.UserId).size());
        assertEquals(1, app(d).getDbManager().getNewMsgCount());

        // Opening the conversation, answering it (paid: yes), Ben receives the text.
        ListView list = d.view(R.id.msguserlist_list);
        // Ben's conversation is the only one, so it is the first row.
        list.getChildAt(0).performClick();
        chatReady(d, "Ben");
        d.type(R.id.msg_et_msg, "hi Ben");
        d.click(R.id.msg_btn_send);
        // Confirms the paid-message dialog; the text is sent only after this.
        d.click(R.id.dil_yn_yes);
        XmppPacket got = ben.receive(d, 10000);
        assertNotNull(got);
        assertEquals(PacketSubType.PacketSubType_Message_Text, got.SubType);
        assertEquals("hi Ben", got.Content);
        assertEquals(me, got.FromUser.UserId);

        // While the conversation is open, Ben's answer shows in it and is stored as read.
        ben.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "how are you");
        assertTrue(d.waitFor(() -> d.show().contains("how are you"), 10000));
        List<MsgListInfo> stored = app(d).getDbManager().getMsgList(ben.info.UserId);
        assertEquals("how are you", stored.get(stored.size() - 1).message);
        // Ben's second message arrives while the conversation is open, so the unread count stays
        // at 0.
        assertEquals(0, app(d).getDbManager().getNewMsgCount());
    }

    @Test
    public void incomingCallFollowsPriceBlockAndVideoSetting() {
        AppDriver d = new AppDriver();
        login(d, "xcall1", "Cara", 1);
        ringTone(d);
        Peer dan = new Peer("xcall2", "Dan", 0);
        // price is my own CallHeart, the amount the call offers below must match.
        int me = app(d).getMe().UserId, price = app(d).getMe().CallHeart;

        // A call offering five hearts more than my CallHeart is answered "video_change_heart"
        // instead of ringing.
        dan.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, "video_call_" + (price + 5));
        assertEquals("video_change_heart", dan.receive(d, 10000).Content);

        Peer eve = new Peer("xcall5", "Eve", 0);
        // The block is stored only in the app's local database, yet the app still answers the call
        // "video_refusal".
        app(d).getDbManager().addBlockUser(eve.info.UserId);
        eve.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, "video_call_" + price);
        assertEquals("video_refusal", eve.receive(d, 10000).Content);

        // Video calls switched off in the settings, then on again.
        d.click(R.id.menu_btn_setting);
        // The first tap turns video calls off ("video_not"); the second turns them back on so the
        // next call opens the call screen.
        d.click(R.id.setting_btn_video);
        dan.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, "video_call_" + price);
        assertEquals("video_not", dan.receive(d, 10000).Content);
        d.click(R.id.setting_btn_video);
        dan.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, "video_call_" + price);
        VideoConnectActivity call = d.waitForActivity(VideoConnectActivity.class, 10000);
        assertNotNull(call);
        assertEquals(dan.info.UserId, ((UserInfo) call.getIntent().getSerializableExtra("user")).UserId);
        // SendCall false marks the screen as taking an incoming call from Dan.
        assertEquals(false, call.getIntent().getBooleanExtra("SendCall", true));
    }

    @Test
    public void callWhileAppClosedOutsideHoursIsAnsweredNoTime() {
        AppDriver d = new AppDriver();
        MainActivity main = login(d, "xcall3", "Cleo", 1);
        ringTone(d);
        Peer dan = new Peer("xcall4", "Dino", 0);
        int me = app(d).getMe().UserId, price = app(d).getMe().CallHeart;
        // The main activity is destroyed before the calls, so the answers come without any open
        // screen.
        leave(d, main, true);
        window(d, false);
        app(d).getMe().VideoTollFreeState = 1;     // toll-free calls taken too
        // All four offers, two paid and two toll-free, get "video_no_time" while the window
        // excludes now.
        for (String call : new String[] {"video_call_", "video_call_", "video_tollfree_", "video_tollfree_"}) {
            dan.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, call + price);
            XmppPacket got = dan.receive(d, 10000);
            assertNotNull("answer to " + call, got);
            assertEquals("video_no_time", got.Content);
        }
        window(d, true);
        // With the window around now, the same call starts the call screen even though the main
        // activity is destroyed.
        dan.send(me, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, "video_call_" + price);
        assertNotNull(d.waitForActivity(VideoConnectActivity.class, 10000));
    }

    @Test
    public void receivedMessagesFollowBlockQuietHoursAndGiftCheck() throws Exception {
        AppDriver d = new AppDriver();
        MainActivity main = login(d, "xrecv1", "Gina", 1);
        Peer hal = new Peer("xrecv2", "Hal", 0), ivo = new Peer("xrecv3", "Ivo", 0);
        int me = app(d).getMe().UserId;
        // Paused and stopped but not destroyed: the app is in the background.
        leave(d, main, false);
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the background, inside the hours: stored unread, badge, notification.
        hal.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "one");
        // The notification's title is the sender's nickname and its text the message.
        assertTrue(d.waitFor(() -> shadowOf(nm).size() == 1, 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hal", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("one", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, badge(d));

        // Outside the hours: stored and counted, no notification.
        nm.cancelAll();
        // Moving the window away from now stops notifications; the message is still stored and the
        // badge rises to 2.
        window(d, false);
        hal.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "two");
        assertTrue(d.waitFor(() -> badge(d) == 2, 10000));
        assertEquals(0, shadowOf(nm).size());
        // The first row of getMsgUserList(0) reports Read 2, matching the two stored messages.
        assertEquals(2, app(d).getDbManager().getMsgUserList(0).get(0).Read);

        // A blocked sender's message is dropped.
        app(d).getDbManager().addBlockUser(ivo.info.UserId);
        // Ivo's message goes through the same receive path but must never be stored, as the last
        // assertion checks.
        ivo.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "blocked");
        // Hearts: kept only when the backend confirms the gift (sender, receiver, hearts, log).
        int log = hal.giftHearts(me, 10);
        // Three gift notices, but only one matches the logged gift: "20_" + log has the wrong
        // heart count and "10_" + (log + 1000) an unknown log id. So Hal ends with 3 stored
        // messages: "one", "two" and "10_" + log.
        hal.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, "20_" + log);
        hal.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, "10_" + (log + 1000));
        hal.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, "10_" + log);
        assertTrue(d.waitFor(() -> app(d).getDbManager().getMsgList(hal.info.UserId).size() == 3, 15000));
        // The extra second lets any late, wrongly accepted notice arrive before the count is
        // checked again.
        d.run(1000);
        List<MsgListInfo> got = app(d).getDbManager().getMsgList(hal.info.UserId);
        assertEquals(3, got.size());
        assertEquals("10_" + log, got.get(2).message);
        assertEquals(4, got.get(2).type);
        assertEquals(0, app(d).getDbManager().getMsgList(ivo.info.UserId).size());
    }

    /** The count of unread messages the app last put on its icon. */
    static int badge(AppDriver d) {
        // The last BADGE_COUNT_UPDATE broadcast wins; -1 means none was sent.
        int n = -1;
        for (Intent i : shadowOf(d.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) n = i.getIntExtra("badge_count", -1);
        }
        return n;
    }

    @Test
    public void friendNoticesChangeFriendStateAndManagerChannelSetsVip() {
        AppDriver d = new AppDriver();
        login(d, "xfrnd1", "Jana", 1);
        Peer kim = new Peer("xfrnd2", "Kim", 0), lou = new Peer("xfrnd3", "Lou", 0);
        int me = app(d).getMe().UserId;

        // Kim adds me (twice): one notice message, no friend row yet.
        kim.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        kim.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        // Two identical add notices from Kim lead to one notice message and no friend row
        // (isFriendUser 0).
        assertTrue(d.waitFor(() -> app(d).getDbManager().getFriendAddMsg(kim.info.UserId) == 1, 10000));
        d.run(500);
        assertEquals(1, app(d).getDbManager().getMsgList(kim.info.UserId).size());
        assertTrue(app(d).getDbManager().getMsgList(kim.info.UserId).get(0).message.contains("Kim"));
        assertEquals(0, app(d).getDbManager().isFriendUser(kim.info.UserId));

        // Lou, whom I added, adds me back (mutual), then removes me; a blocked Lou is ignored.
        app(d).getDbManager().addFriendUser(lou.info.UserId, 1);
        lou.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        assertTrue(d.waitFor(() -> app(d).getDbManager().isFriendUser(lou.info.UserId) == 2, 10000));
        lou.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#remove#");
        assertTrue(d.waitFor(() -> app(d).getDbManager().isFriendUser(lou.info.UserId) == 1, 10000));
        app(d).getDbManager().addBlockUser(lou.info.UserId);
        // Lou is now blocked, so this add must be ignored; the assertion after the operator step
        // checks that the state is still 1.
        lou.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");

        // The manager channel: only an operator (id under 200) opens it, to Vip 99; close sets it back to 0.
        kim.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Run, "");
        // Kim's id is a handed-out one, so after a second of run time Vip is still 0.
        d.run(1000);
        assertEquals(0, app(d).getMe().Vip);
        // A fixed id of 150 puts this peer in the operator range the comment above describes.
        Peer op = new Peer(150, "xfrndop", "Op", 0);
        op.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Run, "");
        assertTrue(d.waitFor(() -> app(d).getMe().Vip == 99, 10000));
        assertEquals("The manager communication channel open.", d.lastToast());
        assertEquals(1, app(d).getDbManager().isFriendUser(lou.info.UserId));
        // An empty Service packet from the operator closes the channel and sets Vip back to 0.
        op.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Service, "");
        assertTrue(d.waitFor(() -> app(d).getMe().Vip == 0, 10000));
    }

    @Test
    public void chatLoginFollowsAppLoginAndEndsWithAccountDeletion() {
        AppDriver d = new AppDriver();
        login(d, "xsvc1", "Mona", 1);
        int me = app(d).getMe().UserId;
        assertTrue(d.services.containsKey(XmppEndPointService.class));
        // Reads the app's private m_xmppConnection field by reflection to check that the app uses
        // TLS, unlike the peers.
        assertTrue("chat over TLS", ((XMPPTCPConnection) ReflectionHelpers.getField(app(d).getXmppEndPoint(), "m_xmppConnection")).isSecureConnection());
        d.click(R.id.menu_btn_setting);
        d.click(R.id.setting_unregister);
        d.click(R.id.dil_yn_yes);
        // Deleting the account disconnects the app, stops the XMPP service and changes the server
        // status.
        assertTrue(d.waitFor(() -> !connected(d), 10000));
        assertFalse(d.services.containsKey(XmppEndPointService.class));
        assertEquals(2, AppDriver.server().user(me).status);
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void unreachableChatServerShowsLoginFailed() {
        // The stub XMPP port is set to 1 before the app is created; with lazy loading, Robolectric
        // creates the application only when it is first used.
        System.setProperty("stub.xmpp.port", "1");
        try {
            AppDriver d = new AppDriver();
            d.loginAs("xsvc3", "pw", "Nora", 1);
            assertTrue(d.waitFor(() -> d.app.getString(R.string.xmpp_login_failed).equals(d.lastToast()), 10000));
            assertFalse(connected(d));
        } finally {
            // Cleared in finally so later tests get the normal port even when an assertion fails.
            System.clearProperty("stub.xmpp.port");
        }
    }

    @Test
    public void friendNoticesFromCardProfileAndRankReachThePeer() {
        AppDriver d = new AppDriver();
        // Pete is created and given spending before the app logs in, so he already appears when
        // the main list and ranking load.
        Peer pete = new Peer("xcard2", "Pete", 0);
        AppDriver.server().spent(pete.info.UserId, 1000000, 0);   // first in the ranking
        login(d, "xcard1", "Opal", 1);

        clickRow(d, "Pete");                       // the user card on the main list
        d.click(R.id.propop_friend);
        // The add notice is sent only after the payment dialog is confirmed.
        d.click(R.id.dil_yn_yes);                  // pay for the contact
        XmppPacket got = pete.receive(d, 10000);
        assertEquals(PacketSubType.PacketSubType_Select_Friend, got.SubType);
        assertEquals("Friend#add#", got.Content);

        clickRow(d, "Pete");
        d.click(R.id.propop_profile);              // his profile: remove
        assertTrue(d.waitFor(() -> d.view(R.id.pro_btn_friend) != null, 5000));
        d.click(R.id.pro_btn_friend);
        assertEquals("Friend#remove#", pete.receive(d, 10000).Content);

        d.click(R.id.main_btn_btm_rank);           // the ranking (first row: Pete), his photo opens his profile: add again
        assertTrue(d.waitFor(() -> withText(d.top().getWindow().getDecorView(), "Pete") != null, 10000));
        // The face image in the ranking's first row, which is Pete's.
        d.click(R.id.lv_img_face);
        assertTrue(d.waitFor(() -> d.view(R.id.pro_btn_friend) != null, 5000));
        d.click(R.id.pro_btn_friend);
        assertEquals("Friend#add#", pete.receive(d, 10000).Content);
    }

    @Test
    public void chatScreenSendsEmoticonHeartsFriendNoticesAndPhoto() throws Exception {
        AppDriver d = new AppDriver();
        MainActivity main = login(d, "xsend1", "Quin", 1);
        Peer rex = new Peer("xsend2", "Rex", 0);
        int me = app(d).getMe().UserId;
        // Opens the chat with Rex straight from the activity, without going through the
        // conversation list.
        main.FragMessage(rex.info.UserId);
        chatReady(d, "Rex");

        d.click(R.id.msg_btn_emoticon);
        assertTrue(d.waitFor(() -> d.view(R.id.emoticon_img_0) != null, 10000));
        d.click(R.id.emoticon_img_0);
        d.click(R.id.msg_btn_send);
        // After this payment, the following sends below need no confirmation.
        d.click(R.id.dil_yn_yes);                  // pays for a day of messages with Rex
        XmppPacket got = rex.receive(d, 10000);
        assertEquals(PacketSubType.PacketSubType_Run, got.SubType);
        // An emoticon is sent with the Run subtype, and its content is a path ending in the
        // emoticon's image file.
        assertTrue(got.Content, got.Content.endsWith("/emoticons/1.png"));

        d.click(R.id.msg_btn_imgchoice);
        d.click(R.id.msgmu_btn_gift);
        d.click(R.id.msgheart_10);
        got = rex.receive(d, 10000);
        assertEquals(PacketSubType.PacketSubType_Service, got.SubType);
        // A 10-heart gift is sent as "10_<log id>", the same form the receive test checks.
        assertTrue(got.Content, got.Content.matches("10_\\d+"));

        d.click(R.id.msg_img_friend);
        got = rex.receive(d, 10000);
        assertEquals(PacketSubType.PacketSubType_Select_Friend, got.SubType);
        assertEquals("Friend#add#", got.Content);
        rex.send(me, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        // Rex's answering add makes the friendship mutual (state 2), which the photo steps below
        // need.
        assertTrue(d.waitFor(() -> app(d).getDbManager().isFriendUser(rex.info.UserId) == 2, 10000));

        // A photo between friends: gallery pick, the device's cropper, upload, then the notice.
        ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        ShadowPackageManager pm = shadowOf(d.app.getPackageManager());
        pm.addActivityIfNotPresent(cropper);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        pm.addIntentFilterForActivity(cropper, crop);
        d.click(R.id.msg_btn_imgchoice);
        d.click(R.id.msgmu_btn_image);
        d.click(R.id.picch_gallery);
        ShadowActivity sa = shadowOf(main);
        // Answers the gallery pick with a content URI; the app then starts the crop request.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent cut = sa.getNextStartedActivityForResult().intent;
        Uri out = cut.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 40x30 JPEG at the crop output's file name in the camera folder,
        // standing in for the cropper's result, before reporting success.
        File file = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/", out.getLastPathSegment());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        sa.receiveResult(cut, Activity.RESULT_OK, new Intent());
        got = rex.receive(d, 10000);
        assertNotNull(got);
        assertEquals(PacketSubType.PacketSubType_Message_Image, got.SubType);
        // The content's last path segment must end with the written file's name and must be known
        // to the server as an upload.
        String name = got.Content.substring(got.Content.lastIndexOf('/') + 1);
        assertTrue(name, name.endsWith(file.getName()));
        assertNotNull(AppDriver.server().uploaded(name));

        // Tapping the friend icon while already friends now sends a remove notice.
        d.click(R.id.msg_img_friend);
        assertEquals("Friend#remove#", rex.receive(d, 10000).Content);
    }
}
