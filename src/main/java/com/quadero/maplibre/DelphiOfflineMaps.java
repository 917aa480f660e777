/*
 * Keeps offline map data for two sources, MapLibre tile packs and the Yandex MapKit offline cache,
 * and publishes each source's state as a JSON string that callers read through state(). The public
 * entry points configure, download, action, catalog and close post their work to the main looper.
 * Style file writes, free-space checks and catalog serialization run on a single-thread IO
 * executor. A MapLibre pack is two regions, one per style, and pump() lets at most one pack
 * download at a time. Completion, errors, pause, update and delete change flags on Pack and then
 * republish. The Yandex catalog is built in short time slices and restarted whenever
 * catalogVersion changes. configure must run before the download and action calls have any store
 * to act on, and close bumps counters so that late work drops itself.
 */
package com.quadero.maplibre;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.offline_cache.OfflineCacheManager;
import com.yandex.mapkit.offline_cache.Region;
import com.yandex.mapkit.offline_cache.RegionListUpdatesListener;
import com.yandex.mapkit.offline_cache.RegionListener;
import com.yandex.mapkit.offline_cache.RegionState;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;

public final class DelphiOfflineMaps {
    /**
     * Seven days in milliseconds (604,800,000). When autoUpdate is on, observe() refreshes a
     * complete pack whose stored updated time is at least this old.
     */
    private static final long UPDATE_INTERVAL = 7L * 24L * 60L * 60L * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so style writes, free-space queries and catalog serialization run
     * one at a time and in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Generation counter bumped by each configure and each close. Queued configure work compares
     * the number it captured and drops itself if it is stale. For example, configure A gets 1 and
     * configure B gets 2, so A's IO task sees 2 and returns.
     */
    private static final AtomicInteger CONFIG_REQUEST = new AtomicInteger();
    /**
     * Keeps at most one StatFs refresh queued on IO.
     */
    private static final AtomicBoolean SPACE_PENDING = new AtomicBoolean();
    /**
     * Set by the first catalog() call and cleared by close. List updates and configuration rebuild
     * the catalog only while it is set.
     */
    private static final AtomicBoolean CATALOG_REQUESTED = new AtomicBoolean();
    /**
     * Packs keyed by territory id, in insertion order. pump() scans in this order, so the earliest
     * added eligible pack starts first, and publishOsm lists items in the same order.
     */
    private static final LinkedHashMap<String, Pack> PACKS = new LinkedHashMap<>();

    private static Context context;
    private static OfflineManager osm;
    private static OfflineCacheManager yandex;
    /**
     * Set by close and cleared by configure. Library callbacks check it so that results arriving
     * after close are ignored.
     */
    private static boolean closed;
    /**
     * True while listOfflineRegions is pending. download refuses MapLibre packs until it is false,
     * so restored packs cannot be duplicated.
     */
    private static boolean loading;
    private static boolean autoUpdate;
    private static boolean yandexAllowed;
    private static File styleDirectory;
    /**
     * The pack whose regions are currently set active. When it is null, pump() may pick the next
     * pack.
     */
    private static Pack active;

    /**
     * volatile because state() may read it from any thread. The initial text reports loading with
     * no items until the first publish.
     */
    private static volatile String osmState = "{\"loading\":true,\"items\":[]}";
    private static volatile String yandexState = "{\"loading\":true,\"items\":[]}";
    private static volatile String yandexCatalog = "[]";
    /**
     * catalogDirty marks the cached catalog as stale. catalogVersion is bumped on list updates and
     * on close, so a build that captured an older version is dropped.
     */
    private static boolean catalogDirty = true;
    private static int catalogVersion;
    private static boolean catalogLoading;
    private static boolean yandexSizePending;
    /**
     * Used to throttle computeCacheSize to once per five seconds, and together with
     * yandexSizePending to one request in flight.
     */
    private static long yandexSizeRequestedAt;
    private static long yandexCacheBytes;
    private static String error = "";
    private static String yandexError = "";
    /**
     * The last measured free space and when it was taken. refreshFreeSpace waits 5000 ms between
     * measurements.
     */
    private static volatile long freeBytes;
    private static volatile long spaceCheckedAt;

    /**
     * Clears the pending flag so that a later publishYandex can request a new size. A null result
     * keeps the previous byte count.
     */
    private static final OfflineCacheManager.SizeListener SIZE_LISTENER = bytes -> {
        yandexSizePending = false;
        if (bytes != null) {
            yandexCacheBytes = bytes;
        }
        if (!closed) {
            publishYandex();
        }
    };

    /**
     * Every state or progress change of any region triggers a full republish of the Yandex state.
     */
    private static final RegionListener REGION_LISTENER = new RegionListener() {
        @Override
        public void onRegionStateChanged(int id) {
            publishYandex();
        }

        @Override
        public void onRegionProgress(int id) {
            publishYandex();
        }
    };

    /**
     * Marks the catalog stale and bumps the version, so a CatalogBuild in progress sees the
     * mismatch at its next step and restarts with the new list.
     */
    private static final RegionListUpdatesListener LIST_LISTENER = () -> {
        catalogDirty = true;
        catalogVersion++;
        if (CATALOG_REQUESTED.get()) {
            buildYandexCatalog();
        }
        publishYandex();
    };

