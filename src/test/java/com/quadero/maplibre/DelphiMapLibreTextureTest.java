/*
 * Drives DelphiMapLibreTexture inside an Activity. update adds a MapView to the window's decor
 * view, setGpuSurface gives it a SurfaceTexture so frame ids start counting, and close removes the
 * view again. run() advances the main looper 200 ms at a time so posted work completes between
 * steps. The assertions cover frame and style ids, one-shot reads of missing images, cached frames
 * and inspect covers, pausing through setActive, and failures reported as text through getGpuError
 * instead of thrown.
 */
package com.quadero.maplibre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelphiMapLibreTextureTest {
    private static final String STYLE = "{\"version\":8,\"sources\":{},\"layers\":["
            + "{\"id\":\"a\",\"type\":\"symbol\",\"layout\":{\"icon-image\":\"fuel\"}},"
            + "{\"id\":\"b\",\"type\":\"symbol\",\"layout\":{\"icon-image\":\"park\"}}]}";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The target is fixed at 52, 13 and only the zoom changes, so each update is a camera move.
     */
    private static CameraPosition camera(double zoom) {
        return new CameraPosition.Builder().target(new LatLng(52, 13)).zoom(zoom).build();
    }

    private static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void framesSnapshotsAndTeardown() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        DelphiMapLibreTexture texture = new DelphiMapLibreTexture(activity);
        texture.update(300, 200, 1f, STYLE, camera(10));
        run();
        // The MapView is appended after the decor view's existing children, so it sits at index
        // children.
        MapView mapView = (MapView) decor.getChildAt(children);
        // No frame is counted until a GPU surface is given.
        assertEquals(0, texture.getGpuFrameId());
        texture.setGpuSurface(new SurfaceTexture(1), 300, 200);
        run();
        long frame = texture.getGpuFrameId();
        assertTrue(frame > 0);
        assertEquals(1, texture.getStyleId());
        assertEquals("", texture.getGpuError());
        // Missing images are joined by newlines in the order the style's layers ask for them.
        // Reading them clears the list, so the next read is empty.
        assertEquals("fuel\npark", texture.getMissingImages());
        assertEquals("", texture.getMissingImages());

        // The cached frame is not ready at once. After another run it is a bitmap the size passed
        // to update, 300 by 200, and it can be taken only once.
        assertNull(texture.takeCachedFrame());
        run();
        Bitmap cached = texture.takeCachedFrame();
        assertEquals(300, cached.getWidth());
        assertEquals(200, cached.getHeight());
        assertNull(texture.takeCachedFrame());

        Bitmap capture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.RED);
        // The cover shows the red capture at (5, 5), inside its 10 by 10 area, and map content at
        // (50, 50). The capture bitmap is recycled, so it must not be used after this call.
        texture.prepareInspect(capture);
        run();
        Bitmap cover = texture.takeInspectCover();
        assertEquals(Color.RED, cover.getPixel(5, 5));
        assertNotEquals(Color.RED, cover.getPixel(50, 50));
        assertTrue(capture.isRecycled());
        assertNull(texture.takeInspectCover());

        // A null style keeps the current one. The camera change alone draws a new frame.
        texture.update(300, 200, 1f, null, camera(11));
        run();
        assertTrue(texture.getGpuFrameId() > frame);
        texture.setActive(false);
        run();
        frame = texture.getGpuFrameId();
        // While inactive, updates do not advance the frame id. Turning it active again renders at
        // once.
        texture.update(300, 200, 1f, null, camera(12));
        run();
        assertEquals(frame, texture.getGpuFrameId());
        texture.setActive(true);
        run();
        assertTrue(texture.getGpuFrameId() > frame);

        texture.close();
        run();
        assertEquals(children, decor.getChildCount());
        // After close the MapView is gone from the decor view and its render TextureView has no
        // listener. Later updates draw nothing, and no cached frame is left.
        assertNull(((TextureView) mapView.getRenderView()).getSurfaceTextureListener());
        frame = texture.getGpuFrameId();
        texture.update(300, 200, 1f, null, camera(13));
        run();
        assertEquals(frame, texture.getGpuFrameId());
        assertNull(texture.takeCachedFrame());
    }

    @Test
    public void failuresLandInGpuError() {
        DelphiMapLibreTexture texture = new DelphiMapLibreTexture(activity);
        // A truncated style JSON puts a message in getGpuError and leaves the style id at 0.
        texture.update(300, 200, 1f, "{\"layers\":", camera(10));
        run();
        assertNotEquals("", texture.getGpuError());
        assertEquals(0, texture.getStyleId());
        // The camera argument is an Object. A String ends as a ClassCastException in getGpuError,
        // not as a thrown exception.
        texture.update(300, 200, 1f, null, "not a camera");
        run();
        assertTrue(texture.getGpuError().contains("ClassCastException"));

        // Built on the Application instead of an Activity, update also ends with a
        // ClassCastException in getGpuError.
        DelphiMapLibreTexture detached = new DelphiMapLibreTexture(RuntimeEnvironment.getApplication());
        detached.update(300, 200, 1f, STYLE, null);
        run();
        assertTrue(detached.getGpuError().contains("ClassCastException"));
    }
}
