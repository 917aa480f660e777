package com.quadero.cronyauto.webrtc;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Process-wide single WebRTC data-channel peer driven through static methods. The caller carries
 * signals between sides with pollLocalSignal and applyRemoteSignal.
 */
public final class CronyWebRtcPeer {
  private static final String TAG = "CronyWebRTC";
  private static final Object LOCK = new Object();
  /**
   * Swapped only under LOCK; static readers copy it to a local once so one call sees a single
   * peer.
   */
  private static CronyWebRtcPeer instance;
  private static PeerConnectionFactory sharedFactory;
  private static boolean factoryInitialized;
  private static int startCount;
  private static int stopCount;

  /**
   * The initiator creates the channel, the session id and the offer; the other side adopts the
   * session id from that offer.
   */
  private final boolean initiator;
  private final ConcurrentLinkedQueue<String> localSignals = new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();
  /**
   * Remote candidates that arrive before the remote description is set wait here until it
   * succeeds.
   */
  private final ConcurrentLinkedQueue<IceCandidate> pendingCandidates = new ConcurrentLinkedQueue<>();
  private PeerConnection peer;
  private DataChannel channel;
  /**
   * Holds "new", "stopped", "signal-error", "sdp-error", a lowercase ICE state, "connected" or a
   * lowercase channel state.
   */
  private volatile String state = "new";
  private volatile String sessionId;
  private volatile boolean remoteDescriptionSet;
  private volatile boolean disposed;

  private CronyWebRtcPeer(boolean initiator) {
    this.initiator = initiator;
    this.sessionId = initiator ? UUID.randomUUID().toString() : null;
  }

