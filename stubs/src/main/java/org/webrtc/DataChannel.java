// Replacement for Android's org.webrtc.DataChannel: hands on to webrtc-java's RTCDataChannel
// (dev.onvoid.webrtc); like Android's, it refuses every call once disposed.
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

public class DataChannel {
  /** Android's defaults, which are also RTCDataChannelInit's: ordered, reliable, in-band. */
  public static class Init {
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final RTCDataChannel channel;
  private boolean disposed;

  private DataChannel(RTCDataChannel channel) {
    this.channel = channel;
  }

  static DataChannel wrap(RTCDataChannel channel) {
    return channel == null ? null : new DataChannel(channel);
  }

  public void registerObserver(Observer observer) {
    checkNotDisposed();
    channel.registerObserver(new RTCDataChannelObserver() {
      @Override public void onBufferedAmountChange(long previousAmount) {
        observer.onBufferedAmountChange(previousAmount);
      }
      @Override public void onStateChange() {
        observer.onStateChange();
      }
      @Override public void onMessage(RTCDataChannelBuffer buffer) {
        observer.onMessage(new Buffer(buffer.data, buffer.binary));
      }
    });
  }

  public void unregisterObserver() {
    checkNotDisposed();
    channel.unregisterObserver();
  }

  public State state() {
    checkNotDisposed();
    return State.valueOf(channel.getState().name());
  }

  /** Sends the buffer's remaining bytes; false when webrtc-java refuses them (e.g. not open). */
  public boolean send(Buffer buffer) {
    checkNotDisposed();
    // Copies from a duplicate, so the caller's buffer keeps its position; Android's send reads the
    // buffer itself and leaves it consumed.
    ByteBuffer remaining = buffer.data.duplicate();
    byte[] bytes = new byte[remaining.remaining()];
    remaining.get(bytes);
    try {
      channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void close() {
    checkNotDisposed();
    channel.close();
  }

  public void dispose() {
    checkNotDisposed();
    disposed = true;
    channel.dispose();
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("DataChannel is disposed");
  }
}
