// Stand-in for MapLibre Android SDK 13.7.1: the rendering engine selection (the stand-in draws
// nothing itself; see maps/MapView).
package org.maplibre.android;

public final class RenderingEngine {
    public enum Type { OPENGL, VULKAN }

    private static volatile Type current = Type.OPENGL;

    private RenderingEngine() {}

    public static Type getCurrentType() {
        return current;
    }

    static void setCurrentType(Type type) {
        if (type != null) current = type;
    }
}
