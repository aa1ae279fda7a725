/*
 * Runs real video calls between the app's user, logged in through AppDriver, and a VideoPeer that
 * acts as the other user on the same stub backend. Helpers place a call from a user card, let the
 * peer ring the app, and have the peer join the room the app sends. The tests then move the main
 * looper's clock with advance to reach the timed charges, checks and the caller's 25 s limit.
 * Results are read from the server's request log and user records: charges, end logs and chat
 * status. Each test gets its own driver and peer, and the peer is closed after the test.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/** Video calls end to end: the app's user and a second user (VideoPeer) over prosody and the stub backend. */
@RunWith(VideoCallTest.Runner.class)
public class VideoCallTest {
    /**
     * AppTestRunner, with the in-call classes instrumented: their System.currentTimeMillis() (the
     * per-minute charging and checks) then follows Robolectric's clock, which idleFor advances.
     */
    public static class Runner extends AppTestRunner {
        public Runner(Class<?> p_class) throws InitializationError {
            super(p_class);
        }

        /**
         * Builds on AppTestRunner's configuration, so everything it already instruments stays
         * instrumented and only the apprtc package is added.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod p_method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(p_method))
                    .addInstrumentedPackage("org.bradarex.apprtc.").build();
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh driver.
     */
    private final AppDriver d = new AppDriver();
    private final StubServer s = AppDriver.server();
    /**
     * Null until a test creates it; closePeer relies on that.
     */
    private VideoPeer peer;
    /**
     * Uptime at the last click that placed a call, the base from which the 25 s limit is measured.
     */
    private long m_clickAt;

    /**
     * Registers the ring sound with ShadowMediaPlayer, with a 3000 ms duration and no preparation
     * delay; the shadow player fails on a data source it has no info for.
     */
    @Before
    public void ringtone() {
        // the incoming-call ring the call screens play (a media file the device can play)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.app, Uri.parse("android.resource://" + d.app.getPackageName()
                + "/raw/phonebell")), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void closePeer() {
        if (peer != null) {
            peer.close();       // a call still up ends here, not in the next test
            // Gives the app a second to react to the hang-up before the next test starts.
            d.run(1000);
        }
    }

    private ApplicationSetting app() {
        return (ApplicationSetting) d.app;
    }

