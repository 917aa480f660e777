// Replacement for Yandex MapKit's offline region listener (MapKit is not served).
package com.yandex.mapkit.offline_cache;

public interface RegionListener {
    void onRegionStateChanged(int regionId);

    void onRegionProgress(int regionId);
}
