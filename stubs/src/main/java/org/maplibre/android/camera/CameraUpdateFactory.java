// Stand-in for MapLibre Android SDK 13.7.1: camera updates the project uses, each resolved from the
// map's current camera and size (512-pixel Web Mercator tiles, as MapLibre uses).
package org.maplibre.android.camera;

import com.quadero.stubs.WebMercator;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;

public final class CameraUpdateFactory {
    private static final double TILE_SIZE = 512;
    private static final double MAX_ZOOM = 25.5;

    private CameraUpdateFactory() {}

    public static final CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static final CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static final CameraUpdate zoomTo(double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build();
    }

    public static final CameraUpdate bearingTo(double bearing) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).bearing(bearing).build();
    }

    /**
     * Centres the box and picks the deepest zoom at which it fits inside the map view less the
     * padding (pixels) on each side, north up. Without a view size the zoom is kept.
     */
    public static final CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            double north = mercatorY(bounds.latitudeNorth);
            double south = mercatorY(bounds.latitudeSouth);
            double middle = (north + south) / 2;
            double centreLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * middle))));
            LatLng centre = new LatLng(centreLatitude,
                    (bounds.longitudeEast + bounds.longitudeWest) / 2);
            double zoom = map.getCameraPosition().zoom;
            double width = map.getWidth() - 2.0 * padding;
            double height = map.getHeight() - 2.0 * padding;
            double spanX = (bounds.longitudeEast - bounds.longitudeWest) / 360.0;
            double spanY = south - north;
            if (width > 0 && height > 0 && (spanX > 0 || spanY > 0)) {
                double scale = Math.min(spanX > 0 ? width / (TILE_SIZE * spanX) : Double.MAX_VALUE,
                        spanY > 0 ? height / (TILE_SIZE * spanY) : Double.MAX_VALUE);
                zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
            }
            return new CameraPosition.Builder(map.getCameraPosition()).target(centre).zoom(zoom)
                    .bearing(0).tilt(0).build();
        };
    }

    /** 0 at the north edge of the Web Mercator square, 1 at the south edge. */
    private static double mercatorY(double latitude) {
        return WebMercator.y(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
    }
}
