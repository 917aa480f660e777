// Stand-in for MapLibre Android SDK 13.7.1: the map view. Its native renderer can't load here, so
// this one draws nothing: while the map is started (in texture mode: and has its SurfaceTexture),
// the repaints the map asks for before the next frame become one "frame", reported to the
// finished-frame listeners (with the missing icon images of the loaded style before it), and in
// texture mode also signalled on the SurfaceTexture the way a renderer's buffer swap does.
// Callbacks run on the main looper through this view's post().
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.maplibre.android.MapLibre;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFEFE9E1;

    private final boolean textureMode;
    private final View renderView;
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private final List<OnStyleImageMissingListener> imageListeners = new ArrayList<>();
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new ArrayList<>();
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    /** Missing images already reported for the current style. */
    private final Set<String> reportedImages = new HashSet<>();
    private MapLibreMap map;
    private SurfaceTexture surface;
    private boolean started;
    private boolean destroyed;
    private boolean renderScheduled;
    private int maximumFps;
    private long lastFrameAt;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        if (!MapLibre.hasInstance()) {
            // MapLibre throws MapLibreConfigurationException here rather than
            // IllegalStateException.
            throw new IllegalStateException("Call MapLibre.getInstance before creating a MapView");
        }
        textureMode = options.getTextureMode();
        if (textureMode) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new Renderer());
            renderView = textureView;
        } else {
            renderView = new SurfaceView(context);
        }
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the map; getMapAsync callbacks get it on the main looper. */
    public void onCreate(Bundle savedInstanceState) {
        // The saved state is ignored, while MapLibre's MapView restores the camera and settings it
        // wrote in onSaveInstanceState.
        if (map != null || destroyed) return;
        map = new MapLibreMap(this);
        for (OnMapReadyCallback callback : readyCallbacks) getMapAsync(callback);
        readyCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            readyCallbacks.add(callback);
            return;
        }
        post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onStart() {
        started = true;
        requestRender();
    }

    /**
     * These are empty, so a map that is only paused still draws frames while started; MapLibre's
     * onResume and onPause resume and pause its renderer.
     */
    public void onResume() {}

    public void onPause() {}

    /** A stopped map renders no frames until started again. */
    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        destroyed = true;
        started = false;
        imageListeners.clear();
        frameListeners.clear();
        failListeners.clear();
        readyCallbacks.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Frames come at most this often per second (0 or less: no limit). */
    public void setMaximumFps(int maximumFps) {
        this.maximumFps = maximumFps;
    }

    public View getRenderView() {
        return renderView;
    }

    public void addOnStyleImageMissingListener(OnStyleImageMissingListener listener) {
        imageListeners.add(listener);
    }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.add(listener);
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    void styleLoaded() {
        reportedImages.clear();
    }

    void styleFailed(String message) {
        for (OnDidFailLoadingMapListener listener : new ArrayList<>(failListeners)) {
            listener.onDidFailLoadingMap(message);
        }
    }

    Bitmap drawSnapshot() {
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        return bitmap;
    }

    private boolean canRender() {
        // In SurfaceView mode frames run without waiting for a surface, unlike MapLibre, whose
        // renderer draws only once its surface exists.
        return started && !destroyed && map != null && (!textureMode || surface != null);
    }

    /** Schedules one frame, kept apart from the last by the maximum frame rate. */
    void requestRender() {
        if (renderScheduled || !canRender()) return;
        renderScheduled = true;
        long delay = maximumFps <= 0 ? 0
                : Math.max(0, lastFrameAt + 1000 / maximumFps - SystemClock.uptimeMillis());
        postDelayed(this::renderFrame, delay);
    }

    private void renderFrame() {
        renderScheduled = false;
        if (!canRender()) return;
        long begin = System.nanoTime();
        lastFrameAt = SystemClock.uptimeMillis();
        Style style = map.style;
        if (style != null) {
            for (String image : style.iconImages) {
                if (!reportedImages.add(image)) continue;
                for (OnStyleImageMissingListener listener : new ArrayList<>(imageListeners)) {
                    listener.onStyleImageMissing(image);
                }
            }
        }
        double millis = (System.nanoTime() - begin) / 1e6;
        for (OnDidFinishRenderingFrameListener listener : new ArrayList<>(frameListeners)) {
            listener.onDidFinishRenderingFrame(style != null, millis, millis);
        }
        if (surface != null) swapBuffers(surface);
    }

    /** What a queued buffer makes the platform do: the SurfaceTexture reports a new frame. */
    private static void swapBuffers(SurfaceTexture texture) {
        try {
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative",
                    WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot signal a frame on the surface", exception);
        }
    }

    /** The texture mode render view's listener: the surface it is given is drawn into. */
    private final class Renderer implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surface = texture;
            requestRender();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            requestRender();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (texture == surface) surface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    }

    public interface OnStyleImageMissingListener {
        void onStyleImageMissing(String id);
    }

    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime,
                double frameRenderingTime);
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }
}
