// Stand-in for MapLibre Android SDK 13.7.1: an offline region. While active, its download runs on
// the main looper in steps: first the style (from the cache or its file: URL; a missing one is a
// not-found error, one that is not JSON an error of another kind), then the tiles that cover the
// definition's box over its zoom range, a batch a step, while the device has a network (else a
// connection error, and the step is tried again). Nothing is fetched, so only the style has a size.
// Each step's status, or its error, goes to the observer.
package org.maplibre.android.offline;

import com.quadero.stubs.WebMercator;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLngBounds;

public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final long STEP_MILLIS = 100;
    private static final long TILES_PER_STEP = 8;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final long tiles;
    private final Runnable step = this::step;
    private byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private boolean deleted;
    /** Bytes of the loaded style, or -1 while the style is still to be loaded. */
    private long styleSize = -1;
    private long completedTiles;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition,
            byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        tiles = tileCount(definition);
    }

    /** Tiles covering the box at each whole zoom from the minimum to the maximum (at most 22). */
    private static long tileCount(OfflineRegionDefinition definition) {
        LatLngBounds box = definition.getBounds();
        long count = 0;
        for (int z = (int) Math.floor(definition.getMinZoom());
                z <= Math.min(22, Math.floor(definition.getMaxZoom())); z++) {
            int n = 1 << z;
            count += (tileX(box.longitudeEast, n) - tileX(box.longitudeWest, n) + 1)
                    * (tileY(box.latitudeSouth, n) - tileY(box.latitudeNorth, n) + 1);
        }
        return count;
    }

    private static long tileX(double longitude, int n) {
        return Math.max(0, Math.min(n - 1, (long) Math.floor((longitude + 180) / 360 * n)));
    }

    private static long tileY(double latitude, int n) {
        double y = WebMercator.y(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.max(0, Math.min(n - 1, (long) Math.floor(y * n)));
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        if (this.state == state) return;
        this.state = state;
        manager.handler.removeCallbacks(step);
        if (state == STATE_ACTIVE && !deleted) manager.handler.post(step);
    }

    private OfflineRegionStatus status() {
        // Until the style is loaded only the style itself is known to be required.
        return styleSize < 0 ? new OfflineRegionStatus(0, 0, 1)
                : new OfflineRegionStatus(1 + completedTiles, styleSize, 1 + tiles);
    }

    private void step() {
        if (state != STATE_ACTIVE || deleted) return;
        String reason = null;
        String message = null;
        if (styleSize < 0) {
            byte[] style = manager.resource(definition.getStyleURL());
            if (style == null) {
                reason = OfflineRegionError.REASON_NOT_FOUND;
                message = "Style not found: " + definition.getStyleURL();
            } else {
                try {
                    // This only checks that the style parses as a JSON object; its sources,
                    // sprites and glyphs, which MapLibre's download also fetches, are never read.
                    new JSONObject(new String(style, StandardCharsets.UTF_8));
                    styleSize = style.length;
                } catch (JSONException error) {
                    reason = OfflineRegionError.REASON_OTHER;
                    message = "Failed to parse style: " + error.getMessage();
                }
            }
        } else if (!manager.online()) {
            reason = OfflineRegionError.REASON_CONNECTION;
            message = "No network connection";
        } else {
            completedTiles = Math.min(tiles, completedTiles + TILES_PER_STEP);
        }
        OfflineRegionStatus status = status();
        if (observer != null) {
            if (reason != null) {
                observer.onError(new OfflineRegionError(reason, message));
            } else {
                observer.onStatusChanged(status);
            }
        }
        if (state == STATE_ACTIVE && !deleted && !status.isComplete()) {
            manager.handler.removeCallbacks(step);
            manager.handler.postDelayed(step, STEP_MILLIS);
        }
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        manager.handler.post(() -> {
            if (deleted) {
                callback.onError("Region " + id + " was deleted");
            } else {
                callback.onStatus(status());
            }
        });
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.handler.post(() -> {
            if (deleted) {
                callback.onError("Region " + id + " was deleted");
                return;
            }
            deleted = true;
            manager.handler.removeCallbacks(step);
            manager.regions.remove(this);
            callback.onDelete();
        });
    }

    /** Marks the downloaded tiles and the style stale, so the next download fetches them again. */
    public void invalidate(OfflineRegionInvalidateCallback callback) {
        manager.handler.post(() -> {
            if (deleted) {
                callback.onError("Region " + id + " was deleted");
                return;
            }
            styleSize = -1;
            completedTiles = 0;
            callback.onInvalidate();
        });
    }

    public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
        manager.handler.post(() -> {
            if (deleted) {
                callback.onError("Region " + id + " was deleted");
                return;
            }
            metadata = bytes.clone();
            callback.onUpdate(metadata);
        });
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        /**
         * This is never called here; MapLibre calls it when a download would pass the offline tile
         * count limit.
         */
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionInvalidateCallback {
        void onInvalidate();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }
}
