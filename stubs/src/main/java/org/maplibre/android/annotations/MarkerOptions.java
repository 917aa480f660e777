// Stand-in for MapLibre Android SDK 13.7.1: what a new marker is made from.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public Marker getMarker() {
        if (position == null) throw new IllegalStateException("Marker has no position");
        return new Marker(position, title);
    }
}
