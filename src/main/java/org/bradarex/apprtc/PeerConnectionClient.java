/*
 * One shared instance runs a call in a fixed order. createPeerConnectionFactory starts the
 * executor and createPeerConnection records the role. The initiator then calls createOffer, while
 * the other side calls setRemoteDescription followed by createAnswer, and close ends the call.
 * Each public method only queues work on the executor, so calls keep their order and the state
 * needs no lock. After the first error sets m_IsError, later descriptions, camera switches and
 * stats are ignored until the factory is created again.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.util.Log;

import org.bradarex.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Peer connection of a call, one per process. It runs over the org.webrtc stand-in, which carries
 * no media: it produces the local offer or answer and one local host candidate, and reports the
 * connection as up once both the local and the remote description are set.
 * All work runs on its own LooperExecutor, and all PeerConnectionEvents are called on that thread.
 */
public class PeerConnectionClient {
  private static final String TAG = "PCRTCClient";
  private static final String AUDIO_CODEC_OPUS = "opus";
  private static final String VIDEO_CODEC_VP8 = "VP8";

  /**
   * Created when the class loads, so getInstance returns the same object for every call in the
   * process.
   */
  private static final PeerConnectionClient s_Instance = new PeerConnectionClient();

  /** Call settings, as VideoChatActivity reads them from its intent. */
  public static class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final boolean loopback;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean cpuOveruseDetection;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth,
        int videoHeight, int videoFps, int videoStartBitrate, String videoCodec,
        boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
        boolean cpuOveruseDetection) {
      this.videoCallEnabled = videoCallEnabled;
      this.loopback = loopback;
      this.videoWidth = videoWidth;
      this.videoHeight = videoHeight;
      this.videoFps = videoFps;
      this.videoStartBitrate = videoStartBitrate;
      this.videoCodec = videoCodec;
      this.videoCodecHwAcceleration = videoCodecHwAcceleration;
      this.audioStartBitrate = audioStartBitrate;
      this.audioCodec = audioCodec;
      this.cpuOveruseDetection = cpuOveruseDetection;
    }
  }

  /** Peer connection events; all are called on the client's executor thread. */
  public interface PeerConnectionEvents {
    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(StatsReport[] reports);

    void onPeerConnectionError(String description);
  }

  private LooperExecutor m_Executor;
  private PeerConnectionParameters m_Parameters;
  private PeerConnectionEvents m_Events;
  // State below is touched on the executor thread only.
  private boolean m_PeerConnectionCreated;
  private boolean m_Initiator;
  private SessionDescription m_LocalSdp;
  private SessionDescription m_RemoteSdp;
  private boolean m_IceConnected;
  private boolean m_FrontCamera;
  private boolean m_IsError;
  private Timer m_StatsTimer;

  private PeerConnectionClient() {
  }

  public static PeerConnectionClient getInstance() {
    return s_Instance;
  }

  // The EGL context is not used: the stand-in renders nothing.
  public void createPeerConnectionFactory(Context p_Context, EGLContext p_RenderEGLContext,
      PeerConnectionParameters p_Parameters, PeerConnectionEvents p_Events) {
    // Parameters and events are stored on the caller's thread, so the null check in
    // createPeerConnection sees them at once.
    m_Parameters = p_Parameters;
    m_Events = p_Events;
    // A new executor is made for each call; close asks the current one to stop.
    m_Executor = new LooperExecutor();
    m_Executor.requestStart();
    // The state reset is queued first, so it runs before any task queued by later calls.
    m_Executor.execute(new Runnable() {
      @Override
      public void run() {
        m_PeerConnectionCreated = false;
        m_LocalSdp = null;
        m_RemoteSdp = null;
        m_IceConnected = false;
        m_FrontCamera = true;
        m_IsError = false;
      }
    });
  }

  public void createPeerConnection(VideoRenderer.Callbacks p_LocalRender,
      VideoRenderer.Callbacks p_RemoteRender, final AppRTCClient.SignalingParameters p_Signaling) {
    // m_Parameters is set only by createPeerConnectionFactory, so a call made before it queues
    // nothing.
    if (m_Parameters == null) {
      Log.e(TAG, "Creating peer connection without initializing factory.");
      return;
    }
    execute(new Runnable() {
      @Override
      public void run() {
        // The renderers are not kept; only the role from signalling matters for what follows.
        m_Initiator = p_Signaling.initiator;
        m_PeerConnectionCreated = true;
        Log.d(TAG, "Peer connection created, initiator " + m_Initiator);
      }
    });
  }

  public void createOffer() {
    createLocalDescription(SessionDescription.Type.OFFER);
  }

  public void createAnswer() {
    createLocalDescription(SessionDescription.Type.ANSWER);
  }

  public void setRemoteDescription(final SessionDescription p_Sdp) {
    execute(new Runnable() {
      @Override
      public void run() {
        // Ignored before createPeerConnection or after an error. Otherwise the stored description
        // completes the connection if the local one already exists.
        if (!m_PeerConnectionCreated || m_IsError) {
          return;
        }
        m_RemoteSdp = p_Sdp;
        checkIceConnected();
      }
    });
  }

  // There is no transport to try the candidate on; it is only checked.
  public void addRemoteIceCandidate(final IceCandidate p_Candidate) {
    execute(new Runnable() {
      @Override
      public void run() {
        // Only an empty candidate line counts as an error. A non-empty one is accepted and not
        // stored.
        if (p_Candidate.sdp == null || p_Candidate.sdp.length() == 0) {
          reportError("Empty remote ICE candidate");
        }
      }
    });
  }

  public void switchCamera() {
    execute(new Runnable() {
      @Override
      public void run() {
        // Only the recorded facing toggles, starting from front. Audio-only calls ignore the
        // request.
        if (m_Parameters.videoCallEnabled && !m_IsError) {
          m_FrontCamera = !m_FrontCamera;
          Log.d(TAG, "Camera: " + (m_FrontCamera ? "front" : "back"));
        }
      }
    });
  }

  // There is no camera capturer to stop or restart.
  public void stopVideoSource() {
    Log.d(TAG, "Stop video source.");
  }

  public void startVideoSource() {
    Log.d(TAG, "Restart video source.");
  }

  // Reports stats every p_PeriodMs while enabled.
  public void enableStatsEvents(boolean p_Enable, int p_PeriodMs) {
    // Any earlier timer is cancelled first, so calling again changes the period or turns reporting
    // off.
    if (m_StatsTimer != null) {
      m_StatsTimer.cancel();
      m_StatsTimer = null;
    }
    if (!p_Enable) {
      return;
    }
    // The timer thread is a daemon, so it cannot keep the process alive. Timer.schedule rejects a
    // zero or negative p_PeriodMs, so enabling needs a positive period.
    m_StatsTimer = new Timer("PCStats", true);
    m_StatsTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Each tick moves onto the executor, so the report reads state on the thread that owns it.
        execute(new Runnable() {
          @Override
          public void run() {
            // The single report says "connected" once both descriptions are set and "connecting"
            // before that. Nothing is sent before createPeerConnection or after an error.
            if (m_PeerConnectionCreated && !m_IsError) {
              m_Events.onPeerConnectionStatsReady(new StatsReport[] {
                  new StatsReport("conn", m_IceConnected ? "connected" : "connecting",
                      System.currentTimeMillis())});
            }
          }
        });
      }
    }, 0, p_PeriodMs);
  }

  public void close() {
    // Stats stop first, so no new report is queued behind the close task.
    enableStatsEvents(false, 0);
    // The events of this call, even if a new call sets others before the close runs.
    final PeerConnectionEvents w_Events = m_Events;
    execute(new Runnable() {
      @Override
      public void run() {
        m_PeerConnectionCreated = false;
        m_LocalSdp = null;
        m_RemoteSdp = null;
        m_IceConnected = false;
        w_Events.onPeerConnectionClosed();
      }
    });
    if (m_Executor != null) {
      m_Executor.requestStop();
    }
  }

  // --- Executor thread ---

  private void execute(Runnable p_Runnable) {
    // Before createPeerConnectionFactory there is no executor, so the task is dropped silently and
    // no event is raised.
    if (m_Executor != null) {
      m_Executor.execute(p_Runnable);
    }
  }

  private void createLocalDescription(final SessionDescription.Type p_Type) {
    execute(new Runnable() {
      @Override
      public void run() {
        if (!m_PeerConnectionCreated || m_IsError) {
          return;
        }
        // An answer needs a remote offer, so on the answering side setRemoteDescription must be
        // queued before createAnswer. Otherwise an error is reported and nothing is sent.
        if (p_Type == SessionDescription.Type.ANSWER
            && (m_RemoteSdp == null || m_RemoteSdp.type != SessionDescription.Type.OFFER)) {
          reportError("createAnswer without a remote offer");
          return;
        }
        // The local description is sent first, then one host candidate for the audio section. If
        // the remote description is already set, onIceConnected follows.
        m_LocalSdp = new SessionDescription(p_Type, makeSdp());
        m_Events.onLocalDescription(m_LocalSdp);
        m_Events.onIceCandidate(new IceCandidate("audio", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
        checkIceConnected();
      }
    });
  }

  private void checkIceConnected() {
    // onIceConnected fires at most once per connection, because m_IceConnected is cleared only by
    // factory creation and by close.
    if (!m_IceConnected && m_LocalSdp != null && m_RemoteSdp != null) {
      m_IceConnected = true;
      Log.d(TAG, "ICE connected");
      m_Events.onIceConnected();
    }
  }

  // A session description with the configured codecs and no real transport.
  private String makeSdp() {
    // A missing codec falls back to opus for audio or VP8 for video. A b=AS line is added only for
    // a positive bitrate, and the video section only for video calls.
    String w_AudioCodec = m_Parameters.audioCodec != null ? m_Parameters.audioCodec : AUDIO_CODEC_OPUS;
    StringBuilder w_Sdp = new StringBuilder();
    // The o= line uses the current time as the session id, so descriptions made in different
    // milliseconds differ.
    w_Sdp.append("v=0\r\n")
        .append("o=- ").append(System.currentTimeMillis()).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\nt=0 0\r\n")
        .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
    if (m_Parameters.audioStartBitrate > 0) {
      w_Sdp.append("b=AS:").append(m_Parameters.audioStartBitrate).append("\r\n");
    }
    w_Sdp.append("a=mid:audio\r\n")
        .append("a=rtpmap:111 ").append(w_AudioCodec).append("/48000/2\r\n");
    if (m_Parameters.videoCallEnabled) {
      String w_VideoCodec = m_Parameters.videoCodec != null ? m_Parameters.videoCodec : VIDEO_CODEC_VP8;
      w_Sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n");
      if (m_Parameters.videoStartBitrate > 0) {
        w_Sdp.append("b=AS:").append(m_Parameters.videoStartBitrate).append("\r\n");
      }
      w_Sdp.append("a=mid:video\r\n")
          .append("a=rtpmap:100 ").append(w_VideoCodec).append("/90000\r\n");
    }
    return w_Sdp.toString();
  }

  private void reportError(String p_Description) {
    Log.e(TAG, "Peer connection error: " + p_Description);
    // Only the first error reaches m_Events; later ones are only logged. The flag also stops any
    // further negotiation.
    if (!m_IsError) {
      m_IsError = true;
      m_Events.onPeerConnectionError(p_Description);
    }
  }
}
