/*
 * Drives an off-screen MapLibre MapView in texture mode so that it renders into a SurfaceTexture
 * supplied by the caller rather than into its own window surface. Public methods post their work
 * to the main looper. There the view is created lazily, attached invisibly to the activity's decor
 * view, laid out at the requested size, and started or paused depending on whether it is active
 * and has a surface. Requested style and camera are stored and applied once the map is ready, and
 * revision counters drop stale style loads and snapshots. Other threads poll the frame id, style
 * id, error and missing images, and take snapshot bitmaps under the object monitor.
 */
package com.quadero.maplibre;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashSet;

import org.maplibre.android.MapLibre;
import org.maplibre.android.RenderingEngine;
import org.maplibre.android.WellKnownTileServer;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

public final class DelphiMapLibreTexture {

    private final Context context;
    /**
     * update clamps the size to at least 2, but setGpuSurface assigns it as given; ensureView
     * creates nothing below 2 in either dimension.
     */
    private int width;
    private int height;
    private float pixelRatio;
    private MapView view;
    private SurfaceTexture texture;
    private TextureView.SurfaceTextureListener renderer;
    private MapLibreMap map;
    /**
     * Null while a style is loading; it is set by the style-loaded callback and read by getStyle
     * from other threads.
     */
    private volatile Style style;
    /**
     * applyState reloads the style whenever these two strings differ, so the same string sent
     * again causes no reload.
     */
    private String requestedStyle = "";
    private String appliedStyle = "";
    /**
     * Bumped on each reload; style and snapshot callbacks capture it and discard their result if
     * it has moved on.
     */
    private int styleRevision;
    /**
     * Incremented once per completed style load, so a poller can tell that a new style is in
     * place.
     */
    private volatile int styleId;
    private CameraPosition camera;
    private CameraPosition appliedCamera;
    private boolean active = true;
    private boolean running;
    /**
     * False until a frame finishes after a style has loaded; it is reset on each new style and new
     * surface, and it gates frame counting.
     */
    private boolean rendered;
    private boolean closed;
    private volatile long frameId;
    private volatile String error = "";
    private Bitmap inspectCoverBitmap;
    /**
     * Bumped by setActive and prepareInspect, so a snapshot from an earlier inspection request is
     * thrown away.
     */
    private int inspectionRevision;

    // Last map snapshot, and whether a refill snapshot is in flight.
    private Bitmap cachedFrameBitmap;
    private boolean cachedFramePending;

    /**
     * Every state change runs on this main-looper handler; only the bitmap slots and missingImages
     * are also touched from other threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Counts only frames of the current texture while active, open and past the first rendered
     * frame, so blank frames before a style loads do not advance frameId.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameListener = surfaceTexture -> {
        if (surfaceTexture == texture && active && !closed && rendered) frameId++;
    };

    /**
     * Reinstalls the listener on the current texture and asks for a repaint so that a fresh frame
     * is counted. It runs after window visibility changes and after the surface or active state
     * changes.
     */
    private void restoreFrameListener() {
        if (closed || texture == null || !active) return;
        texture.setOnFrameAvailableListener(frameListener, MAIN);
        if (map != null) map.triggerRepaint();
    }

    public DelphiMapLibreTexture(Context context) {
        this.context = context;
    }

    /**
     * Initialises MapLibre with no API key, the MapLibre tile server and the OpenGL engine;
     * ensureView calls it before each view creation.
     */
    public static void initialize(Context context) {
        MapLibre.getInstance(
                context,
                null,
                WellKnownTileServer.MapLibre,
                RenderingEngine.Type.OPENGL);
    }

    public static String cachedStyle(Context context, String styleUrl, double latitude,
            double longitude, double zoom, boolean showDownloaded) {
        return DelphiMapCache.resolve(context, styleUrl, latitude, longitude, zoom, showDownloaded);
    }

