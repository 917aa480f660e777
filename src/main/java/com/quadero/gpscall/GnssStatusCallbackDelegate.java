/*
 * Receives the events GnssStatusCallback passes on: first fix time, satellite status, engine start
 * and stop.
 */
package com.quadero.gpscall;

import android.location.GnssStatus;

public interface GnssStatusCallbackDelegate {
  void onFirstFix(int timeToFirstFixMillis);

  void onSatelliteStatusChanged(GnssStatus status);

  void onStarted();

  void onStopped();
}
