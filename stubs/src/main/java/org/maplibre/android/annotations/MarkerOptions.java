// Stand-in for MapLibre Android SDK 13.7.1: what a new marker is made from.
package org.maplibre.android.annotations;

public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {
    @Override
    public MarkerOptions getThis() {
        return this;
    }

    @Override
    public Marker getMarker() {
        if (position == null) throw new IllegalStateException("Marker has no position");
        return new Marker(this);
    }
}
