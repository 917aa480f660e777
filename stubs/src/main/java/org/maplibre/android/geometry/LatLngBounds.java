// Stand-in for MapLibre Android SDK 13.7.1: a latitude/longitude box, built from points.
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

public final class LatLngBounds {
    public final double latitudeNorth;
    public final double longitudeEast;
    public final double latitudeSouth;
    public final double longitudeWest;

    public LatLngBounds(double northLatitude, double eastLongitude, double southLatitude,
            double westLongitude) {
        latitudeNorth = northLatitude;
        longitudeEast = eastLongitude;
        latitudeSouth = southLatitude;
        longitudeWest = westLongitude;
    }

    public static final LatLngBounds from(double latNorth, double lonEast, double latSouth,
            double lonWest) {
        // Nothing is checked here, while MapLibre's from throws IllegalArgumentException for NaN
        // or out-of-range latitudes, or north below south.
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth
                + "; W:" + longitudeWest;
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public final Builder include(LatLng latLng) {
            points.add(latLng);
            return this;
        }

        /** The smallest box holding every included point; at least one point is needed. */
        public final LatLngBounds build() {
            // One point is enough here; MapLibre's build throws InvalidLatLngBoundsException when
            // fewer than two points were included.
            if (points.isEmpty()) throw new IllegalStateException("No points included");
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng point : points) {
                north = Math.max(north, point.getLatitude());
                south = Math.min(south, point.getLatitude());
                east = Math.max(east, point.getLongitude());
                west = Math.min(west, point.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
