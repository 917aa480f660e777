/*
 * Checks that DelphiMapCache points a style's vector source at tiles already in MapLibre's offline
 * database. The test writes an mbgl-offline.db into the files directory, resolves the style for a
 * point and a zoom, and inspects the openmaptiles source. The source's url must be gone, its tiles
 * template set, minzoom 0 and maxzoom the deepest usable cached level. The first lookup returns an
 * empty string and resolve is polled afterwards, so a result is only available after some delay.
 * Inputs that match no cache come back as the same String instance.
 */
package com.quadero.maplibre;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelphiMapCacheTest {
    private static final String PLANET = "https://tiles.openfreemap.org/planet/";
    private static final String AMBIENT = PLANET + "a/{z}/{x}/{y}.pbf";
    private static final String REGION = PLANET + "r/{z}/{x}/{y}.pbf";
    private static final String STYLE = "{\"version\":8,\"sources\":{\"openmaptiles\":{\"type\":"
            + "\"vector\",\"url\":\"https://tiles.openfreemap.org/planet\"}},\"layers\":[]}";

    /** The offline database as MapLibre leaves it: tiles, and the tiles of downloaded regions. */
    private static void writeOfflineDatabase(Context context) {
        File file = new File(context.getFilesDir(), "mbgl-offline.db");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Only the columns that the inserts below fill matter to the test. The others keep the
            // shape of the real table.
            db.execSQL("CREATE TABLE tiles (id INTEGER PRIMARY KEY, url_template TEXT, pixel_ratio"
                    + " INTEGER, z INTEGER, x INTEGER, y INTEGER, expires INTEGER, modified"
                    + " INTEGER, etag TEXT, data BLOB, compressed INTEGER, accessed INTEGER,"
                    + " must_revalidate INTEGER)");
            db.execSQL("CREATE TABLE region_tiles (region_id INTEGER, tile_id INTEGER)");
            // Around Berlin (52.52, 13.405): z10 550/335, z14 8802/5373, z15 17604/10746.
            Object[][] rows = {
                {1, AMBIENT, 1, 10, 550, 335, new byte[] {1}},
                {2, AMBIENT, 1, 14, 8802, 5373, new byte[] {1}},
                {3, AMBIENT, 2, 16, 35208, 21492, new byte[] {1}},
                {4, AMBIENT, 1, 16, 35208, 21492, new byte[0]},
                {5, REGION, 1, 15, 17604, 10746, new byte[] {1}},
            };
            // Rows 3 and 4 sit at z16, but resolve still reports maxzoom 14, so a pixel ratio of 2
            // and an empty data blob both keep a tile from counting. Row 5 uses the region
            // template and is linked through region_tiles, and it wins only in the call that
            // passes true.
            for (Object[] row : rows) {
                // Values bind in order: id, template, pixel ratio, z, x, y, data. accessed is
                // fixed at 1.
                db.execSQL("INSERT INTO tiles (id, url_template, pixel_ratio, z, x, y, data,"
                        + " accessed) VALUES (?, ?, ?, ?, ?, ?, ?, 1)", row);
            }
            db.execSQL("INSERT INTO region_tiles VALUES (1, 5)");
        }
    }

    private static void assertSource(String template, int maxZoom, String style) throws Exception {
        JSONObject source = new JSONObject(style).getJSONObject("sources")
                .getJSONObject("openmaptiles");
        assertFalse(source.has("url"));
        assertEquals(template, source.getJSONArray("tiles").getString(0));
        assertEquals(maxZoom, source.getInt("maxzoom"));
        assertEquals(0, source.getInt("minzoom"));
    }

    @Test
    public void styleIsPointedAtTheDeepestCachedTiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeOfflineDatabase(context);
        assertEquals("", DelphiMapLibreTexture.cachedStyle(context, STYLE, 52.52, 13.405, 17, false));
        String resolved = "";
        // Polls up to 500 times at 10 ms apart, about five seconds, until resolve returns
        // something non-empty.
        for (int i = 0; i < 500 && resolved.isEmpty(); i++) {
            Thread.sleep(10);
            resolved = DelphiMapCache.resolve(context, STYLE, 52.52, 13.405, 17, false);
        }
        assertSource(AMBIENT, 14, resolved);
        // With true, the z15 region tile is deeper than the z14 ambient tile and is chosen.
        assertSource(REGION, 15, DelphiMapCache.resolve(context, STYLE, 52.52, 13.405, 17, true));
        // At zoom 12, the z14 and z15 tiles are deeper than requested and are skipped, so the z10
        // ambient tile gives maxzoom 10.
        assertSource(AMBIENT, 10, DelphiMapCache.resolve(context, STYLE, 52.52, 13.405, 12, true));

        // assertSame: a NaN latitude, a point with no cached tiles, and a style whose source names
        // another host all return the input object unchanged.
        assertSame(STYLE, DelphiMapCache.resolve(context, STYLE, Double.NaN, 13.4, 17, false));
        assertSame(STYLE, DelphiMapCache.resolve(context, STYLE, -33.9, 151.2, 17, true));
        String other = STYLE.replace("openfreemap.org/planet", "example.org/planet");
        assertSame(other, DelphiMapCache.resolve(context, other, 52.52, 13.405, 17, false));
    }
}
