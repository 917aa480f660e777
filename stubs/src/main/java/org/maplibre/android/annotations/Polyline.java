// Stand-in for MapLibre Android SDK 13.7.1: a line through points on the map.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public final class Polyline extends Annotation {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    Polyline(List<LatLng> points, int color, float width) {
        this.points = new ArrayList<>(points);
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
