/*
 * Checks that GnssStatusCallback passes the location manager's GNSS events to its delegate and
 * stops after close. Robolectric's shadow LocationManager raises the events. A dynamic proxy
 * stands in for GnssStatusCallbackDelegate and records each call as the method name followed by
 * Arrays.toString of its arguments. The callback is built in a field initializer, so it is already
 * registered when each test starts. Events arrive through the main looper, so reportAll idles it
 * before anything is asserted.
 */
package com.quadero.gpscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GnssStatusCallbackTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLocationManager location =
      shadowOf(app.getSystemService(LocationManager.class));
  private final List<String> seen = new ArrayList<>();
  /**
   * Every call is logged and answered with null. Calls without arguments pass null, which
   * Arrays.toString renders as "null", so onStarted is logged as "onStartednull".
   */
  private final GnssStatusCallback callback = new GnssStatusCallback(app,
      (GnssStatusCallbackDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {GnssStatusCallbackDelegate.class}, (proxy, method, args) -> {
            seen.add(method.getName() + Arrays.toString(args));
            return null;
          }));

  private void reportAll(GnssStatus status) {
    location.simulateGnssStatusStarted();
    location.simulateGnssStatusFirstFix(1200);
    location.simulateGnssStatus(status);
    location.simulateGnssStatusStopped();
    // The simulated events are posted, so nothing reaches the delegate until the main looper runs
    // them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void locationManagerEventsReachTheDelegate() {
    GnssStatus status = new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7,
        30f, 45f, 90f, true, true, true, false, 0f, false, 0f).build();
    reportAll(status);
    // Appending null to a string gives "onStartednull", the form the proxy logs for a call without
    // arguments. The 1200 is the first-fix time that reportAll sends.
    assertEquals(List.of("onStarted" + null, "onFirstFix[1200]",
        "onSatelliteStatusChanged[" + status + "]", "onStopped" + null), seen);
  }

  @Test
  public void closeUnregistersAndDropsLaterEvents() {
    callback.close();
    // The second close checks that closing twice is harmless.
    callback.close();
    reportAll(new GnssStatus.Builder().build());
    assertTrue(seen.isEmpty());
    // The shadow's private gnssStatusTransports list is read by reflection. An empty list proves
    // the callback was unregistered, not just silenced.
    assertTrue(((List<?>) ReflectionHelpers.getField(location, "gnssStatusTransports")).isEmpty());
  }
}
