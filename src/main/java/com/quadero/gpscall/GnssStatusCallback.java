/*
 * Registers itself with the system LocationManager when constructed and passes each GNSS status
 * event on to a delegate until close() detaches it. Every handler reads the delegate under the
 * object's lock, and close() clears it under that same lock, so after close() returns no further
 * event reaches the delegate.
 */
package com.quadero.gpscall;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;

public class GnssStatusCallback extends GnssStatus.Callback {

  private static final String TAG = "GnssStatusCallback";

  private GnssStatusCallbackDelegate mDelegate;
  private LocationManager mManager;

  public GnssStatusCallback(Context context, GnssStatusCallbackDelegate delegate) {
    mDelegate = delegate;
    mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // With no location service available nothing is registered, and close() then skips
    // unregistering.
    if (mManager != null) mManager.registerGnssStatusCallback(this, null);
  }

  public void close() {
    LocationManager manager;
    synchronized (this) {
      mDelegate = null;
      manager = mManager;
      mManager = null;
    }
    // mManager is cleared before this call, so repeated close() calls unregister at most once.
    if (manager != null) manager.unregisterGnssStatusCallback(this);
  }

  @Override
  public synchronized void onFirstFix(int ttffMillis) {
    GnssStatusCallbackDelegate delegate = mDelegate;
    if (delegate != null) delegate.onFirstFix(ttffMillis);
  }

  @Override
  public synchronized void onSatelliteStatusChanged(GnssStatus status) {
    GnssStatusCallbackDelegate delegate = mDelegate;
    if (delegate != null) delegate.onSatelliteStatusChanged(status);
  }

  @Override
  public synchronized void onStarted() {
    GnssStatusCallbackDelegate delegate = mDelegate;
    if (delegate != null) delegate.onStarted();
  }

  @Override
  public synchronized void onStopped() {
    GnssStatusCallbackDelegate delegate = mDelegate;
    if (delegate != null) delegate.onStopped();
  }
}
