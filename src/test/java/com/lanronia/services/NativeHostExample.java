package com.lanronia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import com.quadero.gpscall.GnssStatusCallback;
import com.quadero.gpscall.GnssStatusCallbackDelegate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The README's example: plays the native launcher for the GNSS job. Its handler stands in for the
 * two native methods and prints what reaches the native side while Robolectric's LocationManager
 * reports GNSS start, a first fix and stop to a real GnssStatusCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHostExample {
  /** The native side: prints and records each dispatch and cleanup. */
  static class NativeSide extends CronyLocationServiceProxyInterface {
    final List<String> seen = new ArrayList<>();

    @Override
    public Object dispatchToNative(String name, String signature, Object[] parameter, long pointer) {
      print("dispatchToNative " + name + " " + signature + " args=" + Arrays.toString(parameter)
          + " pointer=0x" + Long.toHexString(pointer));
      return null;
    }

    @Override
    public void cleanNative(long pointer) {
      print("cleanNative pointer=0x" + Long.toHexString(pointer));
    }

    void print(String line) {
      System.out.println(line);
      seen.add(line);
    }
  }

  @Test
  public void gnssEventsReachTheNativeSide() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    NativeSide nativeSide = new NativeSide();
    GnssStatusCallbackDelegate delegate = (GnssStatusCallbackDelegate)
        nativeSide.CreateProxyClass(GnssStatusCallbackDelegate.class, 0x7f00c0deL);
    GnssStatusCallback callback = new GnssStatusCallback(app, delegate);

    ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
    location.simulateGnssStatusStarted();
    location.simulateGnssStatusFirstFix(850);
    location.simulateGnssStatusStopped();
    shadowOf(Looper.getMainLooper()).idle();
    callback.close();
    location.simulateGnssStatusStarted();
    shadowOf(Looper.getMainLooper()).idle();
    nativeSide.print("closed: no event after close()");

    assertEquals(7, nativeSide.seen.size());
    assertEquals("dispatchToNative onFirstFix (I)V args=[850] pointer=0x7f00c0de",
        nativeSide.seen.get(2));
  }
}
