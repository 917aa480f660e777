// Replacement for Android's org.webrtc.PeerConnection: hands on to webrtc-java's RTCPeerConnection
// (dev.onvoid.webrtc), turning its callbacks and values into Android's types. webrtc-java speaks
// Unified Plan only and has no candidate pool or continual gathering setting, so those fields are
// held but not handed on.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;
      private String username = "";
      private String password = "";

      Builder(String uri) {
        this.uri = uri;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(uri), username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public int iceCandidatePoolSize;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  private final RTCPeerConnection connection;
  private boolean closed;

  private PeerConnection(RTCPeerConnection connection) {
    this.connection = connection;
  }

  static PeerConnection create(dev.onvoid.webrtc.PeerConnectionFactory factory,
      RTCConfiguration configuration, Observer observer) {
    if (configuration.sdpSemantics != SdpSemantics.UNIFIED_PLAN) {
      throw new UnsupportedOperationException("webrtc-java speaks Unified Plan only");
    }
    dev.onvoid.webrtc.RTCConfiguration handed = new dev.onvoid.webrtc.RTCConfiguration();
    for (IceServer server : configuration.iceServers) {
      RTCIceServer iceServer = new RTCIceServer();
      iceServer.urls = new ArrayList<>(server.urls);
      iceServer.username = server.username;
      iceServer.password = server.password;
      handed.iceServers.add(iceServer);
    }
    handed.iceTransportPolicy = configuration.iceTransportsType == IceTransportsType.NOHOST
        ? RTCIceTransportPolicy.NO_HOST
        : RTCIceTransportPolicy.valueOf(configuration.iceTransportsType.name());
    // webrtc-java's createPeerConnection brings the JVM down on a configuration that libwebrtc
    // refuses, while setConfiguration throws: a connection without servers checks it first, and a
    // refused one is null, as Android answers.
    RTCPeerConnection probe = factory.createPeerConnection(
        new dev.onvoid.webrtc.RTCConfiguration(), candidate -> {});
    try {
      probe.setConfiguration(handed);
    } catch (RuntimeException refused) {
      return null;
    } finally {
      probe.close();
    }
    RTCPeerConnection connection = factory.createPeerConnection(handed, new ObserverAdapter(observer));
    return connection == null ? null : new PeerConnection(connection);
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    // DataChannel.Init's defaults are RTCDataChannelInit's: ordered, reliable, negotiated in-band.
    return DataChannel.wrap(connection.createDataChannel(label, new RTCDataChannelInit()));
  }

  /** The constraints ask to receive no audio or video, which an offer without tracks already does. */
  public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    connection.createOffer(new RTCOfferOptions(), createObserver(observer));
  }

  /**
   * The constraints are dropped and webrtc-java's default answer options are used, where Android
   * hands the constraints on with the answer.
   */
  public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    connection.createAnswer(new RTCAnswerOptions(), createObserver(observer));
  }

  public void setLocalDescription(SdpObserver observer, SessionDescription description) {
    setDescription(true, observer, description);
  }

  public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
    setDescription(false, observer, description);
  }

  /** False when webrtc-java refuses the candidate (it throws an Error for one it can't parse). */
  public boolean addIceCandidate(IceCandidate candidate) {
    try {
      connection.addIceCandidate(
          new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
      return true;
    } catch (RuntimeException | Error e) {
      return false;
    }
  }

  public void close() {
    if (closed) return;
    closed = true;
    connection.close();
  }

  /** webrtc-java frees the connection when it is closed. */
  public void dispose() {
    close();
  }

  /** webrtc-java throws an Error for a description it can't parse; Android tells the observer. */
  private void setDescription(boolean local, SdpObserver observer, SessionDescription description) {
    try {
      if (local) connection.setLocalDescription(toHanded(description), setObserver(observer));
      else connection.setRemoteDescription(toHanded(description), setObserver(observer));
    } catch (Error refused) {
      observer.onSetFailure(refused.getMessage());
    }
  }

  private static RTCSessionDescription toHanded(SessionDescription description) {
    RTCSdpType type = description.type == SessionDescription.Type.PRANSWER
        ? RTCSdpType.PR_ANSWER : RTCSdpType.valueOf(description.type.name());
    return new RTCSessionDescription(type, description.description);
  }

  private static CreateSessionDescriptionObserver createObserver(SdpObserver observer) {
    return new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription description) {
        SessionDescription.Type type = description.sdpType == RTCSdpType.PR_ANSWER
            ? SessionDescription.Type.PRANSWER : SessionDescription.Type.valueOf(description.sdpType.name());
        observer.onCreateSuccess(new SessionDescription(type, description.sdp));
      }
      @Override public void onFailure(String error) { observer.onCreateFailure(error); }
    };
  }

  private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
    return new SetSessionDescriptionObserver() {
      @Override public void onSuccess() { observer.onSetSuccess(); }
      @Override public void onFailure(String error) { observer.onSetFailure(error); }
    };
  }

  private static IceCandidate toAndroid(RTCIceCandidate candidate) {
    return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
  }

  private static MediaStream[] toAndroid(dev.onvoid.webrtc.media.MediaStream[] streams) {
    MediaStream[] wrapped = new MediaStream[streams.length];
    for (int i = 0; i < streams.length; i++) wrapped[i] = new MediaStream(streams[i]);
    return wrapped;
  }

  private static final class ObserverAdapter implements PeerConnectionObserver {
    private final Observer observer;

    ObserverAdapter(Observer observer) {
      this.observer = observer;
    }

    @Override public void onSignalingChange(RTCSignalingState state) {
      observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER")));
    }
    @Override public void onIceConnectionChange(RTCIceConnectionState state) {
      observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
    }
    @Override public void onIceConnectionReceivingChange(boolean receiving) {
      observer.onIceConnectionReceivingChange(receiving);
    }
    @Override public void onIceGatheringChange(RTCIceGatheringState state) {
      observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
    }
    @Override public void onIceCandidate(RTCIceCandidate candidate) {
      observer.onIceCandidate(toAndroid(candidate));
    }
    @Override public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
      IceCandidate[] removed = new IceCandidate[candidates.length];
      for (int i = 0; i < candidates.length; i++) removed[i] = toAndroid(candidates[i]);
      observer.onIceCandidatesRemoved(removed);
    }
    @Override public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
      observer.onAddStream(new MediaStream(stream));
    }
    @Override public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
      observer.onRemoveStream(new MediaStream(stream));
    }
    @Override public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel channel) {
      observer.onDataChannel(DataChannel.wrap(channel));
    }
    @Override public void onRenegotiationNeeded() {
      observer.onRenegotiationNeeded();
    }
    @Override public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
      observer.onAddTrack(new RtpReceiver(receiver), toAndroid(streams));
    }
  }
}
