// Replacement for Yandex MapKit's MapKit instance (MapKit is not served): gives the offline cache
// manager.
package com.yandex.mapkit;

import com.yandex.mapkit.offline_cache.OfflineCacheManager;

public interface MapKit {
    OfflineCacheManager getOfflineCacheManager();
}
