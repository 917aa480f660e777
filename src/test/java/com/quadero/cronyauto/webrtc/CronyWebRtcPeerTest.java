package com.quadero.cronyauto.webrtc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import dev.onvoid.webrtc.*;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native host's calls; the car's end is a webrtc-java peer made here. */
@RunWith(RobolectricTestRunner.class)
public class CronyWebRtcPeerTest {
  private static final String ICE = "[{\"url\":\"stun:127.0.0.2:3478\"}]";
  private final Context app = RuntimeEnvironment.getApplication();
  private final HeadlessAudioDeviceModule audio = new HeadlessAudioDeviceModule();
  private final PeerConnectionFactory factory = new PeerConnectionFactory(audio);
  private final BlockingQueue<String> fromCar = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
  private volatile RTCDataChannel channel;
  private volatile boolean gathered;
  private String session = "", answer;
  private boolean connected;
  private final RTCPeerConnection car = factory.createPeerConnection(new RTCConfiguration(),
      new PeerConnectionObserver() {
        @Override public void onIceCandidate(RTCIceCandidate c) {
          fromCar.add(signal("candidate", "candidate", c.sdp));
        }
        @Override public void onIceGatheringChange(RTCIceGatheringState state) {
          gathered = state == RTCIceGatheringState.COMPLETE;
        }
        @Override public void onDataChannel(RTCDataChannel remote) {
          listen(remote);
        }
      });

  @After public void tearDown() {
    CronyWebRtcPeer.shutdown();
    car.close();
    factory.dispose();
    audio.dispose();
  }

