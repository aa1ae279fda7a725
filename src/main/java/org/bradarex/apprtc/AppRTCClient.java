/*
 * Contract between a call screen and its signalling transport. The caller passes
 * RoomConnectionParameters to connectToRoom and then reacts to SignalingEvents. After
 * onConnectedToRoom, the send methods carry local descriptions and candidates until
 * disconnectFromRoom is called or onChannelClose or onChannelError ends the channel.
 */
package org.bradarex.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signalling channel of a call: joins a room on the room server and exchanges session
 * descriptions and ICE candidates with the other client of that room.
 */
public interface AppRTCClient {

  /** Where to connect: room server base URL (e.g. http://host:port/room) and room id. */
  class RoomConnectionParameters {
    public final String roomUrl;
    public final String roomId;
    public final boolean loopback;

    public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
      this.roomUrl = roomUrl;
      this.roomId = roomId;
      this.loopback = loopback;
    }
  }

  /** What joining the room gave: the initiator sends the offer, the other side answers it. */
  class SignalingParameters {
    public final boolean initiator;
    public final String clientId;
    // Offer and candidates already waiting in the room when it was joined; null if none.
    public final SessionDescription offerSdp;
    public final List<IceCandidate> iceCandidates;

    public SignalingParameters(boolean initiator, String clientId, SessionDescription offerSdp,
        List<IceCandidate> iceCandidates) {
      this.initiator = initiator;
      this.clientId = clientId;
      this.offerSdp = offerSdp;
      this.iceCandidates = iceCandidates;
    }
  }

  /** Signalling events; all are called on the client's executor thread. */
  interface SignalingEvents {
    /**
     * params tells whether this side sends the offer or answers one, and params.offerSdp may
     * already hold the offer to answer.
     */
    void onConnectedToRoom(SignalingParameters params);

    void onRemoteDescription(SessionDescription sdp);

    void onRemoteIceCandidate(IceCandidate candidate);

    void onChannelClose();

    void onChannelError(String description);
  }

  void connectToRoom(RoomConnectionParameters connectionParameters);

  void sendOfferSdp(SessionDescription sdp);

  void sendAnswerSdp(SessionDescription sdp);

  void sendLocalIceCandidate(IceCandidate candidate);

  void disconnectFromRoom();
}