  /**
   * Parsing first makes malformed server JSON fail before the factory is touched.
   */
  private void initialize(Context context, String iceServersJson) throws Exception {
    List<PeerConnection.IceServer> servers = parseIceServers(iceServersJson);
    synchronized (LOCK) {
      // Runs once per process; the flag survives shutdown, so a later start only rebuilds the
      // factory.
      if (!factoryInitialized) {
        PeerConnectionFactory.initialize(PeerConnectionFactory
            .InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        factoryInitialized = true;
      }
    }
    // Not locked here, but initialize is reached only from start, which holds LOCK.
    if (sharedFactory == null) {
      sharedFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }
    PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    configuration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
    configuration.iceCandidatePoolSize = 0;
    // Keeps gathering after network changes, so new local candidates can appear at any time.
    configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    Log.i(TAG, "ICE transport=ALL");
    peer = sharedFactory.createPeerConnection(configuration, new PeerObserver());
    // Throwing lets start dispose the partial peer and return false.
    if (peer == null) throw new IllegalStateException("PeerConnection creation failed");
    if (initiator) {
      DataChannel.Init initialization = new DataChannel.Init();
      // The channel must exist before createOffer, or the offer carries no section to negotiate.
      attachChannel(peer.createDataChannel("telemetry", initialization));
      peer.createOffer(new CreateSdpObserver(), dataChannelConstraints());
    }
  }

  public static boolean start(Context context, boolean initiator, String iceServersJson) {
    synchronized (LOCK) {
      // At most one peer exists; a failed start also leaves none.
      stop();
      CronyWebRtcPeer created = new CronyWebRtcPeer(initiator);
      // Counts attempts, failures included, while stopCount counts only live peers stopped.
      startCount++;
      try {
        created.initialize(context, iceServersJson);
        instance = created;
        Log.i(TAG, "Peer started, role=" + (initiator ? "launcher" : "client"));
        return true;
      } catch (Throwable exc) {
        Log.e(TAG, "Peer start failed", exc);
        try {
          created.dispose();
        } catch (Throwable cleanupExc) {
          Log.e(TAG, "Failed peer cleanup", cleanupExc);
        }
        instance = null;
        return false;
      }
    }
  }

  public static void stop() {
    synchronized (LOCK) {
      CronyWebRtcPeer previous = instance;
      if (previous == null) return;
      instance = null;
      stopCount++;
      previous.dispose();
    }
  }

  /**
   * The next start builds a new factory without re-running PeerConnectionFactory.initialize.
   */
  public static void shutdown() {
    synchronized (LOCK) {
      try {
        stop();
      } finally {
        // In finally so the factory is released even if stopping the peer throws.
        PeerConnectionFactory factory = sharedFactory;
        if (factory != null) {
          sharedFactory = null;
          factory.dispose();
        }
      }
    }
  }

  /**
   * Reads counters without LOCK, so values can be slightly stale.
   */
  public static String getDiagnostics() {
    StringBuilder builder = new StringBuilder();
    builder.append("pid=").append(android.os.Process.myPid());
    builder.append(" state=").append(getState());
    builder.append(" starts=").append(startCount);
    builder.append(" stops=").append(stopCount);
    builder.append(" factory=").append(sharedFactory != null);
    builder.append(" nativeHeap=").append(Debug.getNativeHeapAllocatedSize());
    Runtime runtime = Runtime.getRuntime();
    builder.append(" javaUsed=").append(runtime.totalMemory() - runtime.freeMemory());
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("VmPeak:") || line.startsWith("VmSize:")
            || line.startsWith("VmRSS:") || line.startsWith("Threads:")) {
          // Collapses whitespace, e.g. "VmRSS:\t  81234 kB" becomes "VmRSS: 81234 kB".
          builder.append(' ').append(line.trim().replaceAll("\\s+", " "));
        }
      }
    } catch (Exception e) {
      builder.append(" statusUnavailable=").append(e.getClass().getSimpleName());
    }
    File descriptors = new File("/proc/self/fd");
    String[] items = descriptors.list();
    // -1 means the directory could not be listed.
    builder.append(" fd=").append(items == null ? -1 : items.length);
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
      int count = 0;
      while (reader.readLine() != null) count++;
      builder.append(" maps=").append(count);
    } catch (Exception e) {
      builder.append(" mapsUnavailable=").append(e.getClass().getSimpleName());
    }
    return builder.toString();
  }

  /**
   * Null when no peer runs or the queue is empty; callers poll until null.
   */
  public static String pollLocalSignal() {
    CronyWebRtcPeer current = instance;
    return current == null ? null : current.localSignals.poll();
  }

  public static String pollMessage() {
    CronyWebRtcPeer current = instance;
    return current == null ? null : current.messages.poll();
  }

  public static String getState() {
    CronyWebRtcPeer current = instance;
    return current == null ? "stopped" : current.state;
  }

  /**
   * True also for signals ignored as belonging to another session.
   */
  public static boolean applyRemoteSignal(String json) {
    CronyWebRtcPeer current = instance;
    return current != null && current.applySignal(json);
  }

  public static boolean send(String text) {
    // Held so that stop can't dispose the channel between the checks and the send.
    synchronized (LOCK) {
      CronyWebRtcPeer current = instance;
      // Returns false instead of queueing when the channel is not open.
      if (current == null || current.channel == null
          || current.channel.state() != DataChannel.State.OPEN) return false;
      byte[] payload = text.getBytes(StandardCharsets.UTF_8);
      // Sent as text (binary false), UTF-8 encoded.
      return current.channel.send(new DataChannel.Buffer(ByteBuffer.wrap(payload), false));
    }
  }

  private static MediaConstraints dataChannelConstraints() {
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    return constraints;
  }

  private static List<PeerConnection.IceServer> parseIceServers(String json) throws Exception {
    List<PeerConnection.IceServer> servers = new ArrayList<>();
    // Null, blank, or an array with no usable url all fall back to one public STUN server.
    if (json == null || json.trim().isEmpty()) {
      servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
      return servers;
    }
    JSONArray array = new JSONArray(json);
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      String url = item.optString("url", "").trim();
      // Entries without url are skipped; missing username or credential become empty strings.
      if (url.isEmpty()) continue;
      PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(url);
      builder.setUsername(item.optString("username", ""));
      builder.setPassword(item.optString("credential", ""));
      servers.add(builder.createIceServer());
    }
    if (servers.isEmpty()) {
      servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
    }
    return servers;
  }

  private boolean applySignal(String json) {
    try {
      JSONObject object = new JSONObject(json);
      String type = object.optString("type", "");
      String incomingSession = object.optString("sessionId", "");
      // An offer with a non-empty sessionId replaces any id the client already had.
      if ("offer".equals(type) && !initiator && !incomingSession.isEmpty()) {
        sessionId = incomingSession;
      } else if (sessionId != null && !sessionId.equals(incomingSession)) {
        return true;
      }
      if ("candidate".equals(type)) {
        // Defaults of "0" and 0 match the single data-channel section; the candidate string is
        // required.
        IceCandidate candidate = new IceCandidate(
            object.optString("sdpMid", "0"),
            object.optInt("sdpMLineIndex", 0),
            object.getString("candidate"));
        if (remoteDescriptionSet) {
          Log.d(TAG, "Applying remote ICE candidate type=" + candidateType(candidate.sdp));
          return peer.addIceCandidate(candidate);
        }
        pendingCandidates.add(candidate);
        // The description may have been set, and the queue drained, since the check above.
        if (remoteDescriptionSet) flushPendingCandidates();
        Log.d(TAG, "Queued remote ICE candidate type=" + candidateType(candidate.sdp));
        return true;
      }
      if ("offer".equals(type) || "answer".equals(type)) {
        SessionDescription.Type descriptionType = SessionDescription.Type.fromCanonicalForm(type);
        SessionDescription description = new SessionDescription(
            descriptionType, object.getString("sdp"));
        // Only the request is made here; a failure shows up later as state "sdp-error".
        peer.setRemoteDescription(new SetRemoteSdpObserver(descriptionType), description);
        Log.i(TAG, "Applying remote " + type);
        return true;
      }
    } catch (Throwable exc) {
      // Malformed JSON or a missing required field lands here.
      state = "signal-error";
      Log.e(TAG, "Remote signal failed", exc);
    }
    return false;
  }

  /**
   * Returns the word after "typ", e.g. "... 54321 typ srflx raddr ..." gives "srflx".
   */
  private static String candidateType(String sdp) {
    if (sdp == null) return "unknown";
    String[] parts = sdp.split("\\s+");
    for (int i = 0; i + 1 < parts.length; i++) {
      if ("typ".equals(parts[i])) return parts[i + 1];
    }
    return "unknown";
  }

  private void flushPendingCandidates() {
    IceCandidate candidate;
    while ((candidate = pendingCandidates.poll()) != null) {
      // Results of addIceCandidate are not checked here.
      peer.addIceCandidate(candidate);
    }
  }

  private void attachChannel(DataChannel created) {
    if (created == null) return;
    // A channel that arrives after dispose, e.g. via onDataChannel, is released at once.
    if (disposed) {
      created.dispose();
      return;
    }
    DataChannel previous = channel;
    // Unregistering the replaced channel leaves only the current one reporting to DataObserver.
    if (previous != null && previous != created) {
      previous.unregisterObserver();
      previous.dispose();
    }
    channel = created;
    created.registerObserver(new DataObserver());
  }

  /**
   * Called only after setLocalDescription succeeds, so no unapplied description is ever handed
   * out.
   */
  private void queueSdp(SessionDescription description) {
    if (disposed) return;
    try {
      JSONObject object = new JSONObject();
      object.put("type", description.type.canonicalForm());
      // Empty for a client that has not yet received an offer.
      object.put("sessionId", sessionId == null ? "" : sessionId);
      object.put("sdp", description.description);
      localSignals.add(object.toString());
      Log.i(TAG, "Local " + description.type.canonicalForm() + " ready");
    } catch (Throwable exc) {
      state = "signal-error";
    }
  }

  /**
   * Repeat calls do nothing. Nested finally blocks close the channel before the peer and clear the
   * queues even if teardown throws.
   */
  private void dispose() {
    if (disposed) return;
    // Set first so callbacks arriving during teardown are ignored.
    disposed = true;
    state = "stopped";
    try {
      DataChannel currentChannel = channel;
      if (currentChannel != null) {
        channel = null;
        try {
          currentChannel.unregisterObserver();
          currentChannel.close();
        } finally {
          currentChannel.dispose();
        }
      }
    } finally {
      try {
        PeerConnection currentPeer = peer;
        if (currentPeer != null) {
          peer = null;
          try {
            currentPeer.close();
          } finally {
            currentPeer.dispose();
          }
        }
      } finally {
        localSignals.clear();
        messages.clear();
        pendingCandidates.clear();
      }
    }
  }

  private final class CreateSdpObserver implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {
      if (disposed) return;
      // On success SetLocalSdpObserver queues the description for sending.
      peer.setLocalDescription(new SetLocalSdpObserver(description), description);
    }
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String error) { state = "sdp-error"; }
    @Override public void onSetFailure(String error) { state = "sdp-error"; }
  }

  private final class SetLocalSdpObserver implements SdpObserver {
    private final SessionDescription description;

    SetLocalSdpObserver(SessionDescription description) {
      this.description = description;
    }

    @Override public void onSetSuccess() {
      queueSdp(description);
    }
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onCreateFailure(String error) { state = "sdp-error"; }
    @Override public void onSetFailure(String error) { state = "sdp-error"; }
  }

  private final class SetRemoteSdpObserver implements SdpObserver {
    private final SessionDescription.Type type;

    SetRemoteSdpObserver(SessionDescription.Type type) {
      this.type = type;
    }

    @Override public void onSetSuccess() {
      if (disposed) return;
      // Must be set before the flush; otherwise a candidate arriving in between would be queued
      // after draining and never added.
      remoteDescriptionSet = true;
      flushPendingCandidates();
      if (type == SessionDescription.Type.OFFER) {
        // Only an offer needs an answer; applying an answer completes negotiation.
        peer.createAnswer(new CreateSdpObserver(), dataChannelConstraints());
      }
    }
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onCreateFailure(String error) { state = "sdp-error"; }
    @Override public void onSetFailure(String error) { state = "sdp-error"; }
  }

  private final class PeerObserver implements PeerConnection.Observer {
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
      if (disposed) return;
      // Overwrites the lifecycle state, e.g. CONNECTED becomes "connected".
      CronyWebRtcPeer.this.state = state.toString().toLowerCase();
      Log.i(TAG, "ICE state=" + state);
    }
    @Override public void onIceCandidate(IceCandidate candidate) {
      if (disposed) return;
      try {
        JSONObject object = new JSONObject();
        object.put("type", "candidate");
        object.put("sessionId", sessionId == null ? "" : sessionId);
        object.put("sdpMid", candidate.sdpMid);
        object.put("sdpMLineIndex", candidate.sdpMLineIndex);
        object.put("candidate", candidate.sdp);
        localSignals.add(object.toString());
        Log.d(TAG, "Local ICE candidate ready type=" + candidateType(candidate.sdp));
      } catch (Throwable exc) {
        state = "signal-error";
      }
    }
    @Override public void onDataChannel(DataChannel remote) {
      attachChannel(remote);
    }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onRenegotiationNeeded() {}
    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
  }

  private final class DataObserver implements DataChannel.Observer {
    @Override public void onStateChange() {
      if (disposed || channel == null) return;
      // OPEN is reported as "connected"; other states appear lowercase, e.g. "closing".
      state = channel.state() == DataChannel.State.OPEN
          ? "connected" : channel.state().toString().toLowerCase();
      Log.i(TAG, "Data channel state=" + channel.state());
    }
    @Override public void onBufferedAmountChange(long previousAmount) {}
    @Override public void onMessage(DataChannel.Buffer buffer) {
      if (disposed) return;
      // Slicing leaves the shared buffer's position unchanged. Every message is decoded as UTF-8
      // regardless of its binary flag.
      ByteBuffer data = buffer.data.slice();
      byte[] bytes = new byte[data.remaining()];
      data.get(bytes);
      messages.add(new String(bytes, StandardCharsets.UTF_8));
      Log.d(TAG, "Telemetry received, bytes=" + bytes.length);
    }
  }
}