  @Test public void launcherCarriesTelemetryToCarAndBack() throws Exception {
    String before = CronyWebRtcPeer.getDiagnostics();
    assertTrue(CronyWebRtcPeer.start(app, true, ICE));
    pump(true, () -> connectedOnce() && channel != null && channel.getState() == RTCDataChannelState.OPEN);
    assertTrue(CronyWebRtcPeer.send("speed=42 км/ч"));
    assertEquals("speed=42 км/ч", received.poll(5, TimeUnit.SECONDS));
    channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap("ack".getBytes(UTF_8)), false));
    String[] message = new String[1];
    pump(true, () -> (message[0] = CronyWebRtcPeer.pollMessage()) != null);
    assertEquals("ack", message[0]);
    CronyWebRtcPeer.stop();
    assertEquals("stopped", CronyWebRtcPeer.getState());
    CronyWebRtcPeer.shutdown();
    String after = CronyWebRtcPeer.getDiagnostics();
    assertEquals(count(before, "starts") + 1, count(after, "starts"));
    assertEquals(count(before, "stops") + 1, count(after, "stops"));
    assertTrue(after, after.contains(" factory=false"));
  }

  /** Car candidates go before the offer, no candidate passes after: only the waiting ones connect. */
  @Test public void clientAdoptsOfferSessionAndAppliesWaitingCandidates() throws Exception {
    assertTrue(CronyWebRtcPeer.start(app, false, ICE));
    listen(car.createDataChannel("telemetry", new RTCDataChannelInit()));
    session = "s1";
    String[] offer = new String[1];
    car.createOffer(new RTCOfferOptions(), describe(o -> offer[0] = o));
    pump(false, () -> gathered && offer[0] != null);
    assertFalse(fromCar.isEmpty());
    for (String candidate : fromCar) assertTrue(CronyWebRtcPeer.applyRemoteSignal(candidate));
    fromCar.clear();
    assertTrue(CronyWebRtcPeer.applyRemoteSignal(offer[0]));
    assertTrue(CronyWebRtcPeer.applyRemoteSignal("{\"type\":\"candidate\",\"sessionId\":\"other\"}"));
    assertNotEquals("signal-error", CronyWebRtcPeer.getState());
    pump(false, () -> connectedOnce() && channel.getState() == RTCDataChannelState.OPEN);
    assertEquals("s1", new JSONObject(answer).getString("sessionId"));
    pump(false, () -> CronyWebRtcPeer.send("from client"));
    assertEquals("from client", received.poll(5, TimeUnit.SECONDS));
  }

  @Test public void badSignalsNotOpenRestartAndBadServers() throws Exception {
    assertTrue(CronyWebRtcPeer.start(app, true, ICE));
    assertFalse(CronyWebRtcPeer.send("not open"));
    String first = session = nextSession();
    assertTrue(CronyWebRtcPeer.applyRemoteSignal(signal("answer", "sdp", "v=0\r\nxx\r\n")));
    assertEquals("sdp-error", CronyWebRtcPeer.getState());
    assertFalse(CronyWebRtcPeer.applyRemoteSignal("{not json"));
    assertEquals("signal-error", CronyWebRtcPeer.getState());
    assertTrue(CronyWebRtcPeer.start(app, true, ICE));
    assertEquals("new", CronyWebRtcPeer.getState());
    assertNotEquals(first, nextSession());
    assertFalse(CronyWebRtcPeer.start(app, true, "[{\"url\":"));
    assertEquals("stopped", CronyWebRtcPeer.getState());
    assertNull(CronyWebRtcPeer.pollLocalSignal());
    assertFalse(CronyWebRtcPeer.applyRemoteSignal("{\"type\":\"offer\"}"));
    assertFalse(CronyWebRtcPeer.start(app, true, "[{\"url\":\"stun-ish:127.0.0.2\"}]"));

    // An unreadable candidate is refused, also one that waited for the offer, and the state stays.
    assertTrue(CronyWebRtcPeer.start(app, false, ICE));
    session = "";
    String garbage = signal("candidate", "candidate", "candidate:garbage");
    assertTrue(CronyWebRtcPeer.applyRemoteSignal(garbage));
    listen(car.createDataChannel("telemetry", new RTCDataChannelInit()));
    String[] offer = new String[1];
    car.createOffer(new RTCOfferOptions(), describe(o -> offer[0] = o));
    pump(false, () -> offer[0] != null);
    assertTrue(CronyWebRtcPeer.applyRemoteSignal(offer[0]));
    pump(false, () -> answer != null);
    String state = CronyWebRtcPeer.getState();
    assertFalse(CronyWebRtcPeer.applyRemoteSignal(garbage));
    assertEquals(state, CronyWebRtcPeer.getState());
  }

  private String nextSession() throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    String signal;
    while ((signal = CronyWebRtcPeer.pollLocalSignal()) == null) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
    return new JSONObject(signal).getString("sessionId");
  }

  private static int count(String diagnostics, String key) {
    return Integer.parseInt(diagnostics.replaceAll(".* " + key + "=(\\d+).*", "$1"));
  }

  private void listen(RTCDataChannel remote) {
    channel = remote;
    remote.registerObserver(new RTCDataChannelObserver() {
      @Override public void onBufferedAmountChange(long previous) {}
      @Override public void onStateChange() {}
      @Override public void onMessage(RTCDataChannelBuffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        received.add((buffer.binary ? "binary:" : "") + new String(bytes, UTF_8));
      }
    });
  }

  private String signal(String type, String key, String value) {
    try {
      return new JSONObject().put("type", type).put("sessionId", session).put(key, value)
          .put("sdpMid", "0").put("sdpMLineIndex", 0).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private CreateSessionDescriptionObserver describe(java.util.function.Consumer<String> out) {
    return new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription description) {
        car.setLocalDescription(description, new SetSessionDescriptionObserver() {
          @Override public void onSuccess() {
            out.accept(signal(description.sdpType.name().toLowerCase(), "sdp", description.sdp));
          }
          @Override public void onFailure(String error) { fail(error); }
        });
      }
      @Override public void onFailure(String error) { fail(error); }
    };
  }

  /** ICE "completed" may overwrite "connected" before the channel opens: seeing it once counts. */
  private boolean connectedOnce() {
    return connected |= "connected".equals(CronyWebRtcPeer.getState());
  }

  /** Carries signals both ways (candidates only when trickle) until done, as the native host does. */
  private void pump(boolean trickle, BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    List<JSONObject> waiting = new ArrayList<>();
    while (!done.getAsBoolean()) {
      assertTrue("timed out in state " + CronyWebRtcPeer.getState(), System.currentTimeMillis() < end);
      for (String s; (s = CronyWebRtcPeer.pollLocalSignal()) != null; ) waiting.add(new JSONObject(s));
      for (Iterator<JSONObject> it = waiting.iterator(); it.hasNext(); ) {
        JSONObject o = it.next();
        String type = o.getString("type");
        if (type.equals("candidate")) {
          if (!trickle) { it.remove(); continue; }
          if (car.getRemoteDescription() == null) continue;
          car.addIceCandidate(new RTCIceCandidate(o.getString("sdpMid"), o.getInt("sdpMLineIndex"), o.getString("candidate")));
        } else {
          session = o.getString("sessionId");
          if (type.equals("answer")) answer = o.toString();
          car.setRemoteDescription(new RTCSessionDescription(RTCSdpType.valueOf(type.toUpperCase()), o.getString("sdp")),
              new SetSessionDescriptionObserver() {
                @Override public void onSuccess() {
                  if (type.equals("offer")) car.createAnswer(new RTCAnswerOptions(), describe(fromCar::add));
                }
                @Override public void onFailure(String error) { fail(error); }
              });
        }
        it.remove();
      }
      if (trickle) for (String s; (s = fromCar.poll()) != null; ) assertTrue(CronyWebRtcPeer.applyRemoteSignal(s));
      Thread.sleep(5);
    }
  }
}
