/*
 * Tests DelphiMapLibreView, which holds a MapView as its first child. attach shows the activity's
 * window and adds the view at 400 by 300. map() gets the MapLibreMap through getMapAsync and idles
 * the main looper, so the style loads and queued work runs. The tests cover calls made before the
 * map is ready, drawing and framing a route, pausing and detaching, disposal, and building routes
 * against a local stub server that handles requests one at a time.
 */
package com.quadero.maplibre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.quadero.stubs.OsrmRouteServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelphiMapLibreViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private DelphiMapLibreView attach(DelphiMapLibreView view) {
        // The window manager's part: the launcher's window is shown.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        activity.addContentView(view, new LayoutParams(400, 300));
        return view;
    }

    private static MapLibreMap map(DelphiMapLibreView view) {
        // A one-element array lets the lambda hand back the map. It stays null if the map is not
        // ready after idling.
        MapLibreMap[] map = new MapLibreMap[1];
        ((MapView) view.getChildAt(0)).getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPoint(double lat, double lon, LatLng point) {
        // A 1e-6 degree tolerance absorbs the conversion of coordinates inside the map.
        assertEquals(lat, point.getLatitude(), 1e-6);
        assertEquals(lon, point.getLongitude(), 1e-6);
    }

    @Test
    public void workQueuedBeforeStyleRunsInOrder() {
        // A blank style string falls back to the default style URI checked below. Every call that
        // follows is made before the map exists.
        DelphiMapLibreView view = attach(new DelphiMapLibreView(activity, " ", 52.5, 13.4, 12));
        // Marker ids count up from 1. A null title shows as "" on the map.
        assertEquals(1, view.addMarker(52.5, 13.4, "A"));
        assertEquals(2, view.addMarker(52.6, 13.5, null));
        view.removeMarker(1);
        // Removing an id that was never handed out does nothing.
        view.removeMarker(7);
        view.setZoom(15);
        view.setBearing(90);
        // The queued calls run in order once the map is ready. Marker 1 is added and then removed,
        // leaving only marker 2 at the start position.
        MapLibreMap map = map(view);
        assertEquals("https://tiles.openfreemap.org/styles/liberty", map.getStyle().getUri());
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("", markers.get(0).getTitle());
        assertPoint(52.5, 13.4, map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(90, map.getCameraPosition().bearing, 0);

        view.setCarPosition(52.0, 13.0, 45);
        // The second call moves the same "Vehicle" marker instead of adding one, so there are two
        // markers. The bearing follows the car's heading of 180.
        view.setCarPosition(52.1, 13.1, 180);
        // setCenter moves the target but keeps zoom 15.
        view.setCenter(50, 10);
        assertEquals(2, map.getMarkers().size());
        Marker car = map.getMarkers().get(1);
        assertEquals("Vehicle", car.getTitle());
        assertPoint(52.1, 13.1, car.getPosition());
        assertPoint(50, 10, map.getCameraPosition().target);
        assertEquals(180, map.getCameraPosition().bearing, 0);
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void routeIsDrawnFramedKeptAndCleared() {
        DelphiMapLibreView view = attach(new DelphiMapLibreView(activity, "asset://x.json", 0, 0, 3));
        // The route is a JSON array of [lat, lon] pairs, so [12,24] becomes latitude 12, longitude
        // 24. false leaves the camera at zoom 3.
        view.setRoute("[[10,20],[12,24],[11,22]]", false);
        MapLibreMap map = map(view);
        assertEquals("asset://x.json", map.getStyle().getUri());
        assertEquals(3, map.getCameraPosition().zoom, 0);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertPoint(12, 24, map.getPolylines().get(0).getPoints().get(1));
        // true frames the route. For a 400 by 300 view the camera centres on latitude 10.5 at zoom
        // about 7.14. The old line is replaced, not kept.
        view.setRoute("[[10,20],[11,21]]", true);
        assertEquals(1, map.getPolylines().size());
        assertEquals(10.5, map.getCameraPosition().target.getLatitude(), 0.01);
        assertEquals(7.14, map.getCameraPosition().zoom, 0.01);
        // Malformed JSON leaves the previous two-point route in place.
        view.setRoute("[[10,20],[oops", true);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // A single point draws no line and clears the route.
        view.setRoute("[[10,20]]", false);
        assertTrue(map.getPolylines().isEmpty());
        view.setRoute("[[10,20],[11,21]]", false);
        view.clearRoute();
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void mapActivityAndDisposal() {
        DelphiMapLibreView view = attach(new DelphiMapLibreView(activity, null, 0, 0, 3));
        MapLibreMap map = map(view);
        // Counts the frames that finish rendering.
        int[] frames = {0};
        ((MapView) view.getChildAt(0)).addOnDidFinishRenderingFrameListener((full, a, b) -> frames[0]++);
        map.triggerRepaint();
        idle();
        assertEquals(1, frames[0]);
        // An inactive map ignores repaints. Turning it active again renders the missed frame once.
        view.setMapActive(false);
        map.triggerRepaint();
        idle();
        assertEquals(1, frames[0]);
        view.setMapActive(true);
        idle();
        assertEquals(2, frames[0]);
        map.triggerRepaint();
        ((ViewGroup) view.getParent()).removeView(view);
        idle();
        assertEquals(2, frames[0]);
        attach(view);
        idle();
        assertEquals(3, frames[0]);
        // After disposeMap, markers, routes and repaints are ignored.
        view.disposeMap();
        view.addMarker(1, 1, "late");
        view.setRoute("[[10,20],[11,21]]", true);
        map.triggerRepaint();
        idle();
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(3, frames[0]);
    }

    @Test
    public void buildRouteDrawsTheServersRoute() throws Exception {
        DelphiMapLibreView view = attach(new DelphiMapLibreView(activity, null, 0, 0, 3));
        DelphiMapLibreView other = attach(new DelphiMapLibreView(activity, null, 0, 0, 3));
        // buildRoute throws IllegalStateException while the map is not ready.
        assertThrows(IllegalStateException.class, () -> view.buildRoute(1, 2, 3, 4));
        MapLibreMap map = map(view);
        MapLibreMap otherMap = map(other);
        try (OsrmRouteServer server = new OsrmRouteServer()) {
            view.setRouteServiceURL(server.url() + "/");
            // The stub returns five points from start to end with the midpoint in the middle, and
            // the camera centres on longitude 13.5.
            view.buildRoute(52.5, 13.4, 52.6, 13.6);
            awaitRoute(map);
            List<LatLng> points = map.getPolylines().get(0).getPoints();
            assertEquals(5, points.size());
            assertPoint(52.5, 13.4, points.get(0));
            assertPoint(52.55, 13.5, points.get(2));
            assertPoint(52.6, 13.6, points.get(4));
            assertEquals(13.5, map.getCameraPosition().target.getLongitude(), 1e-6);
            // Requests run one at a time in order: once the other view's route is drawn, the
            // failed request before it has ended.
            view.setRouteServiceURL(server.url() + "/missing");
            view.buildRoute(1, 2, 3, 4);
            other.setRouteServiceURL(server.url());
            other.buildRoute(1, 2, 3, 4);
            awaitRoute(otherMap);
            // The same LatLng object is still in place, so the failed request left the drawn route
            // alone.
            assertSame(points.get(2), map.getPolylines().get(0).getPoints().get(2));
        }
    }

    private static void awaitRoute(MapLibreMap map) throws InterruptedException {
        // Polls up to 500 times at 10 ms apart, idling the main looper each time so posted results
        // reach the map.
        for (int i = 0; i < 500 && map.getPolylines().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, map.getPolylines().size());
    }
}
