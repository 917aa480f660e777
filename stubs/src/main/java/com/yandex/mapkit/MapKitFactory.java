// Replacement for Yandex MapKit's MapKitFactory (MapKit is not served): the first initialize makes
// the one MapKit of the process, with its offline cache manager; a later call keeps it and only
// takes the newer application context (the same one in a real process). getInstance fails before
// that.
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.offline_cache.OfflineCacheManager;

public final class MapKitFactory {
    private static MapKit instance;
    private static Context application;

    private MapKitFactory() {}

    /**
     * Takes no API key; MapKit's own initialize needs setApiKey called before it.
     */
    public static synchronized void initialize(Context context) {
        application = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        if (instance == null) {
            OfflineCacheManager manager = new OfflineCacheManager(() -> application);
            instance = () -> manager;
        }
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize was not called");
        }
        return instance;
    }
}