    /**
     * General errors and per-region errors both set the same message. The cause is not inspected,
     * and onRegionError delegates to onError.
     */
    private static final OfflineCacheManager.ErrorListener ERROR_LISTENER = new OfflineCacheManager.ErrorListener() {
        @Override
        public void onError(com.yandex.runtime.Error cause) {
            yandexError = "Офлайн-карты Яндекса недоступны: проверьте доступ для ключа и подключение";
            publishYandex();
        }

        @Override
        public void onRegionError(com.yandex.runtime.Error cause, int id) {
            onError(cause);
        }
    };

    /**
     * The manager is given weak references, but the static final listener fields above keep each
     * referent reachable. The same reference objects are passed back for removal in close.
     */
    private static final WeakReference<RegionListener> REGION_REF =
        new WeakReference<>(REGION_LISTENER);
    private static final WeakReference<RegionListUpdatesListener> LIST_REF =
        new WeakReference<>(LIST_LISTENER);
    private static final WeakReference<OfflineCacheManager.ErrorListener> ERROR_REF =
        new WeakReference<>(ERROR_LISTENER);

    private DelphiOfflineMaps() {}

    /**
     * Returns false when there is no ConnectivityManager, no active network, or the lookup throws
     * a RuntimeException.
     */
    public static boolean networkAvailable(Context source) {
        try {
            ConnectivityManager manager =
                (ConnectivityManager) source.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static void configure(
        Context source,
        String dayStyle,
        String nightStyle,
        boolean automatic,
        boolean yandexAvailable
    ) {
        // The application context is what ends up in the static context field.
        Context application = source.getApplicationContext();
        int request = CONFIG_REQUEST.incrementAndGet();
        // On IO: create the style directory, write both styles and measure free space, then hand
        // over to the main thread. The request check skips the file work when a newer configure or
        // close has already arrived.
        IO.execute(() -> {
            if (request != CONFIG_REQUEST.get()) {
                return;
            }
            File styles = new File(application.getFilesDir(), "offline-map-styles-v1");
            try {
                // An existing directory is accepted. mkdirs is tried only when it is missing, and
                // its failure goes to the catch branch below.
                if (!styles.isDirectory() && !styles.mkdirs()) {
                    throw new IllegalStateException("Не удалось создать каталог карт");
                }
                writeStyle(styles, "day.json", dayStyle);
                writeStyle(styles, "night.json", nightStyle);
                freeBytes = new StatFs(application.getFilesDir().getAbsolutePath()).getAvailableBytes();
                spaceCheckedAt = System.currentTimeMillis();
                // Checked again on the main thread, because another configure or close may have
                // arrived while the IO work ran.
                MAIN.post(() -> {
                    if (request == CONFIG_REQUEST.get()) {
                        applyConfiguration(application, styles, automatic, yandexAvailable);
                    }
                });
            } catch (Exception error) {
                MAIN.post(() -> {
                    if (request != CONFIG_REQUEST.get()) {
                        return;
                    }
                    // Even on failure, context is set and closed is cleared so that publishing and
                    // free-space refresh still work. The message goes to the Yandex field or the
                    // MapLibre field depending on which source was requested.
                    context = application;
                    closed = false;
                    if (yandexAvailable) {
                        yandexError = "Не удалось открыть офлайн-карты Яндекса";
                    } else {
                        DelphiOfflineMaps.error = "Не удалось открыть хранилище офлайн-карт";
                    }
                    publishOsm();
                    publishYandex();
                });
            }
        });
    }

    /**
     * Runs on the main thread. It records the settings and creates the MapLibre manager once per
     * configured lifetime. Listing its regions rebuilds PACKS from what is stored on disk, and the
     * Yandex manager is then enabled or quiesced.
     */
    private static void applyConfiguration(
        Context application,
        File styles,
        boolean automatic,
        boolean yandexAvailable
    ) {
        try {
            context = application;
            closed = false;
            autoUpdate = automatic;
            styleDirectory = styles;
            yandexAllowed = yandexAvailable;

            // osm is null on the first configure and after close, which also clears PACKS. The
            // listing below therefore repopulates the packs from storage.
            if (osm == null) {
                DelphiMapLibreTexture.initialize(context);
                osm = OfflineManager.getInstance(context);
                loading = true;
                // onList attaches every stored region unless close came first. onError only
                // records the message, and loading is cleared in both paths.
                osm.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                    @Override
                    public void onList(OfflineRegion[] result) {
                        if (closed) {
                            return;
                        }
                        for (OfflineRegion region : result) {
                            attachExisting(region);
                        }
                        loading = false;
                        publishOsm();
                    }

                    @Override
                    public void onError(String message) {
                        loading = false;
                        error = message;
                        publishOsm();
                    }
                });
            }

            // Listeners are registered only when the Yandex manager is first obtained, so repeated
            // configure calls do not add duplicates. Cellular use and auto-update are applied on
            // every call.
            if (yandexAvailable) {
                DelphiYandexSnapshot.ensureFactory(context);
                if (yandex == null) {
                    yandex = MapKitFactory.getInstance().getOfflineCacheManager();
                    yandex.addRegionListener(REGION_REF);
                    yandex.addRegionListUpdatesListener(LIST_REF);
                    yandex.addErrorListener(ERROR_REF);
                }
                yandex.allowUseCellularNetwork(true);
                yandex.enableAutoUpdate(automatic);
                if (CATALOG_REQUESTED.get()) {
                    buildYandexCatalog();
                }
                publishYandex();
            } else if (yandex != null) {
                yandex.enableAutoUpdate(false);
                for (Region region : yandex.regions()) {
                    if (yandex.getState(region.getId()) == RegionState.DOWNLOADING) {
                        yandex.pauseDownload(region.getId());
                    }
                }
            }
            publishOsm();
        } catch (Exception | LinkageError error) {
            if (yandexAvailable) {
                yandexError = "Не удалось открыть офлайн-карты Яндекса";
            } else {
                DelphiOfflineMaps.error = "Не удалось открыть хранилище офлайн-карт";
            }
            publishOsm();
            publishYandex();
        }
    }

