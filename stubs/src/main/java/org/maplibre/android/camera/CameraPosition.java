// Stand-in for MapLibre Android SDK 13.7.1: an immutable camera (target, zoom, tilt, bearing).
package org.maplibre.android.camera;

import java.util.Objects;

import org.maplibre.android.geometry.LatLng;

/**
 * Unlike MapLibre's CameraPosition, this one has no padding, its Builder has no padding setter,
 * and it is not Parcelable.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CameraPosition)) return false;
        CameraPosition camera = (CameraPosition) other;
        return Objects.equals(target, camera.target) && zoom == camera.zoom
                && tilt == camera.tilt && bearing == camera.bearing;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, zoom, tilt, bearing);
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;

        public Builder() {}

        public Builder(CameraPosition previous) {
            if (previous != null) {
                target = previous.target;
                zoom = previous.zoom;
                tilt = previous.tilt;
                bearing = previous.bearing;
            }
        }

        public final Builder target(LatLng location) {
            target = location;
            return this;
        }

        public final Builder zoom(double value) {
            zoom = value;
            return this;
        }

        public final Builder tilt(double value) {
            tilt = value;
            return this;
        }

        /** Wrapped into [0, 360). */
        public final Builder bearing(double value) {
            bearing = (value % 360 + 360) % 360;
            return this;
        }

        /** Fields never set stay -1 (target null): the map keeps its own value for them. */
        public final CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
