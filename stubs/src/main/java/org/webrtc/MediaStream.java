// Replacement for Android's org.webrtc.MediaStream: wraps webrtc-java's MediaStream where
// PeerConnection's replacement reports one to an observer.
package org.webrtc;

public class MediaStream {
  final dev.onvoid.webrtc.media.MediaStream stream;

  MediaStream(dev.onvoid.webrtc.media.MediaStream stream) {
    this.stream = stream;
  }
}