    /**
     * Hands the current snapshot to the caller, who then owns it, and empties the slot. It then
     * posts a refill, so each call returns the snapshot queued by an earlier call; the first call
     * returns null.
     */
    public synchronized Bitmap takeCachedFrame() {
        Bitmap result = cachedFrameBitmap;
        cachedFrameBitmap = null;
        // Only a live, rendered map may refill the slot, with one refill in flight.
        MAIN.post(() -> {
            if (cachedFramePending || closed || !active || !running || !rendered) return;
            MapLibreMap liveMap = map;
            if (liveMap == null) return;
            cachedFramePending = true;
            // Captured so that a snapshot taken across a style change is recycled instead of being
            // stored.
            int expectedStyleRevision = styleRevision;
            liveMap.snapshot(snapshot -> {
                // Cleared before the null check, so a failed snapshot does not block later
                // refills.
                cachedFramePending = false;
                if (snapshot == null) return;
                synchronized (this) {
                    if (closed || !active || expectedStyleRevision != styleRevision) {
                        snapshot.recycle();
                        return;
                    }
                    if (cachedFrameBitmap != null) cachedFrameBitmap.recycle();
                    // The slot always holds a mutable ARGB_8888 bitmap; when a copy is made, the
                    // immutable original is recycled at once.
                    cachedFrameBitmap = snapshot.isMutable()
                            ? snapshot
                            : snapshot.copy(Bitmap.Config.ARGB_8888, true);
                    if (cachedFrameBitmap != snapshot) snapshot.recycle();
                }
            });
        });
        return result;
    }

    /**
     * Does nothing if the view already exists or the size is under 2x2. The view's own TextureView
     * listener is kept as renderer so that the caller's SurfaceTexture can be fed to it directly.
     * The view is added to the decor view, which requires the context to be an Activity; the
     * callers catch a failed cast and record it as the error.
     */
    private void ensureView() {
        if (view != null || width < 2 || height < 2) return;
        initialize(context);
        DetachedMapView detachedView = new DetachedMapView(context, new MapLibreMapOptions()
                .textureMode(true)
                .pixelRatio(pixelRatio)
                .compassEnabled(false)
                .logoEnabled(false)
                .attributionEnabled(false));
        view = detachedView;
        detachedView.setWindowVisibilityCallback(this::restoreFrameListener);
        view.onCreate(null);
        view.setMaximumFps(60);
        renderer = ((TextureView) view.getRenderView()).getSurfaceTextureListener();
        Log.d("MapLibreGPU", "renderer=" + RenderingEngine.getCurrentType());
        // Without this listener no surface can be handed to the map; the exception is recorded as
        // the error by update or setGpuSurface.
        if (renderer == null) throw new IllegalStateException("No TextureView renderer");
        // The view sits in the window at the requested size but shows nothing on screen; its
        // frames go to the supplied texture.
        view.setVisibility(View.INVISIBLE);
        ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(
                view,
                new ViewGroup.LayoutParams(width, height));

        view.addOnStyleImageMissingListener(id -> {
            synchronized (missingImages) {
                // Capped at 128 ids between drains by getMissingImages; repeated ids collapse in
                // the set.
                if (missingImages.size() < 128) missingImages.add(id);
            }
        });
        view.addOnDidFinishRenderingFrameListener((full, ns, command) -> {
            // The first finished frame after a style loads enables frame counting, and the repaint
            // produces a frame that is counted.
            if (style != null && !rendered) {
                Log.d("MapLibreGPU", "rendered first");
                rendered = true;
                if (map != null) map.triggerRepaint();
            }
        });
        view.addOnDidFailLoadingMapListener(message -> error = message);
        // A map that arrives after close is ignored; otherwise applyState applies whatever style
        // and camera have been requested so far.
        view.getMapAsync(nextMap -> {
            if (closed) return;
            Log.d("MapLibreGPU", "map ready");
            map = nextMap;
            applyState();
        });
        layoutView();

        // Starts the map lifecycle only if a texture is already present; otherwise setGpuSurface
        // starts it later.
        syncActive();
    }

    /**
     * Sends post, postDelayed and removeCallbacks to a private main-looper handler, so queued work
     * runs whatever the view's attachment state, and clearPendingUi can drop all of it at close.
     */
    private static final class DetachedMapView extends MapView {
        private final Handler ui = new Handler(Looper.getMainLooper());
        private Runnable windowVisibilityCallback;

        DetachedMapView(Context context, MapLibreMapOptions options) {
            super(context, options);
        }

        @Override
        public boolean post(Runnable action) {
            return ui.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delayMillis) {
            return ui.postDelayed(action, delayMillis);
        }

        @Override
        public boolean removeCallbacks(Runnable action) {
            ui.removeCallbacks(action);
            return true;
        }

        void setWindowVisibilityCallback(Runnable callback) {
            windowVisibilityCallback = callback;
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Posted rather than run directly, so the listener is restored after the visibility
            // change has been processed.
            if (windowVisibilityCallback != null) ui.post(windowVisibilityCallback);
        }

