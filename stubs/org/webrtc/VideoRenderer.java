// Stand-in for the native WebRTC media engine (org.webrtc), which can't run on the JVM: no media.
// Only the renderer callback type is kept; no frames are ever delivered.
package org.webrtc;

/**
 * Callbacks has no renderFrame method here, unlike the real interface.
 */
public class VideoRenderer {
  // A sink for video frames.
  public interface Callbacks {
  }
}
