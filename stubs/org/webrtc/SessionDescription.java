// Stand-in for the native WebRTC media engine (org.webrtc), which can't run on the JVM: no media.
// A session description (offer or answer) as the signalling channel carries it.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    OFFER, PRANSWER, ANSWER;

    // "offer", "pranswer" or "answer", as in the signalling messages.
    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(Type.class, canonical.toUpperCase(Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