    /**
     * An existing file is left as it is, so later configure calls with different style JSON do not
     * replace it. The new content is written to a .tmp file, synced, then renamed, so a partial
     * write never appears under the final name. A failed rename throws into configure's failure
     * path.
     */
    private static void writeStyle(File directory, String fileName, String json)
        throws Exception {
        File file = new File(directory, fileName);
        if (file.exists()) {
            return;
        }
        File temporary = new File(directory, fileName + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            throw new IllegalStateException("Не удалось сохранить стиль карты");
        }
    }

    /**
     * Regions whose metadata lacks the expected owner tag, or whose part is not 0 or 1, are
     * skipped. The first part seen for an id creates the Pack from metadata, and the second only
     * fills its slot. The region is forced inactive and wanted stays false, so restored packs show
     * as ready or paused until resumed or auto-updated. A parse failure sets the global error but
     * lets the listing loop continue.
     */
    private static void attachExisting(OfflineRegion region) {
        try {
            JSONObject metadata = new JSONObject(new String(
                region.getMetadata(),
                StandardCharsets.UTF_8
            ));
            if (!"crony-offline-v1".equals(metadata.optString("owner"))) {
                return;
            }
            String id = metadata.getString("id");
            int part = metadata.getInt("part");
            if (part < 0 || part > 1) {
                return;
            }
            Pack entry = PACKS.get(id);
            if (entry == null) {
                entry = new Pack();
                entry.id = id;
                entry.title = metadata.getString("title");
                entry.kind = metadata.getString("kind");
                entry.updated = metadata.optLong("updated", 0);
                PACKS.put(id, entry);
            }
            entry.parts[part] = region;
            region.setDownloadState(OfflineRegion.STATE_INACTIVE);
            observe(entry, part);
        } catch (Exception error) {
            DelphiOfflineMaps.error = "Не удалось прочитать сохранённую территорию";
        }
    }

    /**
     * Installs a live observer and also requests a one-off status snapshot. Each writes into
     * pack.status[part] and republishes.
     */
    private static void observe(Pack pack, int part) {
        OfflineRegion region = pack.parts[part];
        region.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                // While deleting, status is ignored so that remove() is not disturbed.
                if (closed || pack.deleting) {
                    return;
                }
                pack.status[part] = status;
                // When both parts are complete and the pack was wanted, wanted is cleared first,
                // so the other part's completion status cannot repeat this block. Then the time is
                // stamped, both regions are deactivated, the stamp is persisted, the active slot
                // is released and the next queued pack is started.
                if (pack.complete() && pack.wanted) {
                    pack.wanted = false;
                    pack.updated = System.currentTimeMillis();
                    setInactive(pack);
                    persistUpdated(pack);
                    if (active == pack) {
                        active = null;
                    }
                    pump();
                }
                publishOsm();
            }

            @Override
            public void onError(OfflineRegionError error) {
                // Only errors for the active wanted pack are handled. Connection, server and
                // not-found reasons and an HTTP 429 message are logged and otherwise ignored, so
                // the pack stays active. Any other reason fails the pack.
                if (closed || pack.deleting || !pack.wanted || active != pack) {
                    return;
                }
                Log.w("CronyOfflineMaps", "Download " + pack.id + " [" +
                    error.getReason() + "]: " + error.getMessage());
                if ("REASON_CONNECTION".equals(error.getReason()) ||
                    "REASON_SERVER".equals(error.getReason()) ||
                    "REASON_NOT_FOUND".equals(error.getReason()) ||
                    "HTTP status code 429".equals(error.getMessage())) {
                    return;
                }
                fail(pack, "Ошибка загрузки карты. Нажмите повторить");
            }

