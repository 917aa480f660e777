// Stand-in for MapLibre Android SDK 13.7.1: a map style, given by URI or inline JSON. Loading it
// (MapLibreMap.setStyle) reads the JSON's layers for the icon images they use.
package org.maplibre.android.maps;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Style {
    private final String uri;
    private final String json;
    /** Icon image ids the layers name; the style holds no images of its own. */
    final Set<String> iconImages = new LinkedHashSet<>();

    private Style(Builder builder) throws JSONException {
        uri = builder.uri;
        json = builder.json;
        // A style given only by URI is never fetched, so it names no icon images; MapLibre
        // downloads and parses the document at the URI.
        if (json == null) return;
        JSONArray layers = new JSONObject(json).optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject layout = layers.getJSONObject(i).optJSONObject("layout");
            Object icon = layout == null ? null : layout.opt("icon-image");
            if (icon instanceof String && !((String) icon).isEmpty()) iconImages.add((String) icon);
        }
    }

    public String getUri() {
        return uri;
    }

    public String getJson() {
        return json;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;
        private String json;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        public String getUri() {
            return uri;
        }

        public String getJson() {
            return json;
        }

        /** A URI needs a scheme; JSON must be an object. Anything else fails to load. */
        Style build() throws JSONException {
            if (json == null && (uri == null || !uri.matches("[A-Za-z][A-Za-z0-9+.-]*://.*"))) {
                throw new JSONException("Invalid style URL: " + uri);
            }
            return new Style(this);
        }
    }
}
