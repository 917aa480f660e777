/*
 * resolve() first calls refresh(). At most every 30 seconds, refresh() rescans the offline tile
 * database on a background thread and publishes a list of Tiles, one per URL template. resolve()
 * picks from whichever list was last published, so the results of a scan only show on a later
 * call. It prefers the deepest zoom at which the viewport's centre tile is cached, then the best
 * 3x3 neighbour coverage, then the most recent access. The rewritten style is memoized so that an
 * unchanged input and choice skips JSON work.
 */
package com.quadero.maplibre;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the local MapLibre cache metadata and rewrites the map style so that its tile source
 * points at the cached tile template that best covers the viewport.
 */
public final class DelphiMapCache {

  /**
   * A single worker runs scans one at a time, off the caller's thread, and READING keeps at most
   * one scan queued.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean READING = new AtomicBoolean();

  /**
   * Volatile because the worker thread writes these and resolve() reads them.
   */
  private static volatile List<Tiles> inventory;
  private static volatile long checkedAt;
  private static String lastInput;
  private static String lastOutput;
  private static String lastTemplate;
  private static int lastZoom;

  private DelphiMapCache() {}

  public static synchronized String resolve(Context context, String input,
      double latitude, double longitude, double zoom, boolean showDownloaded) {
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || !Double.isFinite(zoom))
      return input;
    refresh(context);
    List<Tiles> known = inventory;
    if (known == null) return "";
    // Clamped to the Web Mercator latitude limit, where the y formula below stays finite.
    double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
    // Wraps into [-180, 180); for example 190 gives (370 % 360 + 360) % 360 - 180 = -170.
    double lon = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    Tiles selected = null;
    int selectedZoom = -1;
    int selectedCoverage = -1;
    for (Tiles tiles : known) {
      int startZoom = Math.min(tiles.maxZoom, Math.max(0, (int) Math.floor(zoom)));
      // Steps down only to the best zoom found so far, because a lower zoom could never win, and
      // stops at the first zoom whose centre tile exists.
      for (int z = startZoom; z >= Math.max(0, selectedZoom); z -= 1) {
        int scale = 1 << z;
        // Slippy-map tile index; at z = 1 with lon 0 and lat 0, x = floor(0.5 * 2) = 1 and
        // mercator is 0.5, so y = 1.
        int x = (int) Math.floor(((lon + 180.0) / 360.0) * scale);
        double radians = Math.toRadians(lat);
        double mercator = (1.0 - Math.log(Math.tan(radians) + 1.0 / Math.cos(radians)) / Math.PI)
            / 2.0;
        int y = Math.max(0, Math.min(scale - 1, (int) Math.floor(mercator * scale)));
        if (!tiles.has(z, x, y, showDownloaded)) continue;
        int coverage = 0;
        // Counts the centre tile and its eight neighbours, for a maximum of 9. x wraps around the
        // antimeridian, and rows off the top or bottom are skipped.
        for (int dx = -1; dx <= 1; dx += 1) {
          for (int dy = -1; dy <= 1; dy += 1) {
            int neighbourX = (x + dx + scale) % scale;
            int neighbourY = y + dy;
            if (neighbourY < 0 || neighbourY >= scale) continue;
            if (tiles.has(z, neighbourX, neighbourY, showDownloaded)) coverage += 1;
          }
        }
        if (z > selectedZoom || z == selectedZoom
            && (coverage > selectedCoverage
            || coverage == selectedCoverage && (selected == null
            || tiles.accessed > selected.accessed))) {
          selected = tiles;
          selectedZoom = z;
          selectedCoverage = coverage;
        }
        break;
      }
    }
    // No tile set has the centre tile at any zoom, so the style is returned unchanged.
    if (selected == null) return input;
    if (input.equals(lastInput) && selected.template.equals(lastTemplate)
        && selectedZoom == lastZoom) {
      return lastOutput;
    }
    try {
      JSONObject style = new JSONObject(input);
      JSONObject sources = style.optJSONObject("sources");
      JSONObject source = sources == null ? null : sources.optJSONObject("openmaptiles");
      // Only a style whose openmaptiles source points at the expected planet URL is rewritten; any
      // other style passes through.
      if (source == null
          || !"https://tiles.openfreemap.org/planet".equals(source.optString("url"))) {
        return input;
      }
      // Dropping url makes the source use the explicit tiles array instead of fetching TileJSON.
      source.remove("url");
      source.put("tiles", new JSONArray().put(selected.template));
      // Limit the source to the zoom levels found in the cache.
      source.put("minzoom", 0);
      source.put("maxzoom", selectedZoom);
      lastInput = input;
      lastTemplate = selected.template;
      lastZoom = selectedZoom;
      lastOutput = style.toString();
      return lastOutput;
    } catch (Exception exception) {
      Log.w("CronyOfflineMaps", "Cannot select cached map style", exception);
      return input;
    }
  }

  private static void refresh(Context context) {
    long now = SystemClock.elapsedRealtime();
    // Returns early while the inventory is younger than 30 seconds, or while another scan already
    // holds READING.
    if (inventory != null && now - checkedAt < 30_000 || !READING.compareAndSet(false, true)) return;
    File source = new File(context.getFilesDir(), "mbgl-offline.db");
    IO.execute(() -> {
      List<Tiles> result = new ArrayList<>();
      try {
        if (source.isFile()) {
          try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
              source.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            Map<String, Tiles> bySource = new HashMap<>();
            // Tiles with data at pixel ratio 1; the last column marks tiles that belong to a
            // downloaded region.
            try (Cursor cursor = database.rawQuery(
                "SELECT url_template,z,x,y,accessed,EXISTS(SELECT 1 FROM region_tiles r "
                    + "WHERE r.tile_id=t.id) FROM tiles t WHERE length(data)>0 "
                    + "AND pixel_ratio=1 AND url_template "
                    + "LIKE 'https://tiles.openfreemap.org/planet/%'", null)) {
              while (cursor.moveToNext()) {
                int z = cursor.getInt(1);
                int x = cursor.getInt(2);
                int y = cursor.getInt(3);
                // Rows with out-of-range coordinates are skipped, and keeping z at 22 or below
                // keeps key() fields from overlapping.
                if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z))
                  continue;
                String template = cursor.getString(0);
                Tiles tiles = bySource.get(template);
                if (tiles == null) {
                  tiles = new Tiles(template);
                  bySource.put(template, tiles);
                }
                (cursor.getInt(5) != 0
                    ? tiles.downloaded : tiles.ambient).add(key(z, x, y));
                tiles.maxZoom = Math.max(tiles.maxZoom, z);
                // The newest access across the set's tiles breaks ties in resolve().
                tiles.accessed = Math.max(tiles.accessed, cursor.getLong(4));
              }
            }
            result.addAll(bySource.values());
          }
        }
        inventory = result;
      } catch (RuntimeException exception) {
        Log.w("CronyOfflineMaps", "Cannot read map cache inventory", exception);
        // After a failed scan, an existing inventory is kept. If there is none, the partial result
        // is published.
        if (inventory == null) inventory = result;
      } finally {
        // Setting checkedAt in finally means even a failed scan waits 30 seconds before the next
        // attempt.
        checkedAt = SystemClock.elapsedRealtime();
        READING.set(false);
      }
    });
  }

  private static long key(int z, int x, int y) {
    // Packs z from bit 58, x from bit 29 and y from bit 0. x and y stay below 2^22, so key(1, 1,
    // 0) is 2^58 + 2^29.
    return ((long) z << 58) | ((long) x << 29) | y;
  }

  private static final class Tiles {
    final String template;
    final Set<Long> ambient = new HashSet<>();
    final Set<Long> downloaded = new HashSet<>();
    int maxZoom;
    long accessed;

    Tiles(String template) {
      this.template = template;
    }

    /**
     * Cached tiles that are not part of a downloaded region always count. Region tiles count only
     * when downloads is true.
     */
    boolean has(int z, int x, int y, boolean downloads) {
      long id = key(z, x, y);
      return ambient.contains(id) || downloads && downloaded.contains(id);
    }
  }
}
