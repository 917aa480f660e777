package com.lanronia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanronia.services.CronyLocationServiceProxyInterfaceTest.Sample;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MyCronyForegroundServiceProxyInterfaceTest {
  /** Plays the native library: records each call and fails when asked to. */
  static class Native extends MyCronyForegroundServiceProxyInterface {
    final List<String> calls = new ArrayList<>();

    @Override
    public Object dispatchToNative(String name, String signature, Object[] parameter, long pointer) {
      calls.add(name + signature + Arrays.toString(parameter) + pointer);
      if (name.equals("ping")) throw new IllegalStateException("native");
      return name.equals("check");
    }

    @Override
    public void cleanNative(long pointer) {
      calls.add("clean" + pointer);
    }
  }

  @Test
  public void dispatchesAndCleansButLetsAFailureThroughWithoutCleanup() throws Exception {
    Native host = new Native();
    Sample sample = (Sample) host.CreateProxyClass(Sample.class, 1);
    host.CreateProxyClass(Runnable.class, 2);
    assertEquals(true, sample.check(3, "x", null));
    try {
      sample.ping();
      fail();
    } catch (IllegalStateException expected) {
      assertEquals("native", expected.getMessage());
    }
    assertEquals(List.of("check(ILjava/lang/String;[B)Z[3, x, null]2", "clean2", "ping()Vnull2"),
        host.calls);
  }
}
