// Stand-in for MapLibre Android SDK 13.7.1: a camera change, resolved against the map it moves.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap mapLibreMap);
}
