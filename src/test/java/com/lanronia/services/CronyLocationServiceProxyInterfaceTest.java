package com.lanronia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.media.session.MediaController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CronyLocationServiceProxyInterfaceTest {
  interface Sample {
    boolean check(int id, String name, byte[] data);

    void ping();

    Object[] list(long key);

    void all(boolean z, byte b, char c, short s, float f, double d, GnssStatus g,
        MediaController.PlaybackInfo i, int[][] a);
  }

  /** Plays the native library: records each call, answers {@code answer} or throws {@code failure}. */
  static class Native extends CronyLocationServiceProxyInterface {
    final List<String> calls = new ArrayList<>();
    Object answer;
    RuntimeException failure;

    @Override
    public Object dispatchToNative(String name, String signature, Object[] parameter, long pointer) {
      calls.add(name + signature + Arrays.deepToString(parameter) + pointer);
      if (failure != null) throw failure;
      return answer;
    }

    @Override
    public void cleanNative(long pointer) {
      calls.add("clean" + pointer);
    }
  }

  @Test
  public void callsReachNativeWithTheirJniSignatureThenClean() throws Exception {
    Native host = new Native();
    Sample sample = (Sample) host.CreateProxyClass(Sample.class, 7);
    host.answer = true;
    assertTrue(sample.check(3, "x", new byte[] {1}));
    sample.ping();
    host.answer = new Object[] {"r"};
    assertSame(host.answer, sample.list(9));
    sample.all(true, (byte) 1, 'c', (short) 2, 1.5f, 2.5, null, null, new int[][] {{4}});
    assertEquals(List.of("check(ILjava/lang/String;[B)Z[3, x, [1]]7", "clean7", "ping()Vnull7",
        "clean7", "list(J)[Ljava/lang/Object;[9]7", "clean7",
        "all(ZBCSFDLandroid/location/GnssStatus;Landroid/media/session/MediaController$PlaybackInfo;"
            + "[[I)V[true, 1, c, 2, 1.5, 2.5, null, null, [[4]]]7", "clean7"), host.calls);

    // A second CreateProxyClass moves the earlier proxy to the new pointer.
    host.CreateProxyClass(Runnable.class, 8);
    host.calls.clear();
    sample.ping();
    assertEquals(List.of("ping()Vnull8", "clean8"), host.calls);
  }

  @Test
  public void failedDispatchIsLoggedAnswersNullAndStillCleans() throws Exception {
    Native host = new Native();
    Sample sample = (Sample) host.CreateProxyClass(Sample.class, 5);
    host.failure = new IllegalStateException("native");
    assertNull(sample.list(1));
    assertEquals(List.of("list(J)[Ljava/lang/Object;[1]5", "clean5"), host.calls);
    ShadowLog.LogItem log = ShadowLog.getLogsForTag("CronyLocationService").get(0);
    assertEquals("Native callback dispatch failed: list", log.msg);
    assertSame(host.failure, log.throwable);
  }
}