            // A tile limit failure fails the pack whether or not it is active.
            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                fail(pack, "Превышен допустимый объём территории");
            }
        });

        // The snapshot drives auto-update. For example, with autoUpdate on, a complete pack
        // updated eight days ago is at least 604,800,000 ms old and gets update(). A pack whose
        // updated value is 0 never auto-updates.
        region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            @Override
            public void onStatus(OfflineRegionStatus status) {
                if (closed || pack.deleting) {
                    return;
                }
                pack.status[part] = status;
                if (autoUpdate && pack.complete() && pack.updated > 0 &&
                    System.currentTimeMillis() - pack.updated >= UPDATE_INTERVAL) {
                    update(pack);
                }
                publishOsm();
            }

            @Override
            public void onError(String message) {
                fail(pack, "Не удалось прочитать состояние карты");
            }
        });
    }

    /**
     * Only called after complete() is true, which guarantees both parts exist. Each part's
     * metadata is re-read, its updated key is replaced and the rest is kept, so attachExisting
     * restores the new time after a restart. Failures only set the error text.
     */
    private static void persistUpdated(Pack pack) {
        for (int part = 0; part < 2; part++) {
            try {
                JSONObject metadata = new JSONObject(new String(
                    pack.parts[part].getMetadata(),
                    StandardCharsets.UTF_8
                ));
                metadata.put("updated", pack.updated);
                pack.parts[part].updateMetadata(
                    metadata.toString().getBytes(StandardCharsets.UTF_8),
                    new OfflineRegion.OfflineRegionUpdateMetadataCallback() {
                        @Override
                        public void onUpdate(byte[] metadata) {}

                        @Override
                        public void onError(String message) {
                            error = "Не удалось сохранить дату обновления карты";
                            publishOsm();
                        }
                    }
                );
            } catch (Exception error) {
                DelphiOfflineMaps.error = "Не удалось сохранить дату обновления карты";
            }
        }
    }

    /**
     * Returns the last published snapshot without recomputing anything.
     */
    public static String state(boolean yandexSource) {
        return yandexSource ? yandexState : osmState;
    }

    /**
     * Returns the cached catalog immediately, which is "[]" before the first build finishes, and
     * schedules a build. A newer catalog appears on a later call.
     */
    public static String catalog() {
        CATALOG_REQUESTED.set(true);
        MAIN.post(DelphiOfflineMaps::buildYandexCatalog);
        return yandexCatalog;
    }

    /**
     * territory is a JSON object. Yandex needs nativeId. MapLibre needs id, title, kind, a
     * four-number bounds array and maxZoom. An id already in PACKS returns silently, and a
     * MapLibre download needs at least 512 MiB (536,870,912 bytes) free.
     */
    public static void download(String territory, boolean yandexSource) {
        MAIN.post(() -> {
            try {
                JSONObject value = new JSONObject(territory);
                if (yandexSource) {
                    if (!yandexAllowed || yandex == null) {
                        throw new IllegalStateException("Офлайн-карты Яндекса недоступны");
                    }
                    int nativeId = value.getInt("nativeId");
                    if (yandex.mayBeOutOfAvailableSpace(nativeId)) {
                        throw new IllegalStateException("Недостаточно места для карты");
                    }
                    yandex.startDownload(nativeId);
                    publishYandex();
                    return;
                }
                if (osm == null || loading) {
                    throw new IllegalStateException("Хранилище карт ещё загружается");
                }
                String id = value.getString("id");
                if (PACKS.containsKey(id)) {
                    return;
                }
                if (new StatFs(context.getFilesDir().getAbsolutePath())
                    .getAvailableBytes() < 512L * 1024L * 1024L) {
                    throw new IllegalStateException("Для загрузки нужно не менее 512 МБ свободного места");
                }
                JSONArray bounds = value.getJSONArray("bounds");
                // LatLngBounds.from takes north, east, south, west, so the bounds array is read in
                // the order [south, west, north, east].
                LatLngBounds area = LatLngBounds.from(
                    bounds.getDouble(2),
                    bounds.getDouble(3),
                    bounds.getDouble(0),
                    bounds.getDouble(1)
                );
                // The pack is registered before its regions exist, so duplicate requests are
                // blocked and the UI shows loading. creating keeps pump() and action() away until
                // both parts are created.
                Pack pack = new Pack();
                pack.id = id;
                pack.title = value.getString("title");
                pack.kind = value.getString("kind");
                pack.wanted = true;
                pack.creating = true;
                PACKS.put(id, pack);
                error = "";
                publishOsm();
                // Only part 0 is created here. Its onCreate callback chains the creation of part
                // 1.
                createPart(pack, 0, area, value.getDouble("maxZoom"));
            } catch (Exception error) {
                String message = error.getMessage();
                if (yandexSource) {
                    yandexError = message;
                } else {
                    DelphiOfflineMaps.error = message;
                }
                publishOsm();
                publishYandex();
            }
        });
    }

    /**
     * Part 0 uses the day style file and part 1 the night style, both referenced by file: URI,
     * which pump() later caches through cacheLocalStyle. The definition uses min zoom 0, pixel
     * ratio 1 and no ideographs. The metadata carries exactly the keys attachExisting reads back.
     */
    private static void createPart(Pack pack, int part, LatLngBounds area, double maxZoom)
        throws Exception {
        String styleUrl = new File(styleDirectory, part == 0 ? "day.json" : "night.json")
            .toURI().toString();
        OfflineTilePyramidRegionDefinition definition =
            new OfflineTilePyramidRegionDefinition(
                styleUrl, area, 0.0, maxZoom, 1.0f, false
            );
        JSONObject metadata = new JSONObject();
        metadata.put("owner", "crony-offline-v1");
        metadata.put("id", pack.id);
        metadata.put("title", pack.title);
        metadata.put("kind", pack.kind);
        metadata.put("part", part);
        metadata.put("updated", pack.updated);
        osm.createOfflineRegion(
            definition,
            metadata.toString().getBytes(StandardCharsets.UTF_8),
            new OfflineManager.CreateOfflineRegionCallback() {
                @Override
                public void onCreate(OfflineRegion region) {
                    // If close came first, the new region is only made inactive. Its stored
                    // metadata lets the next configure's listing pick it up.
                    if (closed) {
                        region.setDownloadState(OfflineRegion.STATE_INACTIVE);
                        return;
                    }
                    pack.parts[part] = region;
                    observe(pack, part);
                    // After part 0, part 1 is created if it is missing. When a resume recreates
                    // only part 0, part 1 already exists, so this goes straight to the else
                    // branch.
                    if (part == 0 && pack.parts[1] == null) {
                        try {
                            createPart(pack, 1, area, maxZoom);
                        } catch (Exception error) {
                            pack.creating = false;
                            fail(pack, "Не удалось создать ночную карту");
                        }
                    } else {
                        // Both parts now exist, so creating is cleared and pump() may start the
                        // pack if it is wanted.
                        pack.creating = false;
                        pump();
                    }
                    publishOsm();
                }

                @Override
                public void onError(String message) {
                    pack.creating = false;
                    fail(pack, "Не удалось создать территорию");
                }
            }
        );
    }

    /**
     * Yandex ids are parsed after the first colon, so "yandex:42" gives 42, and an id without a
     * colon is parsed whole. For MapLibre, packs in the middle of create, delete or invalidate
     * ignore every operation. Any operation other than delete, pause or update resumes the pack.
     */
    public static void action(String id, String operation, boolean yandexSource) {
        MAIN.post(() -> {
            try {
                if (yandexSource) {
                    if (yandex == null) {
                        return;
                    }
                    int nativeId = Integer.parseInt(id.substring(id.indexOf(':') + 1));
                    if ("delete".equals(operation)) {
                        yandex.drop(nativeId);
                    } else if ("pause".equals(operation)) {
                        yandex.pauseDownload(nativeId);
                    } else if (yandexAllowed) {
                        yandex.startDownload(nativeId);
                    }
                    publishYandex();
                    return;
                }
                Pack pack = PACKS.get(id);
                if (pack == null || pack.creating || pack.deleting || pack.invalidating) {
                    return;
                }
                if ("delete".equals(operation)) {
                    remove(pack, 0);
                    return;
                }
                if ("pause".equals(operation)) {
                    pack.wanted = false;
                    setInactive(pack);
                    if (active == pack) {
                        active = null;
                    }
                    pump();
                } else if ("update".equals(operation)) {
                    update(pack);
                } else {
                    pack.failure = "";
                    pack.wanted = true;
                    for (int part = 0; part < 2; part++) {
                        if (pack.parts[part] == null) {
                            OfflineRegion source = pack.parts[1 - part];
                            if (source == null) {
                                PACKS.remove(id);
                                publishOsm();
                                return;
                            }
                            pack.creating = true;
                            createPart(pack, part, source.getDefinition().getBounds(),
                                source.getDefinition().getMaxZoom());
                            // Only the first missing part is recreated. Its callback handles any
                            // remaining chaining.
                            break;
                        }
                    }
                    // While creating is set, pump() skips this pack. It starts from the create
                    // callback once both parts exist.
                    pump();
                }
                publishOsm();
            } catch (Exception error) {
                if (yandexSource) {
                    yandexError = "Не удалось выполнить действие с картой";
                } else {
                    DelphiOfflineMaps.error = "Не удалось выполнить действие с картой";
                }
                publishOsm();
                publishYandex();
            }
        });
    }

    /**
     * Allowed only for an idle, not-wanted pack. It invalidates part 0, then part 1, one after the
     * other. Reaching part 2 marks the pack wanted and clears both statuses, so complete() is
     * false until the tiles are downloaded again, and the next completion stamps a new time.
     */
    private static void update(Pack pack) {
        if (pack.invalidating || pack.deleting || pack.creating || pack.wanted) {
            return;
        }
        pack.invalidating = true;
        pack.failure = "";
        pack.wanted = false;
        setInactive(pack);
        invalidatePart(pack, 0);
        publishOsm();
    }

    private static void invalidatePart(Pack pack, int part) {
        if (closed) {
            return;
        }
        if (part == 2) {
            pack.invalidating = false;
            pack.wanted = true;
            pack.status[0] = null;
            pack.status[1] = null;
            pump();
            publishOsm();
            return;
        }
        // A missing part stops the update and fails the pack.
        if (pack.parts[part] == null) {
            pack.invalidating = false;
            fail(pack, "Территория загружена не полностью");
            return;
        }
        pack.parts[part].invalidate(new OfflineRegion.OfflineRegionInvalidateCallback() {
            @Override
            public void onInvalidate() {
                invalidatePart(pack, part + 1);
            }

            @Override
            public void onError(String message) {
                pack.invalidating = false;
                fail(pack, "Не удалось обновить карту");
            }
        });
    }

    /**
     * Deletes the parts one at a time, using part as a cursor that skips empty slots. Each
     * successful delete clears its slot and recurses with the next index. When no parts remain,
     * the pack leaves PACKS.
     */
    private static void remove(Pack pack, int part) {
        if (closed) {
            return;
        }
        pack.deleting = true;
        pack.wanted = false;
        setInactive(pack);
        // Releasing the active slot before deleting lets another queued pack start at once.
        if (active == pack) {
            active = null;
            pump();
        }
        while (part < 2 && pack.parts[part] == null) {
            part++;
        }
        if (part == 2) {
            PACKS.remove(pack.id);
            publishOsm();
            return;
        }
        // The observer is detached before deletion so that no status callbacks arrive for the
        // region being removed.
        pack.parts[part].setObserver(null);
        int current = part;
        pack.parts[part].delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
                pack.parts[current] = null;
                pack.status[current] = null;
                remove(pack, current + 1);
            }

            @Override
            public void onError(String message) {
                // On failure, deleting is cleared so that fail() takes effect, and the observer is
                // reattached to resume status tracking. Parts already deleted stay null, and a
                // later resume can recreate them.
                pack.deleting = false;
                fail(pack, "Не удалось удалить карту");
                observe(pack, current);
            }
        });
        publishOsm();
    }

    /**
     * Stops downloading for whichever parts exist.
     */
    private static void setInactive(Pack pack) {
        for (OfflineRegion region : pack.parts) {
            if (region != null) {
                region.setDownloadState(OfflineRegion.STATE_INACTIVE);
            }
        }
    }

    /**
     * Does nothing when closed or deleting. It records a message that publishOsm shows as status
     * failed, stops the pack and frees the active slot for the next one. The pack itself is kept,
     * and a resume clears the failure.
     */
    private static void fail(Pack pack, String message) {
        if (closed || pack.deleting) {
            return;
        }
        pack.failure = message;
        pack.wanted = false;
        setInactive(pack);
        if (active == pack) {
            active = null;
            pump();
        }
        publishOsm();
    }

    /**
     * Only file: style URLs are handled. The file's bytes are stored in the offline database under
     * that same URL, with second-based timestamps expiring one year ahead (31,536,000 s), so the
     * downloader can resolve the style locally.
     */
    private static void cacheLocalStyle(OfflineRegion region) throws Exception {
        String style = region.getDefinition().getStyleURL();
        if (!style.startsWith("file:")) {
            return;
        }
        byte[] data = Files.readAllBytes(new File(URI.create(style)).toPath());
        long now = System.currentTimeMillis() / 1000L;
        osm.putResourceWithUrl(style, data, now, now + 365L * 24L * 60L * 60L, null, false);
    }

    /**
     * Does nothing while a pack is active. It picks the first pack in insertion order that is
     * wanted, not busy and has both parts. If caching its style fails, the pack is failed and the
     * scan moves on. The chosen pack becomes active with both regions downloading, so at most one
     * pack downloads at a time.
     */
    private static void pump() {
        if (closed || active != null) {
            return;
        }
        for (Pack pack : PACKS.values()) {
            if (!pack.wanted || pack.creating || pack.invalidating || pack.deleting ||
                pack.parts[0] == null || pack.parts[1] == null) {
                continue;
            }
            try {
                for (OfflineRegion part : pack.parts) {
                    cacheLocalStyle(part);
                }
            } catch (Exception error) {
                fail(pack, "cnstMapOperationError");
                continue;
            }
            active = pack;
            for (OfflineRegion part : pack.parts) {
                part.setDownloadState(OfflineRegion.STATE_ACTIVE);
            }
            return;
        }
    }

    /**
     * The free value is the last cached measurement. The refresh started here is asynchronous, so
     * it only affects later publishes.
     */
    private static JSONObject baseState(String message, boolean isLoading) throws Exception {
        JSONObject value = new JSONObject();
        value.put("loading", isLoading);
        value.put("error", message);
        refreshFreeSpace();
        value.put("free", freeBytes);
        return value;
    }

    /**
     * Refreshes at most once per five seconds with one query pending. The time stamp is updated
     * even when StatFs throws, so a failing query is not retried on every publish.
     */
    private static void refreshFreeSpace() {
        if (context != null &&
            System.currentTimeMillis() - spaceCheckedAt >= 5000L &&
            SPACE_PENDING.compareAndSet(false, true)) {
            Context source = context;
            IO.execute(() -> {
                try {
                    freeBytes = new StatFs(source.getFilesDir().getAbsolutePath())
                        .getAvailableBytes();
                } catch (RuntimeException ignored) {
                } finally {
                    spaceCheckedAt = System.currentTimeMillis();
                    SPACE_PENDING.set(false);
                }
            });
        }
    }

    /**
     * Builds the MapLibre snapshot. Size and counts are summed over both parts' last statuses.
     * Status precedence runs deleting, updating, failed, creating, ready, active, then queued or
     * paused.
     */
    private static void publishOsm() {
        try {
            JSONObject result = baseState(
                error,
                loading || osm == null
            );
            JSONArray items = new JSONArray();
            for (Pack pack : PACKS.values()) {
                JSONObject item = new JSONObject();
                item.put("id", pack.id);
                item.put("title", pack.title);
                item.put("kind", pack.kind);
                long size = 0;
                long completed = 0;
                long required = 0;
                for (OfflineRegionStatus status : pack.status) {
                    if (status != null) {
                        size += status.getCompletedResourceSize();
                        completed += status.getCompletedResourceCount();
                        required += status.getRequiredResourceCount();
                    }
                }
                String status;
                if (pack.deleting) {
                    status = "deleting";
                } else if (pack.invalidating) {
                    status = "updating";
                } else if (!pack.failure.isEmpty()) {
                    status = "failed";
                } else if (pack.creating) {
                    status = "loading";
                } else if (pack.complete()) {
                    status = "ready";
                } else if (pack == active) {
                    status = "loading";
                } else {
                    status = pack.wanted ? "queued" : "paused";
                }
                item.put("status", status);
                item.put("size", size);
                item.put("error", pack.failure);
                // A complete pack always reports 100. Otherwise the value is capped at 99 and is 0
                // when nothing is required. For example, 150 of 200 resources gives 75, and 200 of
                // 200 without a complete flag gives 99.
                item.put(
                    "percent",
                    pack.complete()
                        ? 100
                        : required == 0 ? 0 : Math.min(99, completed * 100L / required)
                );
                items.put(item);
            }
            result.put("items", items);
            osmState = result.toString();
        } catch (Exception error) {
            // If building the JSON fails, a fixed snapshot with no items replaces the state.
            osmState = "{\"loading\":false,\"error\":\"Ошибка чтения хранилища\",\"items\":[]}";
        }
    }

    /**
     * The guards prevent overlapping builds and skip rebuilding a catalog that is current. The
     * region list is copied so that the slices iterate over a fixed snapshot.
     */
    private static void buildYandexCatalog() {
        if (closed || yandex == null || catalogLoading || !catalogDirty) {
            return;
        }
        try {
            catalogLoading = true;
            new CatalogBuild(new ArrayList<>(yandex.regions()), catalogVersion).step();
        } catch (Exception error) {
            catalogLoading = false;
            yandexError = "Каталог Яндекса пока недоступен";
            publishYandex();
        }
    }

    /**
     * Holds iteration state across time slices: the region index, the current region's city list
     * and the city index. Each region adds one entry, and each city adds a copy of that entry
     * retitled with kind city. All entries pass through retainYandexTerritory.
     */
    private static final class CatalogBuild {
        final List<Region> regions;
        final LinkedHashMap<String, JSONObject> unique = new LinkedHashMap<>();
        final int version;
        int regionIndex;
        String regionJSON;
        List<String> cities;
        int cityIndex;

        CatalogBuild(List<Region> regions, int version) {
            this.regions = regions;
            this.version = version;
        }

        void step() {
            // If closed or stale, the build stops. If the catalog is still requested, a fresh
            // build starts, which works because catalogLoading was just cleared and a version
            // change always came with catalogDirty being set.
            if (closed || yandex == null || version != catalogVersion) {
                catalogLoading = false;
                if (!closed && CATALOG_REQUESTED.get()) {
                    buildYandexCatalog();
                }
                return;
            }
            try {
                // Work in short slices so the main thread stays responsive.
                long deadline = System.nanoTime() + 4_000_000L;
                // Each slice runs for about 4 ms (4,000,000 ns) and then reschedules itself 16 ms
                // later. Each loop pass handles one region header, one city, or the end of a city
                // list.
                do {
                    if (cities == null) {
                        if (regionIndex == regions.size()) {
                            finish();
                            return;
                        }
                        Region source = regions.get(regionIndex++);
                        JSONObject value =
                            yandexTerritory(source, source.getName(), "region");
                        retainYandexTerritory(unique, value);
                        regionJSON = value.toString();
                        cities = yandex.getCities(source.getId());
                        cityIndex = 0;
                    }
                    if (cityIndex < cities.size()) {
                        // A city entry copies its parent region's JSON, so it keeps the region's
                        // nativeId, package, country and size. Downloading it therefore starts the
                        // whole region.
                        JSONObject city = new JSONObject(regionJSON);
                        city.put("title", cities.get(cityIndex++));
                        city.put("kind", "city");
                        retainYandexTerritory(unique, city);
                    } else {
                        cities = null;
                        regionJSON = null;
                    }
                } while (System.nanoTime() < deadline);
                MAIN.postDelayed(this::step, 16);
            } catch (Exception error) {
                catalogLoading = false;
                yandexError = "Каталог Яндекса пока недоступен";
                publishYandex();
            }
        }

        /**
         * The JSON is serialized on IO, then applied on the main thread. If the version changed in
         * the meantime, the result is discarded and a new build starts. Otherwise the result is
         * stored, marked current and the Yandex error is cleared.
         */
        void finish() {
            IO.execute(() -> {
                JSONArray values = new JSONArray();
                for (JSONObject value : unique.values()) {
                    values.put(value);
                }
                String result = values.toString();
                MAIN.post(() -> {
                    catalogLoading = false;
                    if (closed || yandex == null) {
                        return;
                    }
                    if (version != catalogVersion) {
                        buildYandexCatalog();
                        return;
                    }
                    yandexCatalog = result;
                    catalogDirty = false;
                    yandexError = "";
                    publishYandex();
                });
            });
        }
    }

    /**
     * Entries are keyed by lowercase trimmed country plus title. The first entry for a key is
     * kept. A later entry replaces it if it is a whole region, meaning its title equals its
     * package, and the current one is not. It also replaces it if both are the same kind and the
     * new size is positive and smaller, or the current size is unknown. For example, two
     * same-titled cities with sizes 300 and 120 keep the 120 one.
     */
    private static void retainYandexTerritory(
        LinkedHashMap<String, JSONObject> unique,
        JSONObject value
    ) {
        String name = value.optString("title").trim();
        String key = value.optString("country").trim().toLowerCase(Locale.ROOT) +
            "|" + name.toLowerCase(Locale.ROOT);
        JSONObject current = unique.get(key);
        if (current == null) {
            unique.put(key, value);
            return;
        }
        boolean wholeRegion = name.equalsIgnoreCase(
            value.optString("package").trim()
        );
        boolean currentWholeRegion = current.optString("title").trim()
            .equalsIgnoreCase(current.optString("package").trim());
        long size = value.optLong("size");
        long currentSize = current.optLong("size");
        if ((wholeRegion && !currentWholeRegion) ||
            (wholeRegion == currentWholeRegion &&
                size > 0 && (currentSize <= 0 || size < currentSize))) {
            unique.put(key, value);
        }
    }

    /**
     * The "yandex:" id prefix matches what action() strips before the colon. The library's size
     * value is cast to a whole number of bytes.
     */
    private static JSONObject yandexTerritory(Region region, String title, String kind)
        throws Exception {
        JSONObject value = new JSONObject();
        value.put("id", "yandex:" + region.getId());
        value.put("nativeId", region.getId());
        value.put("title", title);
        value.put("kind", kind);
        value.put("package", region.getName());
        value.put("country", region.getCountry());
        if (region.getCenter() != null) {
            value.put("latitude", region.getCenter().getLatitude());
            value.put("longitude", region.getCenter().getLongitude());
        }
        value.put("size", (long) region.getSize().getValue());
        value.put("sizeText", region.getSize().getText());
        return value;
    }

    /**
     * Requests a new cache size at most every five seconds with one request in flight, so used
     * shows the last completed result. Only regions not AVAILABLE or UNSUPPORTED are listed, which
     * leaves the ones with local data or a download started.
     */
    private static void publishYandex() {
        try {
            JSONObject result = baseState(yandexError, yandex == null);
            if (yandex != null && !yandexSizePending &&
                System.currentTimeMillis() - yandexSizeRequestedAt > 5000L) {
                yandexSizePending = true;
                yandexSizeRequestedAt = System.currentTimeMillis();
                yandex.computeCacheSize(SIZE_LISTENER);
            }
            result.put("used", yandexCacheBytes);
            JSONArray items = new JSONArray();
            if (yandex != null) {
                for (Region region : yandex.regions()) {
                    RegionState state = yandex.getState(region.getId());
                    if (state == RegionState.AVAILABLE ||
                        state == RegionState.UNSUPPORTED) {
                        continue;
                    }
                    JSONObject item = yandexTerritory(region, region.getName(), "region");
                    item.put(
                        "status",
                        state == RegionState.COMPLETED
                            ? "ready"
                            : state == RegionState.DOWNLOADING
                                ? "loading"
                                : state == RegionState.PAUSED ? "paused" : "outdated"
                    );
                    item.put(
                        "percent",
                        Math.round(yandex.getProgress(region.getId()) * 100.0f)
                    );
                    item.put("error", "");
                    // Completed and outdated regions report their full size. Others are scaled by
                    // progress, so a 200,000,000-byte region at progress 0.25 reports 50,000,000.
                    item.put(
                        "size",
                        (long) (region.getSize().getValue() *
                            (state == RegionState.COMPLETED || state == RegionState.OUTDATED
                                ? 1.0f
                                : yandex.getProgress(region.getId())))
                    );
                    items.put(item);
                }
            }
            result.put("items", items);
            yandexState = result.toString();
        } catch (Exception error) {
            yandexState = "{\"loading\":false,\"error\":\"Офлайн-карты Яндекса недоступны\",\"items\":[]}";
        }
    }

    /**
     * The counter is bumped immediately, so configure work still queued drops itself, while the
     * rest runs on the main thread. Regions are made inactive and their observers detached before
     * PACKS is cleared. osm is nulled so that the next configure relists from storage. Yandex
     * listeners are removed and running downloads are paused.
     */
    public static void close() {
        CONFIG_REQUEST.incrementAndGet();
        MAIN.post(() -> {
            closed = true;
            active = null;
            catalogVersion++;
            catalogDirty = true;
            yandexCatalog = "[]";
            CATALOG_REQUESTED.set(false);
            for (Pack pack : PACKS.values()) {
                pack.wanted = false;
                setInactive(pack);
                for (OfflineRegion part : pack.parts) {
                    if (part != null) {
                        part.setObserver(null);
                    }
                }
            }
            PACKS.clear();
            osm = null;
            if (yandex != null) {
                yandex.removeRegionListener(REGION_REF);
                yandex.removeRegionListUpdatesListener(LIST_REF);
                yandex.removeErrorListener(ERROR_REF);
                for (Region region : yandex.regions()) {
                    if (yandex.getState(region.getId()) == RegionState.DOWNLOADING) {
                        yandex.pauseDownload(region.getId());
                    }
                }
                yandex = null;
            }
        });
    }

    /**
     * wanted means the pack should download. creating, invalidating and deleting mark async work
     * that blocks actions and pump(). parts[0] is the day region and parts[1] the night region,
     * and status holds the last known status of each.
     */
    private static final class Pack {
        String id;
        String title;
        String kind;
        String failure = "";
        long updated;
        boolean wanted;
        boolean creating;
        boolean invalidating;
        boolean deleting;
        final OfflineRegion[] parts = new OfflineRegion[2];
        final OfflineRegionStatus[] status = new OfflineRegionStatus[2];

        /**
         * True only when both regions exist and both last statuses report complete. A status
         * cleared by update() makes it false.
         */
        boolean complete() {
            return parts[0] != null && parts[1] != null &&
                status[0] != null && status[1] != null &&
                status[0].isComplete() && status[1].isComplete();
        }
    }
}
