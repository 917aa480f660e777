// Stand-in for MapLibre Android SDK 13.7.1: the map a MapView shows. It holds the style, camera,
// markers and lines a caller gives it and asks its view to draw a frame on each change; style
// loads and snapshots answer on the main looper through the view, as MapLibre's do.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.maplibre.android.annotations.Annotation;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private long nextAnnotationId;
    private int styleRequest;
    Style style;

    MapLibreMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(uri), callback);
    }

    /**
     * Drops the current style and loads the new one on the main looper; only the latest request
     * completes. A style that cannot be read reaches the view's failed-load listeners instead.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        final int request = ++styleRequest;
        mapView.post(() -> {
            if (request != styleRequest || mapView.isDestroyed()) return;
            Style loaded;
            try {
                loaded = builder.build();
            } catch (JSONException exception) {
                mapView.styleFailed(exception.getMessage());
                return;
            }
            style = loaded;
            mapView.styleLoaded();
            if (callback != null) callback.onStyleLoaded(loaded);
            triggerRepaint();
        });
    }

    /** The loaded style, null while one is loading. */
    public Style getStyle() {
        return style;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** Fields the position leaves unset (null target, negative values) keep their current value. */
    public void setCameraPosition(CameraPosition position) {
        camera = new CameraPosition(position.target != null ? position.target : camera.target,
                position.zoom >= 0 ? position.zoom : camera.zoom,
                position.tilt >= 0 ? position.tilt : camera.tilt,
                position.bearing >= 0 ? position.bearing : camera.bearing);
        triggerRepaint();
    }

    /** The stand-in has no animation: the camera lands on the update's end position at once. */
    public final void animateCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        add(marker);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        Polyline polyline = polylineOptions.getPolyline();
        add(polyline);
        polylines.add(polyline);
        return polyline;
    }

    private void add(Annotation annotation) {
        annotation.setId(nextAnnotationId++);
        annotation.setMapLibreMap(this);
        triggerRepaint();
    }

    public void removeAnnotation(Annotation annotation) {
        if (markers.remove(annotation) | polylines.remove(annotation)) {
            annotation.setMapLibreMap(null);
            triggerRepaint();
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A plain bitmap of the view's size, or null while the view has no size. */
    public void snapshot(SnapshotReadyCallback callback) {
        mapView.post(() -> callback.onSnapshotReady(mapView.drawSnapshot()));
    }

    public void triggerRepaint() {
        mapView.requestRender();
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
