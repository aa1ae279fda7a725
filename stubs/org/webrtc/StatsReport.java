// Stand-in for the native WebRTC media engine (org.webrtc), which can't run on the JVM: no media.
// One statistics report of a peer connection.
package org.webrtc;

public class StatsReport {
  public final String id;
  public final String type;
  public final double timestamp;

  /**
   * Lacks the real report's values array of name-value pairs.
   */
  public StatsReport(String id, String type, double timestamp) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
  }
}
