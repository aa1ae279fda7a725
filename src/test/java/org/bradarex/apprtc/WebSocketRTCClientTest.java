package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.bradarex.apprtc.util.LooperExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melrazo.chat.AppTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Two signalling clients in one room of the stub backend. */
@RunWith(AppTestRunner.class)
public class WebSocketRTCClientTest {
  private StubServer m_Server;
  private String m_RoomUrl;

  /** Records the signalling events in the order they arrive. */
  static class Events implements AppRTCClient.SignalingEvents {
    final BlockingQueue<Object> m_Queue = new LinkedBlockingQueue<>();

    Object next() throws InterruptedException {
      Object w_Event = m_Queue.poll(15, TimeUnit.SECONDS);
      assertNotNull("no signalling event", w_Event);
      return w_Event;
    }

    @Override public void onConnectedToRoom(AppRTCClient.SignalingParameters params) { m_Queue.add(params); }
    @Override public void onRemoteDescription(SessionDescription sdp) { m_Queue.add(sdp); }
    @Override public void onRemoteIceCandidate(IceCandidate candidate) { m_Queue.add(candidate); }
    @Override public void onChannelClose() { m_Queue.add("close"); }
    @Override public void onChannelError(String description) { m_Queue.add("error: " + description); }
  }

  @Before
  public void startServer() throws IOException {
    m_Server = StubServer.start(0);
    m_RoomUrl = m_Server.url() + "/room";
  }

  @After
  public void stopServer() {
    m_Server.stop();
  }

  @Test
  public void clientsExchangeOfferAnswerAndCandidate() throws Exception {
    String w_Room = "liveroom_1_1001_1002_7";
    Events w_EventsA = new Events();
    Events w_EventsB = new Events();
    WebSocketRTCClient w_ClientA = new WebSocketRTCClient(w_EventsA, new LooperExecutor());
    WebSocketRTCClient w_ClientB = new WebSocketRTCClient(w_EventsB, new LooperExecutor());

    w_ClientA.connectToRoom(new AppRTCClient.RoomConnectionParameters(m_RoomUrl, w_Room, false));
    assertTrue(((AppRTCClient.SignalingParameters) w_EventsA.next()).initiator);
    w_ClientB.connectToRoom(new AppRTCClient.RoomConnectionParameters(m_RoomUrl, w_Room, false));
    assertFalse(((AppRTCClient.SignalingParameters) w_EventsB.next()).initiator);

    w_ClientA.sendOfferSdp(new SessionDescription(SessionDescription.Type.OFFER, "v=0 offer"));
    SessionDescription w_Offer = (SessionDescription) w_EventsB.next();
    assertEquals(SessionDescription.Type.OFFER, w_Offer.type);
    assertEquals("v=0 offer", w_Offer.description);

    w_ClientB.sendAnswerSdp(new SessionDescription(SessionDescription.Type.ANSWER, "v=0 answer"));
    SessionDescription w_Answer = (SessionDescription) w_EventsA.next();
    assertEquals(SessionDescription.Type.ANSWER, w_Answer.type);
    assertEquals("v=0 answer", w_Answer.description);

    w_ClientA.sendLocalIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
    IceCandidate w_Candidate = (IceCandidate) w_EventsB.next();
    assertEquals("audio", w_Candidate.sdpMid);
    assertEquals(0, w_Candidate.sdpMLineIndex);
    assertEquals("candidate:1 1 udp 1 127.0.0.1 9 typ host", w_Candidate.sdp);

    // Leaving the room sends "bye" to the other side.
    w_ClientA.disconnectFromRoom();
    assertEquals("close", w_EventsB.next());
    w_ClientB.disconnectFromRoom();
  }
}
