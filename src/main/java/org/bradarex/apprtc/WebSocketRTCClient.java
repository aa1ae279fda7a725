/*
 * Keeps a client in a room on an HTTP room server and carries session descriptions and ICE
 * candidates between it and the other client. Public calls only queue work on the executor, so
 * room state, client id and initiator flag are touched from that one thread; the poll thread
 * shares only m_Polling and m_PollConnection with it. connectToRoom must come first, because
 * joining sets the client id and state that sending, polling and leaving need. In loopback mode
 * nothing is sent, and local descriptions and candidates are fed straight back.
 */
package org.bradarex.apprtc;

import android.util.Log;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Signalling over the room server's HTTP interface:
 *   POST <roomUrl>/join/<roomId>                 -> {"client_id":..., "is_initiator":...}
 *   POST <roomUrl>/message/<roomId>/<clientId>   one JSON message (offer, answer, candidate)
 *   GET  <roomUrl>/poll/<roomId>/<clientId>      -> {"messages":[...]} (long poll, up to 10 s)
 *   POST <roomUrl>/leave/<roomId>/<clientId>     the other side then receives {"type":"bye"}
 * Join, send and leave run on the LooperExecutor. The long poll runs on its own thread so that it
 * never holds up outgoing messages; each received message is handed to the executor, and all
 * SignalingEvents are called on the executor thread.
 */
public class WebSocketRTCClient implements AppRTCClient {
  private static final String TAG = "WSRTCClient";
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 10000;
  // The server holds a poll for up to 10 s before it answers with an empty list.
  private static final int POLL_READ_TIMEOUT_MS = 20000;

