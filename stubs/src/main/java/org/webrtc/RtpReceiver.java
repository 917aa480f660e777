// Replacement for Android's org.webrtc.RtpReceiver: wraps webrtc-java's RTCRtpReceiver where
// PeerConnection's replacement reports an added track to an observer.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {
  final RTCRtpReceiver receiver;

  RtpReceiver(RTCRtpReceiver receiver) {
    this.receiver = receiver;
  }
}
