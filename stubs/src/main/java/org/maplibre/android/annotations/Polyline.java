// Stand-in for MapLibre Android SDK 13.7.1: a line through points on the map.
package org.maplibre.android.annotations;

public final class Polyline extends BasePointCollection {
    private int color;
    private float width;

    Polyline() {}

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Stored only, as is width; MapLibre's redraws.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
