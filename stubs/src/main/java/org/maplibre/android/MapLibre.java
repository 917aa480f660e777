// Stand-in for MapLibre Android SDK 13.7.1 (org.maplibre.gl:android-sdk): the process-wide MapLibre
// instance that a MapView needs before it is created. Members as the project calls them.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {}

    /** The stand-in fetches nothing, so the context, key and tile server are not kept. */
    public static synchronized MapLibre getInstance(Context context, String apiKey,
            WellKnownTileServer tileServer, RenderingEngine.Type renderingEngine) {
        if (instance == null) instance = new MapLibre();
        RenderingEngine.setCurrentType(renderingEngine);
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }
}
