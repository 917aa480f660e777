// Replacement for Android's org.webrtc.MediaConstraints: the key/value pairs a caller hands to
// PeerConnection's replacement with an offer or answer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * Android's class also has an optional list.
   */
  public final List<KeyValuePair> mandatory = new ArrayList<>();
}
