// Stand-in for MapLibre Android SDK 13.7.1: the options a MapView is created with.
package org.maplibre.android.maps;

public class MapLibreMapOptions {
    private boolean textureMode;
    private float pixelRatio;
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;

    public MapLibreMapOptions textureMode(boolean textureMode) {
        this.textureMode = textureMode;
        return this;
    }

    public MapLibreMapOptions pixelRatio(float pixelRatio) {
        this.pixelRatio = pixelRatio;
        return this;
    }

    /**
     * These flags are stored but never read back, unlike MapLibre, where they show or hide the
     * compass, logo and attribution.
     */
    public MapLibreMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public MapLibreMapOptions logoEnabled(boolean enabled) {
        logoEnabled = enabled;
        return this;
    }

    public MapLibreMapOptions attributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
        return this;
    }

    public boolean getTextureMode() {
        return textureMode;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }
}
