package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the GraphHopper routing server that MapFragment asks: GET /route with two
 * point=lat,lon parameters answers, as GraphHopper does with points_encoded=false, a path whose
 * points are a GeoJSON LineString of [lon, lat] pairs, here the straight way between the two points
 * in ten steps. Like a server loaded with one region's map (latitude 45 to 56, longitude 5 to 16),
 * it answers 400 for a point outside it. Run: java stubs/GraphHopper.java [port]; the tests start it
 * in their JVM.
 */
public class GraphHopper {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8989);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/route", GraphHopper::route);
        server.start();
        return server;
    }

    private static void route(HttpExchange exchange) throws IOException {
        List<double[]> points = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("point=")) {
                String[] latLon = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8).split(",");
                points.add(new double[]{Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])});
            }
        }
        if (points.size() != 2) {
            answer(exchange, 400, "{\"message\":\"Specify two points\"}");
            return;
        }
        for (int i = 0; i < 2; i++) {
            double[] p = points.get(i);
            if (p[0] < 45 || p[0] > 56 || p[1] < 5 || p[1] > 16) {
                answer(exchange, 400, "{\"message\":\"Point " + i + " is out of bounds\"}");
                return;
            }
        }
        double[] from = points.get(0);
        double[] to = points.get(1);
        StringBuilder coordinates = new StringBuilder();
        for (int step = 0; step <= 10; step++) {
            double lat = from[0] + (to[0] - from[0]) * step / 10;
            double lon = from[1] + (to[1] - from[1]) * step / 10;
            coordinates.append(step == 0 ? "" : ",").append(String.format(Locale.ROOT, "[%.6f,%.6f]", lon, lat));
        }
        answer(exchange, 200, "{\"paths\":[{\"points\":{\"type\":\"LineString\",\"coordinates\":["
                + coordinates + "]}}]}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
