// Stand-in for MapLibre Android SDK 13.7.1: told once a MapView's map can be used.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap mapLibreMap);
}