    /** Logs the app in as a new user (after the peer exists) and waits for its chat login. */
    private int login(String p_member, int p_sex) {
        // The member name also serves as the nickname, which openCard later looks for.
        d.loginAs(p_member, "pw", p_member, p_sex);
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);   // no profile photo now
        // Calls need a connected XMPP endpoint, so the helper waits for one before answering the
        // user id.
        assertTrue(d.waitFor(() -> app().getXmppEndPoint() != null && app().getXmppEndPoint().isConnected(), 10000));
        d.run(500);
        return app().getMe().UserId;
    }

    /** Lets the clock run p_ms at once (the main looper's timers fire in order). */
    private void advance(long p_ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p_ms));
    }

    /**
     * A depth-first search for the first shown TextView whose text equals p_text; it answers null
     * when none matches.
     */
    private static View withText(View v, String p_text) {
        if (v instanceof TextView && p_text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View w = withText(((ViewGroup) v).getChildAt(i), p_text);
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Counts exact matches in the server's request log, e.g. "getUserItem/" plus the user id;
     * tests compare the count before and after an action to detect a new request.
     */
    private long count(String p_request) {
        return s.requestLog().stream().filter(p_request::equals).count();
    }

    /** Opens the user card of p_nick from the main screen's list. */
    private void openCard(String p_nick) {
        // The wait only checks that the nickname is visible; the lookup is repeated below to get
        // the view itself.
        assertTrue(d.waitFor(() -> withText(d.top().getWindow().getDecorView(), p_nick) != null, 10000));
        View v = withText(d.top().getWindow().getDecorView(), p_nick);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // propop_video is the card's paid-call button, so its presence means the card is open.
        assertTrue(d.waitFor(() -> d.view(R.id.propop_video) != null, 5000));
    }

    private String str(int p_id) {
        return d.app.getString(p_id);
    }

    /**
     * False both when the view is absent and when it or an ancestor is hidden.
     */
    private boolean shown(int p_id) {
        View v = d.view(p_id);
        return v != null && v.isShown();
    }

    /** As Android does, destroys the activities that finished (their onDestroy runs). */
    private void destroyFinished() {
        for (ActivityController<? extends Activity> c : d.activities) {
            // Robolectric keeps finished activities alive until told otherwise, so their onDestroy
            // work, such as the video_disconnect the peer waits for, runs only here.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        d.run(300);
    }

    /** Calls p_nick from the user card as a paid call; answers the screen once the peer has the call. */
    private <T extends Activity> T place(String p_nick, Class<T> p_screen) {
        // The peer's count of video_call_ packets before the click; place waits for one more,
        // which proves that this call reached the peer.
        int w_calls = peer.count(PacketSubType.PacketSubType_Video, "video_call_");
        openCard(p_nick);
        // Taken right before the click, so the timeout test can advance the clock to an exact
        // offset from it.
        m_clickAt = SystemClock.uptimeMillis();
        d.click(R.id.propop_video);
        T w_screen = d.waitForActivity(p_screen, 5000);
        assertNotNull(w_screen);
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_call_") > w_calls, 5000));
        return w_screen;
    }

    /** The peer calls the app's user ("video_call_<h>" or "video_tollfree_<h>"); answers the incoming call screen. */
    private <T extends Activity> T ring(String p_content, Class<T> p_screen) throws Exception {
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video, p_content);
        T w_screen = d.waitForActivity(p_screen, 10000);
        assertNotNull(w_screen);
        return w_screen;
    }

    /** After the app's user accepted: the peer joins the room that the app sent; answers the room id. */
    private String joinSentRoom(int p_user) {
        // The app sends the room as a Video_Start packet whose content holds an http URL; the peer
        // waits for it and then joins that room.
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Start, "http") != null, 10000));
        String w_room = peer.got(PacketSubType.PacketSubType_Video_Start, "http").Content;
        peer.joinRoomOf(w_room);
        assertNotNull(d.waitForActivity(VideoChatActivity.class, 10000));
        // A server chatstatus of 1 marks the app's user as busy in a call; it goes back to 0 when
        // the call ends.
        assertTrue(d.waitFor(() -> s.user(p_user).chatstatus == 1, 10000));
        return w_room;
    }

    /** A placed call that the peer accepts; answers its log index once the call is connected. */
    private int connectedCall(int p_me, String p_nick) throws Exception {
        place(p_nick, VideoConnectActivity.class);
        // accept answers the call's log index; the false here stands for a paid call, while the
        // toll-free test passes true.
        int w_log = peer.accept(peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser, false);
        assertNotNull(d.waitForActivity(VideoChatActivity.class, 10000));
        assertTrue(d.waitFor(() -> s.user(p_me).chatstatus == 1, 10000));
        return w_log;
    }

    /**
     * Matches a getVideoEndLog request with the user pair as path segments and the log index as
     * the last segment, e.g. pair "5/7" and log 9 match "getVideoEndLog/5/7/8/0/9". In these tests
     * the first id is the user who earns and the second the one who pays.
     */
    private boolean endLogged(String p_users, int p_log) {
        return s.requestLog().stream().anyMatch(r -> r.startsWith("getVideoEndLog/") && r.contains("/" + p_users + "/")
                && r.endsWith("/" + p_log));
    }

    @Test
    public void placedCallIsAnsweredChargedPerMinuteAndEndsWithTheLogs() throws Exception {
        int b = s.createUser("vpeer1", "pwb", "PeerOne", 1);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller1", 0);
        int w_log = connectedCall(a, "PeerOne");                             // connected: busy
        // The suffix of video_call_ is the peer's per-call heart price, here 10.
        assertTrue(peer.got("video_call_10"));
        // Once connected, the app also sends the peer a text marker and a connect-start date
        // packet.
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Message_Text, "#msguser#video#") != null, 5000));
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Date, "video_connect_start") != null, 5000));
        advance(4000);                                                        // first charge at 3 s, no coins
        // From the default 100 hearts, the first 10-heart charge leaves 90, both on screen and on
        // the server.
        assertTrue(d.waitFor(() -> "90".equals(((TextView) d.view(R.id.video_txt_heart)).getText().toString()), 5000));
        assertEquals(90, s.user(a).heart);
        advance(57000);                                                       // then each minute, with coins to the peer
        // The minute's charge gives 90 - 10 = 80 hearts for the caller and 10 x 3 = 30 coins for
        // the peer.
        assertTrue(d.waitFor(() -> s.user(a).heart == 80 && s.user(b).coin == 30, 5000));
        assertTrue(d.waitFor(() -> "80".equals(((TextView) d.view(R.id.video_txt_heart)).getText().toString()), 5000));

        // The baseline count, so that the end's new getUserItem request can be told apart from
        // earlier ones.
        long w_items = count("getUserItem/" + a);
        d.click(R.id.btn_disconnect);
        assertTrue(d.waitFor(() -> count("getUserItem/" + a) > w_items, 10000));       // the call screen's end
        assertTrue(d.waitFor(() -> peer.roomGot("bye"), 5000));
        String w_end = s.requestLog().stream().filter(r -> r.startsWith("getVideoEndLog/") && r.endsWith("/" + w_log)).findFirst().get();
        int w_sec = Integer.parseInt(w_end.split("/")[4]);                   // whole seconds from the connect
        // The clock was advanced 4 + 57 = 61 s since the connect, plus the real time the waits
        // took; the bound of 70 leaves room for that.
        assertTrue(w_end, w_end.contains("/" + b + "/" + a + "/") && w_sec >= 61 && w_sec < 70);
        // Ending the call puts the server's chat status back to idle.
        assertEquals(0, s.user(a).chatstatus);
        // The local user's hearts match the server's after the end refresh, and the app is back on
        // the main screen.
        assertTrue(d.waitFor(() -> app().getMe().Heart == 80 && d.top() instanceof MainActivity, 5000));
    }

    @Test
    public void callerScreenEndsWithThePeersAnswerOrAfter25Seconds() throws Exception {
        int b = s.createUser("vpeer2", "pwb", "PeerTwo", 1);
        peer = new VideoPeer(b, "pwb");
        login("vcaller2", 0);
        // Each pair is a peer answer and the toast it must produce: a refusal, the peer already on
        // a call, not ready, and no time.
        String[][] w_answers = {{"video_refusal", str(R.string.video_refusal)}, {"video_connect", str(R.string.video_on_the_phone)},
                {"video_not_ready", str(R.string.video_error)}, {"video_no_time", str(R.string.video_no_time)}};
        for (String[] w : w_answers) {
            VideoConnectActivity vc = place("PeerTwo", VideoConnectActivity.class);
            // The peer answers to the app's user, taken from the call packet it received.
            peer.send(peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser, PacketSubType.PacketSubType_Video, w[0]);
            assertTrue(w[0], d.waitFor(vc::isFinishing, 5000));
            assertEquals(w[1], d.lastToast());
            int w_bye = peer.count(PacketSubType.PacketSubType_Video, "video_disconnect");
            // Destroying the finished screen sends video_disconnect, so each round starts with no
            // call open.
            destroyFinished();
            assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_disconnect") > w_bye, 5000));
        }
        VideoConnectActivity vc = place("PeerTwo", VideoConnectActivity.class);
        // Advances to 24.9 s after the click by subtracting the time already spent, e.g. a click
        // at 1000 ms and now 1400 ms gives 1000 + 24900 - 1400 = 24,500 ms more.
        advance(m_clickAt + 24900 - SystemClock.uptimeMillis());              // no answer: closes at 25 s
        assertTrue(!vc.isFinishing());
        // 1.6 s more reaches 26.5 s after the click, past the 25 s limit.
        advance(1600);
        assertTrue(vc.isFinishing());
    }

    @Test
    public void heartAndPermissionChecksComeFirstAndAFailedChargeEndsTheCall() throws Exception {
        // A second peer priced at 20 hearts, more than the caller will hold.
        s.user(s.createUser("vpeer3c", "pwc", "PricyPeer", 1)).callheart = 20;
        int b = s.createUser("vpeer3", "pwb", "PeerThree", 1);
        peer = new VideoPeer(b, "pwb");
        // The user created at login starts with 15 hearts instead of the default.
        d.setup = u -> u.heart = 15;
        int a = login("vcaller3", 0);
        openCard("PricyPeer");
        d.click(R.id.propop_video);                                           // 15 hearts < 20: refused, shop offered
        assertEquals(str(R.string.video_no_heart), d.lastToast());
        assertTrue(d.show().contains(str(R.string.video_no_heart_title)));
        // Declining the shop offer leaves the app on the main screen.
        d.click(R.id.dil_yn_no);

        String[] w_av = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // With camera and microphone denied, the next call click asks for them instead of calling.
        shadowOf(d.app).denyPermissions(w_av);
        openCard("PeerThree");
        d.click(R.id.propop_video);                                           // camera and microphone asked first
        // The request comes from MainActivity itself and lists exactly these two permissions in
        // this order.
        ShadowActivity.PermissionsRequest w_ask = shadowOf(d.top()).getLastRequestedPermission();
        assertEquals(Arrays.asList(w_av), Arrays.asList(w_ask.requestedPermissions));
        assertTrue(d.top() instanceof MainActivity);
        shadowOf(d.app).grantPermissions(w_av);
        // The result is delivered by hand after granting; the call then goes through to
        // VideoConnectActivity.
        d.top().onRequestPermissionsResult(w_ask.requestCode, w_av, new int[] {0, 0});
        assertNotNull(d.waitForActivity(VideoConnectActivity.class, 5000));
        assertTrue(d.waitFor(() -> peer.got("video_call_10"), 5000));        // 15 hearts >= 10
        int w_log = peer.accept(peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser, false);
        assertTrue(d.waitFor(() -> s.user(a).chatstatus == 1, 10000));

        // The first charge takes 10 of the 15 hearts and leaves 5.
        advance(4000);
        assertTrue(d.waitFor(() -> "5".equals(((TextView) d.view(R.id.video_txt_heart)).getText().toString()), 5000));
        advance(57000);                                                       // the minute's charge fails: the call ends
        assertTrue(d.waitFor(() -> endLogged(b + "/" + a, w_log), 10000));
        // 5 hearts cannot pay the 10-heart minute, so the server still holds 5, and the app shows
        // the server's not-enough-heart message.
        assertEquals(5, s.user(a).heart);
        // The string resource is looked up by name at run time; a missing name gives id 0, and
        // getString then throws.
        assertEquals(d.app.getString(d.app.getResources().getIdentifier("server_msg_not_enough_heart", "string",
                d.app.getPackageName())), d.lastToast());
    }

    @Test
    public void callToAPeerUpTo910GoesThroughTheAiScreen() throws Exception {
        // The peer gets the fixed id 900, which falls under both the AI-screen bound and the
        // toll-free bound this test relies on.
        s.createUser(900, "vai900", "pw900", "AiPeer", 0);
        peer = new VideoPeer(900, "pw900");
        int a = login("vcaller4", 1);
        openCard("AiPeer");                                                   // toll-free to ids <= 1000: refused here
        assertTrue(shown(R.id.propop_video_tollfree));
        d.click(R.id.propop_video_tollfree);
        assertEquals(str(R.string.video_refusal), d.lastToast());
        // The refusal happens in the app, without asking the server for the peer's toll-free
        // setting.
        assertTrue(s.requestLog().stream().noneMatch(r -> r.startsWith("getUserTollFree/900")));

        // A paid call to this peer opens VideoAiConnectActivity instead of VideoConnectActivity.
        place("AiPeer", VideoAiConnectActivity.class);
        // Unlike a normal call, no marker text message has reached this peer at this point.
        assertTrue(peer.got(PacketSubType.PacketSubType_Message_Text, "#msguser#") == null);
        int w_log = peer.accept(peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser, false);
        assertNotNull(d.waitForActivity(VideoChatActivity.class, 10000));
        assertTrue(d.waitFor(() -> s.user(a).chatstatus == 1, 10000));
        d.click(R.id.btn_disconnect);
        // The end log puts the peer first, as the earner, and all three end effects must show
        // within one wait.
        assertTrue(d.waitFor(() -> endLogged("900/" + a, w_log) && d.top() instanceof MainActivity && peer.roomGot("bye"), 10000));
    }

    @Test
    public void incomingCallIsAcceptedAndEndsWhenThePeerHangsUp() throws Exception {
        int b = s.createUser("vpeer5", "pwb", "PeerFive", 0);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcallee5", 1);
        // The peer rings with the callee's own CallHeart as the price suffix.
        ring("video_call_" + app().getMe().CallHeart, VideoConnectActivity.class);
        // The incoming screen shows the caller's nickname and offers to accept.
        assertTrue(d.show().contains("PeerFive") && shown(R.id.vc_accept));
        d.click(R.id.vc_accept);
        String w_room = joinSentRoom(a);
        // The room name is liveroom_ followed by the ids, with the callee a before the caller b.
        assertTrue(w_room.contains("liveroom_") && w_room.contains("_" + a + "_" + b + "_"));
        // The log index is the part after the room name's last underscore, e.g. "liveroom_5_7_8_9"
        // gives 9.
        int w_log = Integer.parseInt(w_room.substring(w_room.lastIndexOf('_') + 1));

        long w_items = count("getUserItem/" + a);
        peer.leave();                                                         // the peer hangs up: bye
        // The end's new getUserItem request shows that the call screen has closed.
        assertTrue(d.waitFor(() -> count("getUserItem/" + a) > w_items, 10000));
        assertTrue(endLogged(a + "/" + b, w_log));
        assertEquals(0, s.user(a).chatstatus);
        assertTrue(d.waitFor(() -> d.top() instanceof MainActivity, 5000));
    }

    @Test
    public void incomingCallCanBeRefusedOrBlocked() throws Exception {
        int b = s.createUser("vpeer6", "pwb", "PeerSix", 0);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcallee6", 1);
        String w_call = "video_call_" + app().getMe().CallHeart;
        VideoConnectActivity vc = ring(w_call, VideoConnectActivity.class);
        // Refusing sends video_refusal to the peer and closes the screen.
        d.click(R.id.vc_refusal);
        assertTrue(d.waitFor(() -> peer.got("video_refusal"), 5000));
        assertTrue(vc.isFinishing());
        destroyFinished();

        vc = ring(w_call, VideoConnectActivity.class);
        // Blocking also refuses, which counts as the second refusal, and it stores the block both
        // locally and on the server.
        d.click(R.id.vc_block);
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_refusal") == 2, 5000));
        assertTrue(d.waitFor(() -> app().getDbManager().isBlockUser(b), 5000));
        assertTrue(s.requestLog().contains("addFriendBlock/" + a + "/" + b));
        assertTrue(vc.isFinishing());
        destroyFinished();

        peer.send(app().getMe(), PacketSubType.PacketSubType_Video, w_call);  // blocked: refused without a screen
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_refusal") == 3, 5000));
        assertTrue(d.top() instanceof MainActivity);
    }

    @Test
    public void aCallSentOverTenThousandSecondsAgoIsDroppedAndTheNextOneRings() throws Exception {
        int b = s.createUser("vpeer14", "pwb", "PeerFourteen", 0);
        peer = new VideoPeer(b, "pwb");
        login("vcallee14", 1);
        String w_call = "video_call_" + app().getMe().CallHeart;
        // The send time is 10,001,000 ms, or 10,001 s, in the past, just over the 10,000 s limit;
        // the app drops the call without a screen.
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video, w_call, System.currentTimeMillis() - 10001000L);
        // A second of running shows that no call screen was opened.
        d.run(1000);
        assertTrue(d.top() instanceof MainActivity);
        // A packet with a current send time and the same content rings as usual, so the first one
        // was dropped only because of its age.
        ring(w_call, VideoConnectActivity.class);
    }

    @Test
    public void calleeEarnsFromTheSecondCheckAndEndsTheCallWhenTheCallerStopsPaying() throws Exception {
        int b = s.createUser("vpeer7", "pwb", "PeerSeven", 0);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcallee7", 1);
        // A fixed price of 10 for this call.
        ring("video_call_10", VideoConnectActivity.class);
        d.click(R.id.vc_accept);
        String w_room = joinSentRoom(a);
        int w_log = Integer.parseInt(w_room.substring(w_room.lastIndexOf('_') + 1));

        // The peer records the charge itself through the API; the 0 here and the 1 below mark the
        // first charge and a minute's charge.
        peer.api("addVideoHeartpointLog", a, b, 10, 0, w_log);                // the caller's first charge
        advance(13000);                                                       // check at 12 s: paid, nothing earned yet
        assertTrue(d.waitFor(() -> count("checkVideoHeartpointSublog/" + a + "/" + b + "/" + w_log) == 1, 5000));
        d.run(1000);
        // The first check finds the first charge paid but gives the callee nothing.
        assertEquals(0, app().getMe().Coin);
        peer.api("addVideoHeartpointLog", a, b, 10, 1, w_log);                // the minute's charge
        advance(53000);                                                       // check at 65 s: earns 10 * 3
        // 30 coins from one minute at 10 hearts, first in the model and then on screen.
        assertTrue(d.waitFor(() -> app().getMe().Coin == 30, 5000));
        assertTrue(d.waitFor(() -> "30".equals(((TextView) d.view(R.id.video_txt_coin)).getText().toString()), 5000));
        advance(60000);                                                       // check at 125 s: unpaid, the call ends
        assertTrue(d.waitFor(() -> endLogged(a + "/" + b, w_log), 10000));
        // The earned 30 coins stay after the call ends.
        assertEquals(30, s.user(a).coin);
    }

    @Test
    public void tollFreeCallNeedsThePeersSettingAndEndsOnNoHeartOrGoesThrough() throws Exception {
        int b = s.createUser("vpeer8", "pwb", "PeerEight", 0);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller8", 1);
        openCard("PeerEight");
        assertTrue(shown(R.id.propop_video_tollfree));
        d.click(R.id.propop_video_tollfree);                                  // the peer's toll-free is off
        assertTrue(d.waitFor(() -> str(R.string.video_refusal).equals(d.lastToast()), 5000));
        // The app asked the server for the peer's toll-free setting before refusing.
        assertTrue(s.requestLog().contains("getUserTollFree/" + b));

        // Turned on directly in the stub's record, so the next attempt finds it on.
        s.user(b).tollfree = 1;
        openCard("PeerEight");
        d.click(R.id.propop_video_tollfree);
        VideoTollFreeActivity vtf = d.waitForActivity(VideoTollFreeActivity.class, 5000);
        assertNotNull(vtf);
        // A toll-free call carries the caller's own CallHeart in its suffix, not the peer's.
        assertTrue(d.waitFor(() -> peer.got("video_tollfree_" + app().getMe().CallHeart), 5000));
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Message_Text, "#msguser#videotollfree#") != null, 5000));
        UserInfo w_caller = peer.got(PacketSubType.PacketSubType_Video, "video_tollfree_").FromUser;
        peer.send(w_caller, PacketSubType.PacketSubType_Video, "no_heart");  // the peer has too few hearts
        assertTrue(d.waitFor(vtf::isFinishing, 5000));
        assertEquals(str(R.string.video_chat_no_heart), d.lastToast());
        destroyFinished();
        assertTrue(!d.waitFor(() -> peer.got("video_disconnect"), 1500));   // not told, as it has ended

        openCard("PeerEight");
        d.click(R.id.propop_video_tollfree);
        // The second attempt is the second toll-free packet the peer has seen.
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_tollfree_") == 2, 5000));
        // true accepts it as a toll-free call; w_caller from the first attempt still names the
        // same app user.
        int w_log = peer.accept(w_caller, true);
        assertNotNull(d.waitForActivity(VideoChatActivity.class, 10000));
        assertTrue(d.waitFor(() -> s.user(a).chatstatus == 1, 10000));
        d.click(R.id.btn_disconnect);
        // Here the app's user a comes first in the end log, the reverse of a paid call from the
        // app.
        assertTrue(d.waitFor(() -> endLogged(a + "/" + b, w_log) && d.top() instanceof MainActivity, 10000));
    }

    @Test
    public void tollFreeCallIsAnsweredOnlyWithHeartsForThePeersPrice() throws Exception {
        int b = s.createUser("vpeer9", "pwb", "PeerNine", 1);
        peer = new VideoPeer(b, "pwb");
        // The app's user has toll-free on, so the peer can ring them that way.
        d.setup = u -> u.tollfree = 1;
        int a = login("vcallee9", 0);
        peer.me.CallHeart = 500;                                              // more than the callee's 100 hearts
        VideoTollFreeActivity vtf = ring("video_tollfree_500", VideoTollFreeActivity.class);
        // The app answers no_heart by itself as soon as the call rings, before the user does
        // anything.
        assertTrue(d.waitFor(() -> peer.got("no_heart"), 5000));
        // Accepting anyway shows video_no_heart, closes the screen and opens MainActivity with
        // go_shop set to 1.
        d.click(R.id.vtollfree_accept);
        assertTrue(ShadowToast.showedToast(str(R.string.video_no_heart)));
        assertTrue(vtf.isFinishing());
        MainActivity w_shop = d.waitForActivity(MainActivity.class, 5000);
        assertEquals(1, w_shop.getIntent().getIntExtra("go_shop", 0));
        destroyFinished();

        // A price of 10, which the callee's 100 hearts can pay.
        peer.me.CallHeart = 10;
        ring("video_tollfree_10", VideoTollFreeActivity.class);
        d.click(R.id.vtollfree_accept);
        String w_room = joinSentRoom(a);
        // Here the caller b comes before the callee a in the room name.
        assertTrue(w_room.contains("_" + b + "_" + a + "_"));
        assertTrue(s.requestLog().stream().anyMatch(r -> r.startsWith("getTollFreeVideoLog/")));
        advance(4000);                                                        // the callee pays the caller's price
        // 100 - 10 = 90 after the callee's first charge.
        assertTrue(d.waitFor(() -> s.user(a).heart == 90, 5000));
        peer.leave();
        assertTrue(d.waitFor(() -> s.user(a).chatstatus == 0 && count("getUserItem/" + a) > 1, 10000));
    }

    @Test
    public void inCallTextChatMaskAndControls() throws Exception {
        int b = s.createUser("vpeer10", "pwb", "PeerTen", 1);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller10", 0);
        connectedCall(a, "PeerTen");

        // The chat menu toggles the in-call message list.
        d.click(R.id.chat_menu);
        assertTrue(shown(R.id.video_msglist));
        d.type(R.id.video_msg_et_msg, "hello there");
        d.click(R.id.video_msg_btn_send);
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Text, "hello there") != null, 5000));
        d.click(R.id.chat_menu);                                              // hidden again; a reply opens it
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video_Text, "hi from peer");
        assertTrue(d.waitFor(() -> shown(R.id.video_msglist) && d.show().contains("hi from peer"), 5000));

        assertTrue(shown(R.id.btn_face));                                     // getCheckMask allows it
        d.click(R.id.btn_face);
        d.click(R.id.face_img_01);
        // Choosing a mask sends its start packet to the peer and shows it on faceimg_me; choosing
        // the same mask again sends face_img_end.
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Date, "1face_img_start") != null, 5000));
        assertTrue(shown(R.id.faceimg_me));
        d.click(R.id.face_img_01);
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Date, "face_img_end") != null, 5000));
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video_Date, "2face_img_start");
        // The peer's mask shows on faceimg, the view for the other side.
        assertTrue(d.waitFor(() -> shown(R.id.faceimg), 5000));
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video_Date, "face_img_end");
        assertTrue(d.waitFor(() -> !shown(R.id.faceimg), 5000));

        AudioManager w_audio = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        // A call starts with the speakerphone on and the microphone live.
        assertTrue(w_audio.isSpeakerphoneOn() && !w_audio.isMicrophoneMute());
        d.click(R.id.btn_mic);
        d.click(R.id.btn_speak);
        // mic and speak each toggle one audio state.
        assertTrue(!w_audio.isSpeakerphoneOn() && w_audio.isMicrophoneMute());
        d.click(R.id.btn_switch_camera);
        // A second mic click unmutes, and switching the camera leaves the call screen up.
        d.click(R.id.btn_mic);
        assertTrue(!w_audio.isMicrophoneMute());
        assertTrue(d.top() instanceof VideoChatActivity);
    }

    @Test
    public void heartGiftsBothWaysAndAnUnconfirmedGiftEndsTheCall() throws Exception {
        int b = s.createUser("vpeer11", "pwb", "PeerEleven", 1);
        s.user(b).callheart = 0;                                              // a free peer: no per-minute charge
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller11", 0);
        int w_log = connectedCall(a, "PeerEleven");

        d.click(R.id.btn_gift_menu);
        // A 10-heart gift: 100 - 10 = 90 hearts for the caller and 10 x 3 = 30 coins for the peer,
        // both on the server and in the app's model.
        d.click(R.id.video_hmenu_heart10);
        assertTrue(d.waitFor(() -> peer.got(PacketSubType.PacketSubType_Video_Date, "video_date_gift_10") != null, 5000));
        assertEquals(90, s.user(a).heart);
        assertEquals(30, s.user(b).coin);
        assertEquals(90, app().getMe().Heart);

        peer.api("PresentHeartpointLog", a, b, 20, 1);                        // the peer's gift, on the server
        peer.send(app().getMe(), PacketSubType.PacketSubType_Video_Date, "video_date_gift_20");
        // The peer's 20-heart gift earns the app's user 20 x 3 = 60 coins.
        assertTrue("coin " + app().getMe().Coin, d.waitFor(() -> app().getMe().Coin == 60, 5000));
        // The gift view shows while the received gift is displayed.
        assertTrue("rlgift", shown(R.id.video_rl_gift));
        assertTrue(s.requestLog().stream().noneMatch(r -> r.startsWith("addVideoHeartpointLog/" + b + "/" + a)));

        peer.send(app().getMe(), PacketSubType.PacketSubType_Video_Date, "video_date_gift_50");   // never sent: the call ends
        // The end log has the peer first, as in a paid call placed from the app.
        assertTrue(d.waitFor(() -> endLogged(b + "/" + a, w_log), 10000));
    }

    @Test
    public void inCallScreenStartsOnlyForARoomThatNamesBothUsers() throws Exception {
        int b = s.createUser("vpeer12", "pwb", "PeerTwelve", 1);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller12", 0);
        place("PeerTwelve", VideoConnectActivity.class);
        UserInfo w_caller = peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser;
        // A room URL ends in liveroom_ followed by underscore-separated parts, which the app
        // checks before it opens the call.
        String w_url = s.url() + "/room/?r=liveroom_";
        peer.send(w_caller, PacketSubType.PacketSubType_Video_Start, w_url + "5_" + b);     // too few parts: ignored
        d.run(1500);
        assertTrue(d.top() instanceof VideoConnectActivity);
        peer.send(w_caller, PacketSubType.PacketSubType_Video_Start, w_url + "5_7_8_9");     // another pair
        // The app ends a room that names other users: its parts 5, 7, 8 and 9 go into the end log,
        // with a 0 time placed before the last part, the log index.
        assertTrue(d.waitFor(() -> s.requestLog().contains("getVideoEndLog/5/7/8/0/9"), 10000));
        // The app's user never became busy for that room.
        assertTrue(s.requestLog().stream().noneMatch(r -> r.startsWith("setChatStatus/" + a + "/0/1")));
        assertTrue(d.waitFor(() -> d.top() instanceof MainActivity, 5000));
    }

    /** The view p_id in the list row that shows p_nick. */
    private View inRow(String p_nick, int p_id) {
        assertTrue(d.waitFor(() -> withText(d.top().getWindow().getDecorView(), p_nick) != null, 10000));
        View v = withText(d.top().getWindow().getDecorView(), p_nick);
        while (v.findViewById(p_id) == null) v = (View) v.getParent();
        return v.findViewById(p_id);
    }

    /** The click just made rings the peer from a call screen; hangs up. */
    private void rings(int p_calls) {
        assertNotNull(d.waitForActivity(VideoConnectActivity.class, 5000));
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_call_") == p_calls, 5000));
        // Hanging up from the caller screen sends video_disconnect; >= is used because earlier
        // rounds already sent some.
        d.click(R.id.vc_disconnect);
        assertTrue(d.waitFor(() -> peer.count(PacketSubType.PacketSubType_Video, "video_disconnect") >= p_calls, 5000));
        // Finished screens are destroyed, so the next click starts from MainActivity.
        destroyFinished();
    }

    @Test
    public void aPaidCallAlsoStartsFromTheRankingTheTalkListAndAProfile() throws Exception {
        int b = s.createUser("vpeer13", "pwb", "PeerThirteen", 1);
        // A chat time of now puts the peer on the talk board list.
        s.user(b).chatTime = System.currentTimeMillis() / 1000;              // on the talk board
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller13", 0);
        // Many hearts and a large gift between the two users put the peer first in the ranking, so
        // its row is on screen without scrolling.
        s.user(b).heart = 1000000;                                            // a big spender: first in the ranking
        peer.api("PresentHeartpointLog", a, b, 1000000, 1);
        d.click(R.id.main_btn_btm_rank);
        // The row's lv_img_off view starts a paid call to that user.
        inRow("PeerThirteen", R.id.lv_img_off).performClick();
        rings(1);
        d.click(R.id.main_btn_btm_chat);
        inRow("PeerThirteen", R.id.lv_img_off).performClick();
        // Each entry point rings the peer once more, so the expected call counts go 1, 2 and then
        // 3.
        rings(2);
        d.click(R.id.main_btn_btm_videochat);
        openCard("PeerThirteen");
        d.click(R.id.propop_profile);
        assertTrue(d.waitFor(() -> shown(R.id.pro_btn_video), 5000));
        // The profile page's video button is the third way to place the call.
        d.click(R.id.pro_btn_video);
        rings(3);
    }
}
