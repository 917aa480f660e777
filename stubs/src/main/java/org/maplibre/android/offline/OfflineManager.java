// Stand-in for MapLibre Android SDK 13.7.1: the offline manager. The renderer's own database and
// tile downloader can't run here, so regions and resources put into the cache are kept in memory
// for as long as the process lives, one store per app files directory (where the real database
// lives).
// Callbacks run on the main looper, as the real manager posts them.
package org.maplibre.android.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.geometry.LatLngBounds;

public final class OfflineManager {
    private static final Map<String, OfflineManager> INSTANCES = new HashMap<>();

    private final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<OfflineRegion> regions = new ArrayList<>();
    private final Map<String, byte[]> resources = new HashMap<>();
    private long nextId = 1;

    private OfflineManager(Context context) {
        this.context = context;
    }

    public static synchronized OfflineManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        return INSTANCES.computeIfAbsent(app.getFilesDir().getAbsolutePath(),
                path -> new OfflineManager(app));
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        handler.post(() -> callback.onList(regions.toArray(new OfflineRegion[0])));
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
            CreateOfflineRegionCallback callback) {
        // A box outside the world's latitudes and longitudes is refused at once.
        LatLngBounds box = definition.getBounds();
        if (box.latitudeNorth > 90 || box.latitudeSouth < -90 || box.longitudeEast > 180
                || box.longitudeWest < -180 || box.latitudeSouth > box.latitudeNorth) {
            callback.onError("Region definition does not fit the world bounds: " + box);
            return;
        }
        handler.post(() -> {
            OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.add(region);
            callback.onCreate(region);
        });
    }

    public void putResourceWithUrl(String url, byte[] data, long modified, long expires,
            String etag, boolean mustRevalidate) {
        // Only the bytes are kept; the modified, expiry, etag and revalidation arguments are
        // ignored, while MapLibre stores them with the resource and uses them to decide when it is
        // stale.
        resources.put(url, data.clone());
    }

    /** A resource from the cache, else a file: URL read from disk; null when neither has it. */
    byte[] resource(String url) {
        byte[] cached = resources.get(url);
        if (cached != null || !url.startsWith("file:")) return cached;
        try {
            return Files.readAllBytes(new File(URI.create(url)).toPath());
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /** Tiles come from servers, so they need the device's active network. */
    boolean online() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
