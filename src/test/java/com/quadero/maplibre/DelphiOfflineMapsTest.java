/*
 * Tests DelphiOfflineMaps, a static helper that manages offline map packs through two backends:
 * MapLibre offline regions, or Yandex MapKit's offline cache when the yandex flag is set.
 * configure writes the day and night styles under offline-map-styles-v1, and its worker thread
 * posts back to the main looper. state returns JSON with the items (id, title, status, percent,
 * error, size) and the loading, free and error fields. download queues packs and action pauses,
 * resumes, updates or deletes them. Storage, network, the offline manager and a stub Yandex server
 * run under Robolectric, and every test closes the helper afterwards.
 */
package com.quadero.maplibre;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quadero.stubs.YandexOfflineServer;
import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.offline_cache.Region;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DelphiOfflineMapsTest {
    private static final String DAY = "{\"day\":1}";
    private static final String NIGHT = "{\"night\":1}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File styles = new File(app.getFilesDir(), "offline-map-styles-v1");

    @Before
    public void storage() {
        // Registers 1<<20 (1048576) blocks as both free and available. At 4096 bytes a block this
        // gives the 4L<<30 bytes of free space asserted below.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void close() {
        DelphiOfflineMaps.close();
        // Runs whatever close posted so the next test starts from a quiet looper.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the helper's worker thread to post to the main looper, then runs it. */
    private static void settle() throws InterruptedException {
        // Waits up to 400 times 5 ms, about two seconds, for the worker to post something, then
        // runs it. A single post is enough to move on.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        idle(0);
    }

    private void open(String night, boolean auto, boolean yandex) throws Exception {
        // Drains earlier posts so that settle waits for configure's own post.
        idle(0);
        DelphiOfflineMaps.configure(app, DAY, night, auto, yandex);
        settle();
    }

    private static JSONObject state(boolean yandex) throws Exception {
        return new JSONObject(DelphiOfflineMaps.state(yandex));
    }

    private static JSONObject item(boolean yandex, String id) throws Exception {
        JSONArray items = state(yandex).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    private static String status(boolean yandex, String id) throws Exception {
        JSONObject item = item(yandex, id);
        // Gives "status percent", e.g. "loading 42", or null when the item is missing.
        return item == null ? null : item.getString("status") + " " + item.getInt("percent");
    }

    private static void until(boolean yandex, String id, String status) throws Exception {
        // Allows up to 100 steps of 100 ms of simulated looper time.
        for (int i = 0; i < 100 && !status.equals(status(yandex, id)); i++) idle(100);
        assertEquals(status, status(yandex, id));
    }

    private static String pack(String id) {
        // A minimal pack: the id, title "T" plus the id, kind city, a bounds array and maxZoom 9.
        return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"kind\":\"city\","
            + "\"bounds\":[55.5,37.3,55.9,37.9],\"maxZoom\":9}";
    }

    private OfflineRegion[] regions() {
        // The list callback runs on the main looper, so it is idled before the result is read.
        OfflineRegion[][] result = new OfflineRegion[1][];
        OfflineManager.getInstance(app).listOfflineRegions(
            new OfflineManager.ListOfflineRegionsCallback() {
                public void onList(OfflineRegion[] regions) { result[0] = regions; }
                public void onError(String error) {}
            });
        idle(0);
        return result[0];
    }

    private static JSONObject metadata(OfflineRegion region) throws Exception {
        return new JSONObject(new String(region.getMetadata(), UTF_8));
    }

    /**
     * Fails the test on any error and ignores success.
     */
    private static final class Done implements OfflineRegion.OfflineRegionDeleteCallback,
        OfflineRegion.OfflineRegionUpdateMetadataCallback {
        public void onUpdate(byte[] metadata) {}
        public void onDelete() {}
        public void onError(String error) { fail(error); }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(styles, name).toPath()), UTF_8);
    }

    @Test
    public void packsDownloadOneAtATimeInOrder() throws Exception {
        open(NIGHT, false, false);
        assertEquals(DAY, read("day.json"));
        assertEquals(NIGHT, read("night.json"));
        assertFalse(state(false).getBoolean("loading"));
        assertEquals(4L << 30, state(false).getLong("free"));
        DelphiOfflineMaps.download(pack("a"), false);
        DelphiOfflineMaps.download(pack("b"), false);
        // The repeated "a" is ignored, so two items remain. Each pack makes a day region (part 0)
        // and a night region (part 1), created as a0 b0 a1 b1.
        DelphiOfflineMaps.download(pack("a"), false);
        idle(0);
        StringBuilder made = new StringBuilder();
        for (OfflineRegion region : regions()) {
            JSONObject metadata = metadata(region);
            made.append(metadata.getString("id")).append(metadata.getInt("part")).append(' ');
            assertEquals("crony-offline-v1", metadata.getString("owner"));
            assertEquals(new File(styles, metadata.getInt("part") == 0 ? "day.json" : "night.json")
                .toURI().toString(), region.getDefinition().getStyleURL());
        }
        assertEquals("a0 b0 a1 b1 ", made.toString());
        assertEquals(2, state(false).getJSONArray("items").length());
        // b waits at queued 0 while a loads. After 100 ms, a reports a percent between 1 and 99.
        assertEquals("queued 0", status(false, "b"));
        idle(100);
        String loading = status(false, "a");
        assertTrue(loading, loading.matches("loading [1-9][0-9]?"));
        until(false, "a", "ready 100");
        assertTrue(status(false, "b").startsWith("loading"));
        // The styles were cached when b started, so b finishes without the files.
        assertTrue(new File(styles, "day.json").delete());
        assertTrue(new File(styles, "night.json").delete());
        until(false, "b", "ready 100");
        assertEquals("Tb", item(false, "b").getString("title"));
    }

    @Test
    public void actionsPauseResumeUpdateDelete() throws Exception {
        open(NIGHT, false, false);
        DelphiOfflineMaps.download(pack("a"), false);
        idle(100);
        // A pause freezes the percent across a second of looper time. resume finishes the pack,
        // update restarts it from a single-digit percent, and delete removes the item and all its
        // regions.
        DelphiOfflineMaps.action("a", "pause", false);
        idle(0);
        String paused = status(false, "a");
        idle(1000);
        assertEquals(paused, status(false, "a"));
        assertTrue(paused.startsWith("paused"));
        DelphiOfflineMaps.action("a", "resume", false);
        until(false, "a", "ready 100");
        DelphiOfflineMaps.action("a", "update", false);
        idle(0);
        assertTrue(status(false, "a").matches("loading [0-9]"));
        until(false, "a", "ready 100");
        DelphiOfflineMaps.action("a", "delete", false);
        idle(0);
        assertNull(item(false, "a"));
        assertEquals(0, regions().length);
    }

    @Test
    public void restartRestoresPacksAndRefreshesWeekOldOnes() throws Exception {
        // This test opens with the auto flag set to true.
        open(NIGHT, true, false);
        DelphiOfflineMaps.download(pack("a"), false);
        until(false, "a", "ready 100");
        DelphiOfflineMaps.download(pack("c"), false);
        idle(100);
        // Closes while c is still loading.
        DelphiOfflineMaps.close();
        idle(5000);
        // a was made alone and c later, so the regions are a0 a1 c0 c1 and regions[3] is c's
        // unfinished night region.
        OfflineRegion[] regions = regions();
        OfflineRegionStatus[] night = new OfflineRegionStatus[1];
        regions[3].getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            public void onStatus(OfflineRegionStatus status) { night[0] = status; }
            public void onError(String error) {}
        });
        idle(0);
        assertFalse(night[0].isComplete());
        // The renderer's database: a was last updated eight days ago, and c lost its night region.
        for (int part = 0; part < 2; part++) {
            JSONObject metadata = metadata(regions[part]);
            // Moves a's updated time back eight days, so it is more than a week old at restart.
            metadata.put("updated", metadata.getLong("updated") - Duration.ofDays(8).toMillis());
            regions[part].updateMetadata(metadata.toString().getBytes(UTF_8), new Done());
        }
        regions[3].delete(new Done());
        idle(0);
        idle(0);
        // Reconfigures with different styles. The stored day.json still holds the original DAY.
        DelphiOfflineMaps.configure(app, "{}", "{}", true, false);
        settle();
        assertEquals(DAY, read("day.json"));
        // The week-old a starts loading again. c comes back paused, with its title taken from the
        // stored metadata.
        assertTrue(status(false, "a").matches("loading [0-9]"));
        assertEquals("paused", item(false, "c").getString("status"));
        assertEquals("Tc", item(false, "c").getString("title"));
        DelphiOfflineMaps.action("c", "resume", false);
        // Resuming c recreates its night region, bringing the count back to four.
        until(false, "c", "ready 100");
        assertEquals("ready 100", status(false, "a"));
        assertEquals(4, regions().length);
    }

    @Test
    public void connectionErrorsWaitForTheNetwork() throws Exception {
        ConnectivityManager manager =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // networkAvailable follows the active NetworkInfo, and a null NetworkInfo means no
        // network.
        assertTrue(DelphiOfflineMaps.networkAvailable(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(DelphiOfflineMaps.networkAvailable(app));
        open(NIGHT, false, false);
        DelphiOfflineMaps.download(pack("a"), false);
        idle(2000);
        String waiting = status(false, "a");
        // Without a network, a stays loading at a low single-digit percent and shows no error.
        // Once the network is back it finishes.
        assertTrue(waiting, waiting.matches("loading [1-9]"));
        assertEquals("", item(false, "a").getString("error"));
        shadowOf(manager).setActiveNetworkInfo(network);
        until(false, "a", "ready 100");
    }

    @Test
    public void otherRendererErrorsFailThePackAndSpaceIsChecked() throws Exception {
        // A night style that cannot be parsed makes the download fail with the user-facing error
        // asserted below.
        open("not a style", false, false);
        DelphiOfflineMaps.download(pack("a"), false);
        idle(100);
        assertEquals("failed", item(false, "a").getString("status"));
        assertEquals("Ошибка загрузки карты. Нажмите повторить",
            item(false, "a").getString("error"));
        // Replacing 55.9 with 95 puts a bound past 90 degrees latitude, so no region can be
        // created and c gets its own error.
        DelphiOfflineMaps.download(pack("c").replace("55.9", "95"), false);
        idle(0);
        assertEquals("Не удалось создать территорию", item(false, "c").getString("error"));
        // 1000 free blocks is 4,096,000 bytes, below the minimum the error names. b is refused
        // before it becomes an item, and the error goes to the state.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1000, 1000);
        DelphiOfflineMaps.download(pack("b"), false);
        idle(0);
        assertNull(item(false, "b"));
        assertEquals("Для загрузки нужно не менее 512 МБ свободного места",
            state(false).getString("error"));
    }

    private static Region region(int id, String name, double bytes) {
        // The Region's size is a LocalizedValue whose text is the bytes divided by 1e6 plus " MB",
        // e.g. 2e7 gives "20.0 MB".
        return new Region(id, name, "Russia", new Point(55.7, 37.6),
            new LocalizedValue(bytes, bytes / 1e6 + " MB"));
    }

    @Test
    public void yandexCatalogAndRegionDownloads() throws Exception {
        // Region 101 lists the cities Moscow and Khimki.
        YandexOfflineServer.publish(
            List.of(region(101, "Moscow Oblast", 2e7), region(102, "Moscow", 3e7)),
            Map.of(101, List.of("Moscow", "Khimki")));
        open(NIGHT, false, true);
        // The catalog is empty right after configure and fills once the stub server has answered.
        assertEquals("[]", DelphiOfflineMaps.catalog());
        idle(100);
        settle();
        JSONArray catalog = new JSONArray(DelphiOfflineMaps.catalog());
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.getJSONObject(i);
            entries.append(entry.getString("title")).append('/').append(entry.getString("kind"))
                .append('/').append(entry.getInt("nativeId")).append(' ');
        }
        // Regions come first, then cities. Khimki carries its region's nativeId 101. The city
        // Moscow under 101 gets no entry of its own while a region of that name is listed.
        assertEquals("Moscow Oblast/region/101 Moscow/region/102 Khimki/city/101 ",
            entries.toString());
        // Downloading the Khimki entry fetches region 101 as item yandex:101. The stub reports 42
        // percent and a size within 2 of 8388608 while loading. Once ready, the size is the
        // region's 2e7 bytes with the text "20.0 MB".
        DelphiOfflineMaps.download(catalog.getJSONObject(2).toString(), true);
        idle(0);
        JSONObject item = item(true, "yandex:101");
        assertEquals("loading 42", status(true, "yandex:101"));
        assertEquals(8388608, item.getLong("size"), 2);
        DelphiOfflineMaps.action("yandex:101", "pause", true);
        idle(1000);
        assertEquals("paused 42", status(true, "yandex:101"));
        DelphiOfflineMaps.action("yandex:101", "resume", true);
        until(true, "yandex:101", "ready 100");
        assertEquals(20000000, item(true, "yandex:101").getLong("size"));
        assertEquals("20.0 MB", item(true, "yandex:101").getString("sizeText"));
        DelphiOfflineMaps.action("yandex:101", "delete", true);
        idle(0);
        assertNull(item(true, "yandex:101"));
    }

    @Test
    public void yandexRefusalsAndErrorsReachTheState() throws Exception {
        YandexOfflineServer.publish(
            List.of(region(201, "Big", 8e9), region(202, "Small", 2e7)), Map.of());
        open(NIGHT, false, true);
        // A nativeId alone is enough to download. 8e9 bytes is more than the 4L<<30 free, so it is
        // refused with a space error and no item.
        DelphiOfflineMaps.download("{\"nativeId\":201}", true);
        idle(0);
        assertEquals("Недостаточно места для карты", state(true).getString("error"));
        assertNull(item(true, "yandex:201"));
        // The refusal is switched on and off within one idle, and its error stays in the state.
        YandexOfflineServer.refuse(true);
        idle(0);
        YandexOfflineServer.refuse(false);
        assertEquals("Офлайн-карты Яндекса недоступны: проверьте доступ для ключа и подключение",
            state(true).getString("error"));
        DelphiOfflineMaps.download("{\"nativeId\":202}", true);
        idle(0);
        assertTrue(status(true, "yandex:202").startsWith("loading"));
        // Reconfiguring without yandex pauses the Yandex download, and later Yandex downloads get
        // the unavailable error.
        open(NIGHT, false, false);
        assertTrue(status(true, "yandex:202").startsWith("paused"));
        DelphiOfflineMaps.download("{\"nativeId\":202}", true);
        idle(0);
        assertEquals("Офлайн-карты Яндекса недоступны", state(true).getString("error"));
    }
}
