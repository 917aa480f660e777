// Replacement for Yandex MapKit's offline cache region (MapKit is not served): what the server
// publishes about one downloadable region.
package com.yandex.mapkit.offline_cache;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.geometry.Point;

public class Region {
    private final int id;
    private final String name;
    private final String country;
    private final Point center;
    private final LocalizedValue size;

    public Region(int id, String name, String country, Point center, LocalizedValue size) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.center = center;
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public Point getCenter() {
        return center;
    }

    /** The region's data size in bytes, with its text. */
    public LocalizedValue getSize() {
        return size;
    }
}
