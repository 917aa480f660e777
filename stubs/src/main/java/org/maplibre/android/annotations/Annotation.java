// Stand-in for MapLibre Android SDK 13.7.1: something drawn on a map (marker or line) that can be
// removed from it again.
package org.maplibre.android.annotations;

import org.maplibre.android.maps.MapLibreMap;

public abstract class Annotation {
    private long id = -1;
    protected MapLibreMap maplibreMap;

    protected Annotation() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMapLibreMap(MapLibreMap maplibreMap) {
        this.maplibreMap = maplibreMap;
    }

    /** Takes it off the map it was added to; a second call does nothing. */
    public void remove() {
        if (maplibreMap == null) return;
        maplibreMap.removeAnnotation(this);
    }
}
