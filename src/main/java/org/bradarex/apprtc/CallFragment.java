/*
 * Only the nested OnCallEvents interface is usable. The private constructor and the final modifier
 * mean no CallFragment object can be made or subclassed.
 */
package org.bradarex.apprtc;

import org.webrtc.VideoRendererGui;

/**
 * Call controls. VideoChatActivity shows its own menu bar (MenuBarFragment) and never creates
 * this fragment; only the control events it implements are kept here.
 */
public final class CallFragment {

  /** Call control events. */
  public interface OnCallEvents {
    void onCallHangUp();

    void onCameraSwitch();

    void onVideoScalingSwitch(VideoRendererGui.ScalingType scalingType);
  }

  private CallFragment() {
  }
}
