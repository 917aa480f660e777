package com.quadero.maplibre;

/** Resource IDs used by this package. */
public final class R {
    private R() {}

    public static final class layout {
        public static final int yandex_inspect = 0x7f0d00b7;
        private layout() {}
    }
}
