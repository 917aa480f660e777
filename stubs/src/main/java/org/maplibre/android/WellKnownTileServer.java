// Stand-in for MapLibre Android SDK 13.7.1: the tile server kinds MapLibre.getInstance takes.
package org.maplibre.android;

public enum WellKnownTileServer { Mapbox, MapTiler, MapLibre }
