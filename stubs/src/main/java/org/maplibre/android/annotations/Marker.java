// Stand-in for MapLibre Android SDK 13.7.1: a point marker on the map.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class Marker extends Annotation {
    private LatLng position;
    private String title;

    public Marker(BaseMarkerOptions baseMarkerOptions) {
        position = baseMarkerOptions.position;
        title = baseMarkerOptions.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Moves the marker; the map draws it at the new place. */
    public void setPosition(LatLng position) {
        this.position = position;
        if (maplibreMap != null) maplibreMap.triggerRepaint();
    }
}
