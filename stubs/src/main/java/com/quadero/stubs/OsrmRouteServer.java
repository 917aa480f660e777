// Stands in for an OSRM routing server (its HTTP route service) that the maps code asks for a route:
// a small HTTP server on loopback, on a free port, that answers
// GET /route/v1/driving/{lon},{lat};{lon},{lat} with a straight GeoJSON line from the origin to the
// destination through evenly spaced points, and 400 for a request it can't read.
package com.quadero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OsrmRouteServer implements AutoCloseable {
    private static final String NUMBER = "(-?\\d+(?:\\.\\d+)?)";
    /**
     * Only a route with exactly two coordinate pairs matches, whereas OSRM takes two or more.
     */
    private static final Pattern ROUTE = Pattern.compile("/route/v1/driving/" + NUMBER + ","
            + NUMBER + ";" + NUMBER + "," + NUMBER);
    /** Segments of the answered line: SEGMENTS + 1 points. */
    private static final int SEGMENTS = 4;

    private final HttpServer server;

    public OsrmRouteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base URL to give as the route service URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String body;
        // Unlike OSRM, which sends its default polyline geometry when geometries is not given,
        // this answers 400 unless the query asks for geojson. Its success body also leaves out the
        // distance, duration, legs and waypoints that OSRM returns.
        if ("GET".equals(exchange.getRequestMethod()) && route.matches() && query != null
                && query.contains("geometries=geojson")) {
            double fromLon = Double.parseDouble(route.group(1));
            double fromLat = Double.parseDouble(route.group(2));
            double toLon = Double.parseDouble(route.group(3));
            double toLat = Double.parseDouble(route.group(4));
            StringBuilder coordinates = new StringBuilder();
            for (int i = 0; i <= SEGMENTS; i++) {
                double share = i / (double) SEGMENTS;
                coordinates.append(i == 0 ? "" : ",").append(String.format(Locale.US, "[%.7f,%.7f]",
                        fromLon + (toLon - fromLon) * share, fromLat + (toLat - fromLat) * share));
            }
            body = "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\","
                    + "\"coordinates\":[" + coordinates + "]}}]}";
        } else {
            status = 400;
            body = "{\"code\":\"InvalidUrl\",\"message\":\"Cannot read the route request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
