// Replacement for Android's org.webrtc.SdpObserver: the callback that PeerConnection's replacement
// calls from webrtc-java's description observers.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
