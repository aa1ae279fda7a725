package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.melrazo.chat.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The answering side of a call: a remote offer becomes a local answer and ICE connects. */
@RunWith(AppTestRunner.class)
public class PeerConnectionClientTest {

  /** Records the peer connection events in the order they arrive. */
  static class Events implements PeerConnectionClient.PeerConnectionEvents {
    final BlockingQueue<Object> m_Queue = new LinkedBlockingQueue<>();

    Object next() throws InterruptedException {
      Object w_Event = m_Queue.poll(10, TimeUnit.SECONDS);
      assertNotNull("no peer connection event", w_Event);
      return w_Event;
    }

    @Override public void onLocalDescription(SessionDescription sdp) { m_Queue.add(sdp); }
    @Override public void onIceCandidate(IceCandidate candidate) { m_Queue.add(candidate); }
    @Override public void onIceConnected() { m_Queue.add("connected"); }
    @Override public void onIceDisconnected() { m_Queue.add("disconnected"); }
    @Override public void onPeerConnectionClosed() { m_Queue.add("closed"); }
    @Override public void onPeerConnectionStatsReady(StatsReport[] reports) { }
    @Override public void onPeerConnectionError(String description) { m_Queue.add("error: " + description); }
  }

  @Test
  public void remoteOfferGivesLocalAnswerAndIceConnects() throws Exception {
    Events w_Events = new Events();
    PeerConnectionClient w_Client = PeerConnectionClient.getInstance();
    w_Client.createPeerConnectionFactory(RuntimeEnvironment.getApplication(), null,
        new PeerConnectionClient.PeerConnectionParameters(true, false, 0, 0, 0, 0, "VP8", true, 0,
            "OPUS", true), w_Events);
    w_Client.createPeerConnection(null, null,
        new AppRTCClient.SignalingParameters(false, "2", null, null));

    w_Client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
        "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
    w_Client.createAnswer();

    SessionDescription w_Answer = (SessionDescription) w_Events.next();
    assertEquals(SessionDescription.Type.ANSWER, w_Answer.type);
    assertTrue(w_Answer.description.contains("m=audio"));
    assertTrue(w_Answer.description.contains("VP8/90000"));
    assertEquals("audio", ((IceCandidate) w_Events.next()).sdpMid);
    assertEquals("connected", w_Events.next());

    w_Client.close();
    assertEquals("closed", w_Events.next());
  }
}
