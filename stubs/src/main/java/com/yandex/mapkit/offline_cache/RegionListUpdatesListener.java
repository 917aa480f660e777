// Replacement for Yandex MapKit's offline region list listener (MapKit is not served).
package com.yandex.mapkit.offline_cache;

public interface RegionListUpdatesListener {
    void onListUpdated();
}
