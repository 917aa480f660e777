/*
 * Hosts a MapLibre MapView inside a FrameLayout and exposes camera, marker, vehicle and route
 * operations that callers may invoke from any thread. Each operation is wrapped in a Runnable and
 * passed to onMapThread, which reposts calls from other threads to the main looper and, on the
 * main thread, queues work until the style has loaded. The style callback sets the start camera,
 * drains that queue in order and redraws the last requested route. buildRoute fetches a driving
 * route over HTTP on a shared background executor, converts it to latitude/longitude pairs and
 * feeds it back through setRoute. The MapView's start, resume, pause and stop calls follow window
 * attachment and visibility through syncLifecycle, and disposeMap shuts the map down for good.
 */
package com.quadero.maplibre;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

/** Native Android MapLibre surface. */
public final class DelphiMapLibreView extends FrameLayout {
    private static final String TAG = "DelphiMapLibre";
    private static final String DEFAULT_STYLE = "https://tiles.openfreemap.org/styles/liberty";
    /**
     * Static, so every instance shares one worker thread and route requests from all views run one
     * at a time in submission order.
     */
    private static final ExecutorService ROUTE_EXECUTOR = Executors.newSingleThreadExecutor();

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 and come from an atomic counter, so addMarker can return an id on any thread
     * before the marker exists.
     */
    private final AtomicInteger markerIds = new AtomicInteger(1);
    /**
     * Read and written only inside onMapThread work, which runs on the main thread.
     */
    private final Map<Integer, Marker> markers = new HashMap<Integer, Marker>();
    /**
     * Holds main-thread work submitted before the style loaded; it is drained once, in submission
     * order, in onStyleLoaded.
     */
    private final List<Runnable> pendingMapWork = new ArrayList<Runnable>();
    private MapLibreMap map;
    private boolean mapReady;
    private boolean disposed;
    private boolean mapStarted;
    private boolean mapResumed;
    /**
     * Cleared in onDetachedFromWindow, where isAttachedToWindow still answers true.
     */
    private boolean attached;
    private Polyline routeLine;
    private Marker carMarker;
    private String routeServiceUrl = "";
    /**
     * Last route JSON requested, or empty for none; queued work reads it at run time, so it always
     * sees the latest value.
     */
    private String pendingRouteJson = "";

