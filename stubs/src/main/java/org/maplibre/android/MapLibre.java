// Stand-in for MapLibre Android SDK 13.7.1 (org.maplibre.gl:android-sdk): the process-wide MapLibre
// instance that a MapView needs before it is created. Members as the project calls them.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private final Context appContext;
    private final String apiKey;
    private final WellKnownTileServer tileServer;

    private MapLibre(Context appContext, String apiKey, WellKnownTileServer tileServer) {
        this.appContext = appContext;
        this.apiKey = apiKey;
        this.tileServer = tileServer;
    }

    public static synchronized MapLibre getInstance(Context context, String apiKey,
            WellKnownTileServer tileServer, RenderingEngine.Type renderingEngine) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new MapLibre(app != null ? app : context, apiKey, tileServer);
        }
        RenderingEngine.setCurrentType(renderingEngine);
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }
}
