// Replacement for Yandex MapKit's offline region state (MapKit is not served).
package com.yandex.mapkit.offline_cache;

public enum RegionState {
    AVAILABLE,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    OUTDATED,
    UNSUPPORTED
}
