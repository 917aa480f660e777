// Stand-in for MapLibre Android SDK 13.7.1: an error the offline downloader reports to a region's
// observer, with its reason and message.
package org.maplibre.android.offline;

public final class OfflineRegionError {
    public static final String REASON_NOT_FOUND = "REASON_NOT_FOUND";
    public static final String REASON_CONNECTION = "REASON_CONNECTION";
    public static final String REASON_OTHER = "REASON_OTHER";

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