  /**
   * NEW until a join succeeds, CONNECTED while messages may be sent and received, CLOSED after
   * leave or bye, ERROR after the first reported error; only connectToRoomInternal resets it to
   * NEW.
   */
  private enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }

  private final SignalingEvents m_Events;
  private final LooperExecutor m_Executor;
  private RoomConnectionParameters m_ConnectionParameters;
  private ConnectionState m_RoomState;
  private String m_ClientId;
  private boolean m_Initiator;

  /**
   * Written by both threads and read in the poll loop, hence volatile; false ends the loop after
   * its current request.
   */
  private volatile boolean m_Polling = false;
  /**
   * Set only while a poll request is open, so stopPolling on the executor thread can cut it off.
   */
  private volatile HttpURLConnection m_PollConnection;

  public WebSocketRTCClient(SignalingEvents p_Events, LooperExecutor p_Executor) {
    m_Events = p_Events;
    m_Executor = p_Executor;
    m_RoomState = ConnectionState.NEW;
    // Started here so that connectToRoom can queue its join at once.
    m_Executor.requestStart();
  }

  @Override
  public void connectToRoom(RoomConnectionParameters p_ConnectionParameters) {
    m_ConnectionParameters = p_ConnectionParameters;
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        connectToRoomInternal();
      }
    });
  }

  @Override
  public void disconnectFromRoom() {
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        disconnectFromRoomInternal();
      }
    });
    // quitSafely lets the queued leave run first; tasks queued after this, including messages from
    // the poll thread, are dropped with a warning by execute.
    m_Executor.requestStop();
  }

  @Override
  public void sendOfferSdp(final SessionDescription p_Sdp) {
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        if (m_ConnectionParameters.loopback) {
          // In loopback the offer comes straight back as the answer.
          m_Events.onRemoteDescription(
              new SessionDescription(SessionDescription.Type.ANSWER, p_Sdp.description));
          return;
        }
        sendSdp(p_Sdp);
      }
    });
  }

  @Override
  public void sendAnswerSdp(final SessionDescription p_Sdp) {
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        sendSdp(p_Sdp);
      }
    });
  }

  @Override
  public void sendLocalIceCandidate(final IceCandidate p_Candidate) {
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        // Loopback feeds the candidate back as a remote one, so no room message is sent.
        if (m_ConnectionParameters.loopback) {
          m_Events.onRemoteIceCandidate(p_Candidate);
          return;
        }
        JSONObject w_Json = new JSONObject();
        try {
          w_Json.put("type", "candidate");
          // The candidate maps to label (m-line index), id (mid) and candidate (SDP line), the
          // same keys onRoomMessage reads back.
          w_Json.put("label", p_Candidate.sdpMLineIndex);
          w_Json.put("id", p_Candidate.sdpMid);
          w_Json.put("candidate", p_Candidate.sdp);
        } catch (JSONException e) {
          reportError("Candidate JSON error: " + e.getMessage());
          return;
        }
        sendMessage(w_Json);
      }
    });
  }

  // --- Executor thread ---

  private void connectToRoomInternal() {
    // Resets any ERROR or CLOSED state left by an earlier attempt, so reportError can report again
    // and sendMessage works after this join.
    m_RoomState = ConnectionState.NEW;
    String w_Url = m_ConnectionParameters.roomUrl + "/join/" + m_ConnectionParameters.roomId;
    try {
      // An empty body still goes out as a POST of zero length; the answer must be JSON with
      // client_id and is_initiator or the join counts as failed.
      JSONObject w_Result = new JSONObject(request("POST", w_Url, "", READ_TIMEOUT_MS, false));
      m_ClientId = w_Result.getString("client_id");
      m_Initiator = w_Result.getBoolean("is_initiator");
    } catch (IOException | JSONException e) {
      reportError("Room join failed: " + e.getMessage());
      return;
    }
    Log.d(TAG, "Joined room " + m_ConnectionParameters.roomId + " as " + m_ClientId
        + (m_Initiator ? " (initiator)" : ""));
    m_RoomState = ConnectionState.CONNECTED;
    m_Events.onConnectedToRoom(new SignalingParameters(m_Initiator, m_ClientId, null, null));
    // Polling starts only after onConnectedToRoom, and since each received message is queued on
    // this same executor, none is handled before this task ends.
    startPolling(m_ConnectionParameters.roomUrl + "/poll/" + m_ConnectionParameters.roomId
        + "/" + m_ClientId);
  }

  private void disconnectFromRoomInternal() {
    stopPolling();
    if (m_ClientId != null) {
      String w_Url = m_ConnectionParameters.roomUrl + "/leave/" + m_ConnectionParameters.roomId
          + "/" + m_ClientId;
      // Cleared before the request so a second disconnect sends no second leave, even if this one
      // fails.
      m_ClientId = null;
      try {
        request("POST", w_Url, "", READ_TIMEOUT_MS, false);
      } catch (IOException e) {
        Log.w(TAG, "Room leave failed: " + e.getMessage());
      }
    }
    m_RoomState = ConnectionState.CLOSED;
  }

  private void sendSdp(SessionDescription p_Sdp) {
    JSONObject w_Json = new JSONObject();
    try {
      w_Json.put("type", p_Sdp.type.canonicalForm());
      w_Json.put("sdp", p_Sdp.description);
    } catch (JSONException e) {
      reportError("SDP JSON error: " + e.getMessage());
      return;
    }
    sendMessage(w_Json);
  }

  private void sendMessage(JSONObject p_Message) {
    // Messages are dropped, not queued, before a join succeeds and after bye, leave or an error.
    if (m_RoomState != ConnectionState.CONNECTED) {
      Log.w(TAG, "Not sending " + p_Message.optString("type") + " in state " + m_RoomState);
      return;
    }
    String w_Url = m_ConnectionParameters.roomUrl + "/message/" + m_ConnectionParameters.roomId
        + "/" + m_ClientId;
    try {
      JSONObject w_Result = new JSONObject(
          request("POST", w_Url, p_Message.toString(), READ_TIMEOUT_MS, false));
      // Anything but SUCCESS in the result field, including a missing field, counts as an error.
      if (!"SUCCESS".equals(w_Result.optString("result"))) {
        reportError("Room message failed: " + w_Result.optString("result"));
      }
    } catch (IOException | JSONException e) {
      reportError("Room message failed: " + e.getMessage());
    }
  }

  // One message from the other side of the room.
  private void onRoomMessage(String p_Message) {
    // Messages the poll thread queued before polling stopped are ignored once bye, leave or an
    // error has changed the state.
    if (m_RoomState != ConnectionState.CONNECTED) {
      return;
    }
    try {
      JSONObject w_Json = new JSONObject(p_Message);
      String w_Type = w_Json.optString("type");
      if ("offer".equals(w_Type) || "answer".equals(w_Type)) {
        // The initiator only takes an answer, the other side only an offer.
        if (m_Initiator != "answer".equals(w_Type)) {
          reportError("Unexpected " + w_Type + (m_Initiator ? " for call initiator" : " for call receiver"));
          return;
        }
        m_Events.onRemoteDescription(new SessionDescription(
            SessionDescription.Type.fromCanonicalForm(w_Type), w_Json.getString("sdp")));
      } else if ("candidate".equals(w_Type)) {
        m_Events.onRemoteIceCandidate(new IceCandidate(
            w_Json.getString("id"), w_Json.getInt("label"), w_Json.getString("candidate")));
      } else if ("bye".equals(w_Type)) {
        // State is set before stopPolling so any message already queued from the same poll answer
        // is dropped by the check above.
        m_RoomState = ConnectionState.CLOSED;
        stopPolling();
        m_Events.onChannelClose();
      } else {
        reportError("Unexpected room message: " + p_Message);
      }
    } catch (JSONException e) {
      reportError("Room message JSON error: " + e.getMessage());
    }
  }

  /**
   * Polling always stops, but onChannelError fires once per connection: later errors are only
   * logged until a new join resets the state.
   */
  private void reportError(String p_Description) {
    Log.e(TAG, p_Description);
    stopPolling();
    if (m_RoomState != ConnectionState.ERROR) {
      m_RoomState = ConnectionState.ERROR;
      m_Events.onChannelError(p_Description);
    }
  }

  // --- Poll thread ---

  private void startPolling(final String p_Url) {
    // Set before the thread starts so the loop condition holds on its first check.
    m_Polling = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Each answer is followed at once by the next poll; an empty messages list just loops.
        while (m_Polling) {
          try {
            JSONArray w_Messages = new JSONObject(
                request("GET", p_Url, null, POLL_READ_TIMEOUT_MS, true)).getJSONArray("messages");
            // Checking m_Polling inside the loop stops queuing the rest of a batch once polling
            // stops.
            for (int i = 0; i < w_Messages.length() && m_Polling; i++) {
              final String w_Message = w_Messages.get(i).toString();
              m_Executor.execute(new Runnable() {
                @Override
                public void run() {
                  onRoomMessage(w_Message);
                }
              });
            }
          } catch (final IOException | JSONException | RuntimeException e) {
            // A poll cut off by stopPolling's disconnect can also end in a RuntimeException from
            // inside HttpURLConnection; once polling has stopped, the error is expected.
            if (m_Polling) {
              // Clearing the flag ends this loop, so one failed poll ends polling for good; the
              // error is reported on the executor like every other event.
              m_Polling = false;
              m_Executor.execute(new Runnable() {
                @Override
                public void run() {
                  reportError("Room poll failed: " + e.getMessage());
                }
              });
            }
          }
        }
      }
    }, "RoomPoll").start();
  }

  private void stopPolling() {
    m_Polling = false;
    // Copied to a local because the poll thread may clear the field at any moment.
    HttpURLConnection w_Connection = m_PollConnection;
    if (w_Connection != null) {
      // Ends a poll that is still waiting on the server.
      w_Connection.disconnect();
    }
  }

  // --- HTTP ---

  // Sends one request and returns the response body; a status other than 200 is an IOException.
  private String request(String p_Method, String p_Url, String p_Body, int p_ReadTimeout,
      boolean p_IsPoll) throws IOException {
    HttpURLConnection w_Connection = (HttpURLConnection) new URL(p_Url).openConnection();
    if (p_IsPoll) {
      // Published before the request starts so stopPolling can disconnect it while the read
      // blocks.
      m_PollConnection = w_Connection;
    }
    try {
      w_Connection.setRequestMethod(p_Method);
      w_Connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      w_Connection.setReadTimeout(p_ReadTimeout);
      w_Connection.setUseCaches(false);
      // A null body (the poll GET) sends no output; a non-null one, even empty, is sent with its
      // exact byte length and a JSON content type.
      if (p_Body != null) {
        byte[] w_Bytes = p_Body.getBytes(StandardCharsets.UTF_8);
        w_Connection.setDoOutput(true);
        w_Connection.setFixedLengthStreamingMode(w_Bytes.length);
        w_Connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream w_Out = w_Connection.getOutputStream();
        w_Out.write(w_Bytes);
        w_Out.close();
      }
      int w_Code = w_Connection.getResponseCode();
      // getErrorStream may give null, which readAll turns into an empty text in the exception
      // message.
      if (w_Code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + w_Code + " from " + p_Url + ": "
            + readAll(w_Connection.getErrorStream()));
      }
      return readAll(w_Connection.getInputStream());
    } finally {
      // Cleared in every outcome so stopPolling never disconnects the connection of a finished
      // request.
      if (p_IsPoll) {
        m_PollConnection = null;
      }
      w_Connection.disconnect();
    }
  }

  private static String readAll(InputStream p_In) throws IOException {
    if (p_In == null) {
      return "";
    }
    try {
      ByteArrayOutputStream w_Out = new ByteArrayOutputStream();
      byte[] w_Buffer = new byte[4096];
      int w_Len;
      while ((w_Len = p_In.read(w_Buffer)) != -1) {
        w_Out.write(w_Buffer, 0, w_Len);
      }
      // Bytes are collected first and decoded once, so a UTF-8 character split across two
      // 4096-byte reads is not broken.
      return new String(w_Out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      p_In.close();
    }
  }
}