        void clearPendingUi() {
            // Drops all work still queued through this view's handler.
            ui.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Forces an exact measure and layout at the current size now, instead of waiting for a layout
     * pass.
     */
    private void layoutView() {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && (params.width != width || params.height != height)) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * The view runs exactly when it is active, open and has a texture; start/resume and pause/stop
     * are mirrored, and the running flag prevents duplicate lifecycle calls.
     */
    private void syncActive() {
        if (view == null) return;
        boolean shouldRun = active && !closed && texture != null;
        if (shouldRun && !running) {
            view.onStart();
            view.onResume();
            running = true;
        } else if (!shouldRun && running) {
            view.onPause();
            view.onStop();
            running = false;
        }
    }

    /**
     * A style change clears the loaded style, the rendered flag, the cached frame and the missing
     * images. For example, if style A is requested and B follows before A loads, the revision goes
     * to 1 and then 2, and A's callback sees 1 != 2 and returns. The camera is set again after
     * each load and otherwise only when it differs from the last one applied.
     */
    private void applyState() {
        if (map == null || closed) return;
        if (!requestedStyle.equals(appliedStyle)) {
            appliedStyle = requestedStyle;
            style = null;
            rendered = false;
            synchronized (this) {
                if (cachedFrameBitmap != null) cachedFrameBitmap.recycle();
                cachedFrameBitmap = null;
            }
            synchronized (missingImages) {
                missingImages.clear();
            }
            int revision = ++styleRevision;
            Style.Builder builder = new Style.Builder();
            // A string starting with "{" is treated as inline style JSON; anything else is treated
            // as a URI.
            if (requestedStyle.startsWith("{")) builder.fromJson(requestedStyle);
            else builder.fromUri(requestedStyle);
            map.setStyle(builder, loadedStyle -> {
                if (closed || revision != styleRevision) return;
                Log.d("MapLibreGPU", "style ready");
                style = loadedStyle;
                styleId++;
                if (camera != null) map.setCameraPosition(camera);
                map.triggerRepaint();
            });
        }
        if (camera != null && !camera.equals(appliedCamera)) {
            map.setCameraPosition(camera);
            appliedCamera = camera;
        }
    }

    /**
     * A null style keeps the previous request, while the camera is always replaced and a null
     * camera is simply not applied. A wrong camera type throws ClassCastException, which is
     * recorded as the error. sizeChanged compares the raw request, so with a width of 2, a request
     * of 1 still counts as a change even though the clamped width stays 2.
     */
    public void update(int nextWidth, int nextHeight, float nextRatio, String nextStyle, Object nextCamera) {
        MAIN.post(() -> {
            if (closed) return;
            try {
                boolean sizeChanged = width != nextWidth || height != nextHeight;
                width = Math.max(2, nextWidth);
                height = Math.max(2, nextHeight);
                pixelRatio = nextRatio;
                if (nextStyle != null) requestedStyle = nextStyle;
                camera = (CameraPosition) nextCamera;
                ensureView();
                if (sizeChanged) {
                    layoutView();
                    // Tells the renderer that the existing texture now has the new size.
                    if (texture != null) renderer.onSurfaceTextureSizeChanged(texture, width, height);
                }
                applyState();
            } catch (RuntimeException e) {
                error = e.toString();
            }
        });
    }

    /**
     * Nulls the field first, so the frame listener ignores this texture and a repeated call
     * returns early. The texture is released even if destroying it fails, and syncActive then
     * pauses the map.
     */
    private void clearSurface() {
        if (texture == null) return;
        SurfaceTexture captured = texture;
        texture = null;
        try {
            captured.setOnFrameAvailableListener(null);
            if (renderer != null) renderer.onSurfaceTextureDestroyed(captured);
        } catch (RuntimeException e) {
            error = e.toString();
        } finally {
            try {
                captured.release();
            } finally {
                syncActive();
            }
        }
    }

    /**
     * Takes ownership of surfaceTexture: it is released if the object is already closed or if
     * setup fails.
     */
    public void setGpuSurface(SurfaceTexture surfaceTexture, int nextWidth, int nextHeight) {
        MAIN.post(() -> {
            if (closed) {
                surfaceTexture.release();
                return;
            }
            try {
                clearSurface();
                width = nextWidth;
                height = nextHeight;
                ensureView();
                error = "";
                texture = surfaceTexture;
                // Frames of the new surface are not counted until a frame finishes rendering on
                // it.
                rendered = false;
                TextureView textureView = (TextureView) view.getRenderView();
                textureView.setSurfaceTexture(surfaceTexture);
                surfaceTexture.setOnFrameAvailableListener(frameListener, MAIN);
                layoutView();
                Log.d("MapLibreGPU", "surface active=" + active + " running=" + running);
                renderer.onSurfaceTextureAvailable(surfaceTexture, width, height);
                syncActive();
                applyState();
                restoreFrameListener();
                // Restored now and again after the work already queued has run.
                MAIN.post(this::restoreFrameListener);
            } catch (RuntimeException e) {
                error = e.toString();
                // If the failure came before the texture was stored, it is released here;
                // otherwise clearSurface releases it.
                if (texture != surfaceTexture) surfaceTexture.release();
                clearSurface();
            }
        });
    }

    public void clearGpuSurface() {
        MAIN.post(this::clearSurface);
    }

    /**
     * These getters read volatile fields and may be called from any thread.
     */
    public long getGpuFrameId() {
        return frameId;
    }

    public String getGpuError() {
        return error;
    }

    public int getStyleId() {
        return styleId;
    }

    public Object getStyle() {
        return style;
    }

    private final LinkedHashSet<String> missingImages = new LinkedHashSet<>();

    /**
     * Drains the set: returns the ids in arrival order, joined by newlines, or an empty string if
     * there are none.
     */
    public String getMissingImages() {
        synchronized (missingImages) {
            String result = String.join("\n", missingImages);
            missingImages.clear();
            return result;
        }
    }

    /**
     * Any pending inspection is invalidated and its cover discarded before the map is started or
     * paused.
     */
    public void setActive(boolean nextActive) {
        MAIN.post(() -> {
            inspectionRevision++;
            discardInspectCover();
            active = nextActive;
            syncActive();
            if (nextActive) MAIN.post(this::restoreFrameListener);
        });
    }

    private synchronized void discardInspectCover() {
        if (inspectCoverBitmap != null) inspectCoverBitmap.recycle();
        inspectCoverBitmap = null;
    }

    /**
     * Hands the cover to the caller, or returns null if none is ready.
     */
    public synchronized Bitmap takeInspectCover() {
        Bitmap result = inspectCoverBitmap;
        inspectCoverBitmap = null;
        return result;
    }

    /**
     * Takes ownership of delphiCapture and recycles it on every path. The cover is stored only if
     * no later inspection request or setActive has changed the revision.
     */
    public void prepareInspect(Bitmap delphiCapture) {
        MAIN.post(() -> {
            int revision = ++inspectionRevision;
            discardInspectCover();
            if (closed || map == null || !running) {
                if (delphiCapture != null) delphiCapture.recycle();
                return;
            }
            // Draws the supplied capture over a map snapshot to build the cover bitmap.
            map.snapshot(mapSnapshot -> {
                try {
                    if (mapSnapshot == null) return;
                    // A stale snapshot, or the original of a copy, is recycled as on the
                    // cached-frame path.
                    if (closed || revision != inspectionRevision) {
                        mapSnapshot.recycle();
                        return;
                    }
                    Bitmap combined = mapSnapshot.isMutable()
                            ? mapSnapshot
                            : mapSnapshot.copy(Bitmap.Config.ARGB_8888, true);
                    if (combined != mapSnapshot) mapSnapshot.recycle();
                    if (delphiCapture != null) {
                        // The capture is drawn at the origin without scaling onto the map
                        // snapshot.
                        new Canvas(combined).drawBitmap(delphiCapture, 0f, 0f, null);
                    }
                    synchronized (this) {
                        inspectCoverBitmap = combined;
                    }
                } catch (RuntimeException e) {
                    Log.d("MapLibreGPU", "inspect cover: " + e);
                } finally {
                    if (delphiCapture != null) delphiCapture.recycle();
                }
            });
        });
    }


    /**
     * Runs once. Bitmaps are dropped and the surface cleared before the view is destroyed, and its
     * queued UI work, listener and parent link are removed. Nested finally blocks keep the
     * teardown going if an earlier step throws.
     */
    public void close() {
        MAIN.post(() -> {
            if (closed) return;
            closed = true;
            active = false;
            discardInspectCover();
            synchronized (this) {
                if (cachedFrameBitmap != null) cachedFrameBitmap.recycle();
                cachedFrameBitmap = null;
            }
            try {
                clearSurface();
                syncActive();
            } finally {
                try {
                    if (view != null) {
                        ((DetachedMapView) view).setWindowVisibilityCallback(null);
                        try {
                            view.onDestroy();
                        } finally {
                            ((DetachedMapView) view).clearPendingUi();
                        }
                    }
                } finally {
                    if (view != null) {
                        ((TextureView) view.getRenderView()).setSurfaceTextureListener(null);
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                    view = null;
                    map = null;
                    style = null;
                    renderer = null;
                }
            }
        });
    }
}
