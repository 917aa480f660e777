// Stand-in for MapLibre Android SDK 13.7.1 (org.maplibre.gl:android-sdk): what an offline region
// covers, with the getters the project and the offline stand-in read.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();

    String getStyleURL();

    double getMinZoom();

    double getMaxZoom();
}
