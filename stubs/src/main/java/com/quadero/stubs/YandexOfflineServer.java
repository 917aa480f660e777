// Stands in for Yandex's offline-cache server, which MapKit's offline cache manager (the MapKit
// replacement in com.yandex.mapkit) asks for its region list and region data: the host (a test)
// publishes the region list with its cities, or makes the server refuse every request, and the
// manager is told of each change on the main looper.
package com.quadero.stubs;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.offline_cache.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YandexOfflineServer {
    private static final Map<Integer, Region> REGIONS = new LinkedHashMap<>();
    private static final Map<Integer, List<String>> CITIES = new HashMap<>();
    private static final List<Runnable> WATCHERS = new ArrayList<>();
    private static boolean refusing;

    private YandexOfflineServer() {}

    /** Publishes a release: the whole region list, with each region's cities by region id. */
    public static synchronized void publish(List<Region> regions,
            Map<Integer, List<String>> cities) {
        REGIONS.clear();
        CITIES.clear();
        for (Region region : regions) REGIONS.put(region.getId(), region);
        CITIES.putAll(cities);
        changed();
    }

    /** While refusing, every list or data request fails, as for a key without access. */
    public static synchronized void refuse(boolean refuse) {
        refusing = refuse;
        changed();
    }

    /** A manager asks to be told when the list or the server's answers change. */
    public static synchronized void watch(Runnable watcher) {
        WATCHERS.add(watcher);
    }

    public static synchronized List<Region> regions() throws IOException {
        check();
        return new ArrayList<>(REGIONS.values());
    }

    public static synchronized List<String> cities(int regionId) {
        List<String> cities = CITIES.get(regionId);
        return cities == null ? new ArrayList<>() : new ArrayList<>(cities);
    }

    /** Checks that the server answers a request for region data. */
    public static synchronized void check() throws IOException {
        if (refusing) throw new IOException("403 Forbidden");
    }

    private static void changed() {
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable watcher : WATCHERS) main.post(watcher);
    }
}
