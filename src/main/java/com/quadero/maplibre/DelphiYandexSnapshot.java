package com.quadero.maplibre;

import android.content.Context;

import com.yandex.mapkit.MapKitFactory;

public final class DelphiYandexSnapshot {
    /**
     * Initialises MapKit's factory, which MapKit does once for the process, so
     * MapKitFactory.getInstance() works after this returns.
     */
    public static void ensureFactory(Context context) {
        MapKitFactory.initialize(context);
    }
}
