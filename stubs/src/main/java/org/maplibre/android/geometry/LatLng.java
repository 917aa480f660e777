// Stand-in for MapLibre Android SDK 13.7.1: a geographic position.
package org.maplibre.android.geometry;

public final class LatLng {
    private double latitude;
    private double longitude;

    /**
     * Unlike MapLibre's LatLng, which throws IllegalArgumentException, this accepts a NaN or
     * out-of-range latitude and a NaN or infinite longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LatLng && ((LatLng) other).latitude == latitude
                && ((LatLng) other).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