    public DelphiMapLibreView(Context context, String styleUrl,
            double latitude, double longitude, double zoom) {
        super(context);
        DelphiMapLibreTexture.initialize(context);
        MapLibreMapOptions options = new MapLibreMapOptions().textureMode(false);
        mapView = new MapView(context, options);
        mapView.setBackgroundColor(Color.TRANSPARENT);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setWillNotDraw(true);
        // No saved state is passed, so the map starts fresh each time the view is built.
        mapView.onCreate(null);
        // A null or blank style argument falls back to DEFAULT_STYLE.
        final String resolvedStyle = styleUrl != null && !styleUrl.trim().isEmpty()
                ? styleUrl : DEFAULT_STYLE;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapLibreMap readyMap) {
                // A view disposed before the map became ready ignores the callback and never sets
                // a style.
                if (disposed) return;
                map = readyMap;
                map.setStyle(resolvedStyle, new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        // The start camera is set before queued work runs, so queued camera calls
                        // animate from this position.
                        map.setCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(latitude, longitude))
                                .zoom(zoom)
                                .build());
                        mapReady = true;
                        // The loop runs over a copy; because mapReady is already true, any
                        // onMapThread call made by that work runs directly instead of adding to
                        // the list.
                        List<Runnable> delayed = new ArrayList<Runnable>(pendingMapWork);
                        pendingMapWork.clear();
                        for (Runnable work : delayed) {
                            work.run();
                        }
                        // Framing is left to the queued setRoute work, as its caller chose.
                        if (!pendingRouteJson.isEmpty()) {
                            // Queued setRoute work has already drawn this route; this second pass
                            // draws the latest JSON once more and replaces the line it added.
                            applyRoute(pendingRouteJson, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * From another thread the call reposts itself, so the readiness check and the queueing both
     * happen on the main thread; disposal is checked on both passes, and work arriving after
     * disposeMap is dropped.
     */
    private void onMapThread(final Runnable work) {
        if (disposed) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mapReady) {
                work.run();
            } else {
                pendingMapWork.add(work);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMapThread(work);
                }
            });
        }
    }

    public void setCenter(final double latitude, final double longitude) {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                map.animateCamera(CameraUpdateFactory.newLatLng(
                        new LatLng(latitude, longitude)));
            }
        });
    }

    public void setZoom(final double zoom) {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        });
    }

    public void setBearing(final double bearing) {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                map.animateCamera(CameraUpdateFactory.bearingTo(bearing));
            }
        });
    }

    public int addMarker(final double latitude, final double longitude, final String title) {
        // The id is returned at once while the marker is created later; a removeMarker issued
        // afterwards goes through the same FIFO path and so runs after the add.
        final int markerId = markerIds.getAndIncrement();
        onMapThread(new Runnable() {
            @Override
            public void run() {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(title == null ? "" : title));
                markers.put(markerId, marker);
            }
        });
        return markerId;
    }

    public void removeMarker(final int markerId) {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                // An unknown or already removed id finds null and does nothing.
                Marker marker = markers.remove(markerId);
                if (marker != null) marker.remove();
            }
        });
    }

    public void setCarPosition(final double latitude, final double longitude,
            final double bearing) {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                LatLng position = new LatLng(latitude, longitude);
                // Reuse the existing car marker once it has been created.
                if (carMarker == null) {
                    carMarker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title("Vehicle"));
                } else {
                    carMarker.setPosition(position);
                }
                // The builder starts from the current camera, so zoom and tilt are kept and only
                // target and bearing change.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder(map.getCameraPosition())
                                .target(position)
                                .bearing(bearing)
                                .build()));
            }
        });
    }

    public void setRoute(final String coordinatesJson, final boolean frameRoute) {
        // The runnable reads the field, not the argument, so if several calls are queued each run
        // draws the newest route; null becomes empty, which applyRoute ignores.
        pendingRouteJson = coordinatesJson == null ? "" : coordinatesJson;
        onMapThread(new Runnable() {
            @Override
            public void run() {
                applyRoute(pendingRouteJson, frameRoute);
            }
        });
    }

    /**
     * Expects a JSON array of [latitude, longitude] pairs, e.g. [[52.0,4.0],[52.1,4.1]] gives a
     * two-point line whose bounds cover both points. Malformed JSON is logged and leaves the
     * current line unchanged.
     */
    private void applyRoute(String coordinatesJson, boolean frameRoute) {
        // map is null before the map is ready and after disposeMap.
        if (map == null || coordinatesJson == null || coordinatesJson.isEmpty()) return;
        try {
            JSONArray pairs = new JSONArray(coordinatesJson);
            List<LatLng> points = new ArrayList<LatLng>(pairs.length());
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (int i = 0; i < pairs.length(); i++) {
                JSONArray pair = pairs.getJSONArray(i);
                LatLng point = new LatLng(pair.getDouble(0), pair.getDouble(1));
                points.add(point);
                bounds.include(point);
            }
            if (routeLine != null) routeLine.remove();
            // With fewer than two points the previous line has been taken off the map and no new
            // one is added.
            if (points.size() < 2) return;
            routeLine = map.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(Color.rgb(22, 135, 255))
                    .width(7f));
            if (frameRoute) {
                // Fits the route bounds with 48 pixels of padding on each side.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 48));
            }
        } catch (Exception exception) {
            Log.e(TAG, "Invalid route coordinate JSON", exception);
        }
    }

    public void clearRoute() {
        // Clearing the field keeps the style-load replay from drawing the route again.
        pendingRouteJson = "";
        onMapThread(new Runnable() {
            @Override
            public void run() {
                if (routeLine != null) {
                    routeLine.remove();
                    routeLine = null;
                }
            }
        });
    }

    public void setRouteServiceURL(String url) {
        // Trailing slashes are stripped, e.g. "base//" becomes "base", so appending the path
        // yields one slash.
        routeServiceUrl = url == null ? "" : url.replaceAll("/+$", "");
    }

    public void buildRoute(final double originLatitude, final double originLongitude,
            final double destinationLatitude, final double destinationLongitude) {
        // Thrown on the calling thread before any background work is queued.
        if (routeServiceUrl.isEmpty()) {
            throw new IllegalStateException("Route service URL is not set");
        }
        // Captured now, so a later setRouteServiceURL does not change a request that is already
        // queued.
        final String serviceUrl = routeServiceUrl;
        ROUTE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                requestRoute(serviceUrl, originLatitude, originLongitude,
                        destinationLatitude, destinationLongitude);
            }
        });
    }

    private void requestRoute(String serviceUrl, double originLatitude,
            double originLongitude, double destinationLatitude,
            double destinationLongitude) {
        HttpURLConnection connection = null;
        try {
            // Longitude comes before latitude in the path; Locale.US forces a dot decimal
            // separator, e.g. latitude 52.5, longitude 13.4 becomes "13.4000000,52.5000000".
            String path = String.format(Locale.US,
                    "/route/v1/driving/%.7f,%.7f;%.7f,%.7f"
                            + "?overview=full&geometries=geojson",
                    originLongitude, originLatitude,
                    destinationLongitude, destinationLatitude);
            connection = (HttpURLConnection) new URL(serviceUrl + path)
                    .openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // A non-200 status throws into the catch below: the failure is logged and no route is
            // drawn or reported to the caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Routing HTTP "
                        + connection.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            try (InputStream stream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }

            JSONObject response = new JSONObject(body.toString());
            // Only the first route is used; a missing key throws and is logged.
            JSONArray coordinates = response.getJSONArray("routes")
                    .getJSONObject(0).getJSONObject("geometry")
                    .getJSONArray("coordinates");
            JSONArray converted = new JSONArray();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray position = coordinates.getJSONArray(i);
                JSONArray mapPoint = new JSONArray();
                // GeoJSON positions are [longitude, latitude]; they are swapped into the
                // [latitude, longitude] order applyRoute reads.
                mapPoint.put(position.getDouble(1)); // latitude
                mapPoint.put(position.getDouble(0)); // longitude
                converted.put(mapPoint);
            }
            // Called on the executor thread; onMapThread moves the drawing to the main thread and
            // the fetched route is framed.
            setRoute(converted.toString(), true);
        } catch (Exception exception) {
            Log.e(TAG, "Route request failed", exception);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void setMapActive(boolean active) {
        if (active) {
            mapView.setVisibility(View.VISIBLE);
            syncLifecycle();
        } else {
            // INVISIBLE keeps the view's layout space; isShown then reports false, so
            // syncLifecycle pauses and stops the map.
            mapView.setVisibility(View.INVISIBLE);
            syncLifecycle();
        }
    }

    /**
     * The map runs only while attached, the window is visible and the map view is shown. Start
     * precedes resume and pause precedes stop. The flags keep each call from repeating. Once
     * disposed, this always takes the stop branch.
     */
    private void syncLifecycle() {
        boolean visibleOnWindow = !disposed && attached
                && getWindowVisibility() == View.VISIBLE && mapView.isShown();
        if (visibleOnWindow) {
            if (!mapStarted) {
                mapView.onStart();
                mapStarted = true;
            }
            if (!mapResumed) {
                mapView.onResume();
                mapResumed = true;
            }
        } else {
            if (mapResumed) {
                mapView.onPause();
                mapResumed = false;
            }
            if (mapStarted) {
                mapView.onStop();
                mapStarted = false;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        syncLifecycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        syncLifecycle();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor changes visibility, which isShown takes into account.
        syncLifecycle();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncLifecycle();
    }

    public void disposeMap() {
        if (disposed) return;
        disposed = true;
        // Runs before onDestroy so pause and stop come first; disposed forces the stop branch.
        syncLifecycle();
        mapView.onDestroy();
        // Dropping the map makes applyRoute return early, and disposed makes onMapThread discard
        // new work.
        map = null;
    }
}
