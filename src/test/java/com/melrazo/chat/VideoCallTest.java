package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import stubserver.StubServer;

/** Video calls end to end: the app's user and a second user (VideoPeer) over prosody and the stub backend. */
@RunWith(AppTestRunner.class)
public class VideoCallTest {
    private final AppDriver d = new AppDriver();
    private final StubServer s = AppDriver.server();
    private VideoPeer peer;

    @After
    public void closePeer() {
        if (peer != null) peer.close();
    }

    private ApplicationSetting app() {
        return (ApplicationSetting) d.app;
    }

    /** Logs the app in as a new user (after the peer exists) and waits for its chat login. */
    private int login(String p_member, int p_sex) {
        d.loginAs(p_member, "pw", p_member, p_sex);
        assertTrue(d.waitFor(() -> app().getXmppEndPoint() != null && app().getXmppEndPoint().isConnected(), 10000));
        d.run(500);
        return app().getMe().UserId;
    }

    /** Lets the clock run p_ms at once (the main looper's timers fire in order). */
    private void advance(long p_ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p_ms));
    }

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

    /** Opens the user card of p_nick from the main screen's list. */
    private void openCard(String p_nick) {
        assertTrue(d.waitFor(() -> withText(d.top().getWindow().getDecorView(), p_nick) != null, 10000));
        View v = withText(d.top().getWindow().getDecorView(), p_nick);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        assertTrue(d.waitFor(() -> d.view(R.id.propop_video) != null, 5000));
    }

    @Test
    public void placedCallIsAnsweredChargedPerMinuteAndEndsWithTheLogs() throws Exception {
        int b = s.createUser("vpeer1", "pwb", "PeerOne", 1);
        peer = new VideoPeer(b, "pwb");
        int a = login("vcaller1", 0);
        openCard("PeerOne");
        d.click(R.id.propop_video);
        assertNotNull(d.waitForActivity(VideoConnectActivity.class, 5000));
        assertTrue(d.waitFor(() -> peer.got("video_call_10"), 5000));
        UserInfo w_caller = peer.got(PacketSubType.PacketSubType_Video, "video_call_").FromUser;
        int w_log = peer.accept(w_caller, false);

        assertNotNull(d.waitForActivity(VideoChatActivity.class, 10000));
        assertTrue(d.waitFor(() -> s.user(a).chatstatus == 1, 10000));     // connected: busy
        assertTrue(peer.got(PacketSubType.PacketSubType_Video_Date, "video_connect_start") != null);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        advance(4000);                                                        // first charge at 3 s
        d.run(3000); System.out.println("REQ " + s.requestLog());
        assertTrue(d.waitFor(() -> s.user(a).heart == 90, 5000));
        advance(57000);                                                       // then each minute, with coins to the peer
        assertTrue(d.waitFor(() -> s.user(a).heart == 80 && s.user(b).coin == 30, 5000));
        assertEquals("80", ((TextView) d.view(R.id.video_txt_heart)).getText().toString());

        d.click(R.id.btn_disconnect);
        assertTrue(d.waitFor(() -> s.requestLog().contains("getUserItem/" + a), 10000));
        assertTrue(d.waitFor(() -> peer.roomGot("bye"), 5000));
        assertTrue(s.requestLog().stream().anyMatch(r -> r.startsWith("getVideoEndLog/") && r.endsWith("/" + w_log)));
        assertEquals(0, s.user(a).chatstatus);
        assertEquals(80, app().getMe().Heart);
        assertTrue(d.waitFor(() -> !(d.top() instanceof VideoChatActivity) && !(d.top() instanceof VideoConnectActivity), 5000));
    }
}
