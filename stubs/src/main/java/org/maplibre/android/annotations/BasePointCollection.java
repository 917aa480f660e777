// Stand-in for MapLibre Android SDK 13.7.1: the points of a line annotation.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public abstract class BasePointCollection extends Annotation {
    private final List<LatLng> points = new ArrayList<>();

    protected BasePointCollection() {}

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /** Replaces the points; the map draws the new shape. */
    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
        if (maplibreMap != null) maplibreMap.triggerRepaint();
    }
}
