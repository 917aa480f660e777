// Replacement for Android's org.webrtc.PeerConnectionFactory (whose native library runs only on
// Android): hands on to webrtc-java's factory (dev.onvoid.webrtc), made with its headless audio
// device module, as this JVM has no audio device.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  private final HeadlessAudioDeviceModule audioModule;
  private final dev.onvoid.webrtc.PeerConnectionFactory factory;
  private boolean disposed;

  private PeerConnectionFactory() {
    audioModule = new HeadlessAudioDeviceModule();
    factory = new dev.onvoid.webrtc.PeerConnectionFactory(audioModule);
  }

  /** webrtc-java loads its native library by itself; what is kept is that this was called. */
  public static void initialize(InitializationOptions options) {
    if (options == null || options.applicationContext == null) {
      throw new IllegalArgumentException("InitializationOptions need an application context");
    }
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    checkNotDisposed();
    return PeerConnection.create(factory, configuration, observer);
  }

  public void dispose() {
    checkNotDisposed();
    disposed = true;
    factory.dispose();
    audioModule.dispose();
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory is disposed");
  }

  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static class Builder {
    Builder() {}

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called first");
      }
      return new PeerConnectionFactory();
    }
  }
}
