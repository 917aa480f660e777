// Replacement for Yandex MapKit's offline cache manager (MapKit is not served). It reads the
// region list from the offline-cache server stand-in (com.quadero.stubs.YandexOfflineServer) and
// keeps each region's state and progress. A download advances on the main looper in steps of a few megabytes
// while the device has a network (a mobile one only when cellular use is allowed) until COMPLETED;
// a new release of a completed region makes it OUTDATED, or downloads it again with auto-update on.
// Listeners are held through the weak references the caller gives and told of each change; a
// refused request goes to the error listeners.
package com.yandex.mapkit.offline_cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.quadero.stubs.YandexOfflineServer;
import com.yandex.runtime.Error;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class OfflineCacheManager {
    private static final long STEP_MILLIS = 100;
    private static final double BYTES_PER_STEP = 8 * 1024 * 1024;

    private final Supplier<Context> context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = this::step;
    private final List<WeakReference<RegionListener>> regionListeners = new ArrayList<>();
    private final List<WeakReference<RegionListUpdatesListener>> listListeners = new ArrayList<>();
    private final List<WeakReference<ErrorListener>> errorListeners = new ArrayList<>();
    private final Map<Integer, Region> regions = new HashMap<>();
    private final List<Region> order = new ArrayList<>();
    private final Map<Integer, RegionState> states = new HashMap<>();
    private final Map<Integer, Float> progress = new HashMap<>();
    private boolean cellular;
    private boolean autoUpdate;

    /** The application context is read at each use, as MapKitFactory holds it. */
    public OfflineCacheManager(Supplier<Context> context) {
        this.context = context;
        YandexOfflineServer.watch(this::refresh);
        handler.post(this::refresh);
    }

    public interface SizeListener {
        void onSizeComputed(Long size);
    }

    public interface ErrorListener {
        void onError(Error error);

        void onRegionError(Error error, int regionId);
    }

    private static <T> void tell(List<WeakReference<T>> listeners, Consumer<T> call) {
        for (WeakReference<T> reference : new ArrayList<>(listeners)) {
            T listener = reference.get();
            if (listener == null) {
                listeners.remove(reference);
            } else {
                call.accept(listener);
            }
        }
    }

    private static <T> void remove(List<WeakReference<T>> listeners, WeakReference<T> listener) {
        listeners.removeIf(
                reference -> reference.get() == null || reference.get() == listener.get());
    }

    private void refresh() {
        List<Region> list;
        try {
            list = YandexOfflineServer.regions();
        } catch (IOException refused) {
            tell(errorListeners, listener -> listener.onError(new Error() {}));
            return;
        }
        order.clear();
        for (Region region : list) {
            Region known = regions.put(region.getId(), region);
            order.add(region);
            if (known != null && known.getSize().getValue() != region.getSize().getValue()
                    && getState(region.getId()) == RegionState.COMPLETED) {
                states.put(region.getId(), RegionState.OUTDATED);
                if (autoUpdate) startDownload(region.getId());
            }
        }
        tell(listListeners, RegionListUpdatesListener::onListUpdated);
    }

    public List<Region> regions() {
        return new ArrayList<>(order);
    }

    public List<String> getCities(int regionId) {
        return YandexOfflineServer.cities(regionId);
    }

    public RegionState getState(int regionId) {
        return states.getOrDefault(regionId, RegionState.AVAILABLE);
    }

    public float getProgress(int regionId) {
        return progress.getOrDefault(regionId, 0f);
    }

    private void setState(int regionId, RegionState state) {
        states.put(regionId, state);
        tell(regionListeners, listener -> listener.onRegionStateChanged(regionId));
    }

    public void startDownload(int regionId) {
        RegionState state = getState(regionId);
        if (!regions.containsKey(regionId) || state == RegionState.DOWNLOADING
                || state == RegionState.COMPLETED) {
            return;
        }
        if (state == RegionState.OUTDATED) progress.put(regionId, 0f);
        setState(regionId, RegionState.DOWNLOADING);
        handler.removeCallbacks(step);
        handler.post(step);
    }

    public void pauseDownload(int regionId) {
        if (getState(regionId) == RegionState.DOWNLOADING) setState(regionId, RegionState.PAUSED);
    }

    public void drop(int regionId) {
        if (getState(regionId) == RegionState.AVAILABLE) return;
        progress.remove(regionId);
        setState(regionId, RegionState.AVAILABLE);
    }

    /** True when the data still to fetch is more than the free space of the app's storage. */
    public boolean mayBeOutOfAvailableSpace(int regionId) {
        Region region = regions.get(regionId);
        if (region == null) return false;
        double missing = region.getSize().getValue() * (1 - getProgress(regionId));
        return missing
                > new StatFs(context.get().getFilesDir().getAbsolutePath()).getAvailableBytes();
    }

    public void allowUseCellularNetwork(boolean allow) {
        cellular = allow;
    }

    public void enableAutoUpdate(boolean enable) {
        autoUpdate = enable;
    }

    /** Bytes held locally: whole completed or outdated regions, the fetched share of the others. */
    public void computeCacheSize(SizeListener listener) {
        handler.post(() -> {
            long bytes = 0;
            for (Region region : regions.values()) {
                RegionState state = getState(region.getId());
                bytes += (long) (region.getSize().getValue()
                        * (state == RegionState.COMPLETED || state == RegionState.OUTDATED
                                ? 1 : getProgress(region.getId())));
            }
            listener.onSizeComputed(bytes);
        });
    }

    private boolean networkUsable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (cellular || info.getType() != ConnectivityManager.TYPE_MOBILE);
    }

    private void step() {
        boolean downloading = false;
        for (Region region : new ArrayList<>(order)) {
            int id = region.getId();
            if (getState(id) != RegionState.DOWNLOADING) continue;
            downloading = true;
            try {
                YandexOfflineServer.check();
            } catch (IOException refused) {
                tell(errorListeners, listener -> listener.onRegionError(new Error() {}, id));
                continue;
            }
            if (!networkUsable()) continue;
            float done = (float) Math.min(1, getProgress(id)
                    + BYTES_PER_STEP / Math.max(1, region.getSize().getValue()));
            progress.put(id, done);
            tell(regionListeners, listener -> listener.onRegionProgress(id));
            if (done >= 1) setState(id, RegionState.COMPLETED);
        }
        if (downloading) handler.postDelayed(step, STEP_MILLIS);
    }

    public void addRegionListener(WeakReference<RegionListener> listener) {
        regionListeners.add(listener);
    }

    public void removeRegionListener(WeakReference<RegionListener> listener) {
        remove(regionListeners, listener);
    }

    public void addRegionListUpdatesListener(WeakReference<RegionListUpdatesListener> listener) {
        listListeners.add(listener);
    }

    public void removeRegionListUpdatesListener(
            WeakReference<RegionListUpdatesListener> listener) {
        remove(listListeners, listener);
    }

    public void addErrorListener(WeakReference<ErrorListener> listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(WeakReference<ErrorListener> listener) {
        remove(errorListeners, listener);
    }
}
