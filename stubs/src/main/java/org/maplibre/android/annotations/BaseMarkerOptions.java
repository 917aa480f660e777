// Stand-in for MapLibre Android SDK 13.7.1: the builder part all marker options share.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public abstract class BaseMarkerOptions<U extends Marker, T extends BaseMarkerOptions<U, T>> {
    protected LatLng position;
    protected String title;

    public T position(LatLng position) {
        this.position = position;
        return getThis();
    }

    public T title(String title) {
        this.title = title;
        return getThis();
    }

    public abstract T getThis();

    public abstract U getMarker();
}
