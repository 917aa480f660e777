// Shared by the MapLibre stand-in's camera and offline classes (not a stand-in itself): the Web
// Mercator projection's vertical position, which both need for tile and camera maths.
package com.quadero.stubs;

public final class WebMercator {
    private WebMercator() {}

    /** 0 at the north edge of the Web Mercator square, 1 at the south edge; callers clamp. */
    public static double y(double latitude) {
        double radians = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
    }
}
