/*
 * Saves and later puts back the device's audio settings around one call. m_Initialized makes init
 * and close run only once each: close before init does nothing, and a second init keeps the first
 * saved values. Every change made by init or setSpeakerphoneOn is logged and reported through the
 * optional p_OnStateChange callback, which may be null.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Audio routing for a call: init puts the device in communication mode and close restores the
 * mode, speakerphone and microphone state found at init.
 */
public class AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager";

  private final AudioManager m_AudioManager;
  private final Runnable m_OnStateChange;
  private boolean m_Initialized = false;
  /**
   * Holds MODE_INVALID until init runs. close never applies that value because it returns early
   * before init.
   */
  private int m_SavedAudioMode = AudioManager.MODE_INVALID;
  private boolean m_SavedIsSpeakerPhoneOn = false;
  private boolean m_SavedIsMicrophoneMute = false;

  public static AppRTCAudioManager create(Context p_Context, Runnable p_OnStateChange) {
    return new AppRTCAudioManager(p_Context, p_OnStateChange);
  }

  private AppRTCAudioManager(Context p_Context, Runnable p_OnStateChange) {
    m_AudioManager = (AudioManager) p_Context.getSystemService(Context.AUDIO_SERVICE);
    m_OnStateChange = p_OnStateChange;
  }

  public void init() {
    if (m_Initialized) {
      return;
    }
    m_SavedAudioMode = m_AudioManager.getMode();
    m_SavedIsSpeakerPhoneOn = m_AudioManager.isSpeakerphoneOn();
    m_SavedIsMicrophoneMute = m_AudioManager.isMicrophoneMute();

    // Focus is requested with no listener, so nothing here reacts when another app takes focus
    // during the call.
    m_AudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // Every call starts unmuted, whatever mute state was saved.
    m_AudioManager.setMicrophoneMute(false);
    m_Initialized = true;
    onStateChange();
  }

  public void close() {
    if (!m_Initialized) {
      return;
    }
    m_AudioManager.setSpeakerphoneOn(m_SavedIsSpeakerPhoneOn);
    m_AudioManager.setMicrophoneMute(m_SavedIsMicrophoneMute);
    m_AudioManager.setMode(m_SavedAudioMode);
    m_AudioManager.abandonAudioFocus(null);
    m_Initialized = false;
  }

  /**
   * Unlike setSpeakerphoneOn, a mute change does not call onStateChange. Both skip the system call
   * when the state already matches.
   */
  public void setMicrophoneMute(boolean p_On) {
    if (m_AudioManager.isMicrophoneMute() != p_On) {
      m_AudioManager.setMicrophoneMute(p_On);
    }
  }

  public void setSpeakerphoneOn(boolean p_On) {
    if (m_AudioManager.isSpeakerphoneOn() != p_On) {
      m_AudioManager.setSpeakerphoneOn(p_On);
      onStateChange();
    }
  }

  private void onStateChange() {
    Log.d(TAG, "mode " + m_AudioManager.getMode() + ", speaker " + m_AudioManager.isSpeakerphoneOn()
        + ", mic mute " + m_AudioManager.isMicrophoneMute());
    if (m_OnStateChange != null) {
      m_OnStateChange.run();
    }
  }
}
