// A stand-in for the web services the app calls besides the booking server, for tests and for
// running the app on this machine; it is not any real service. Two GET endpoints on
// http://127.0.0.1:8090:
//   /directions?origin=LAT,LNG&destination=LAT,LNG[&waypoints=LAT,LNG|LAT,LNG...][&mode=driving]
//       a route in the shape of a Google Directions reply (routes[0].legs[], each with distance and
//       duration {text, value}, start/end address and location, and steps[].polyline.points as an
//       encoded polyline), computed from the given points: straight lines between them at the
//       mode's average speed. Each end's address is the nearest known place within 1 km, else the
//       coordinates as text.
//   /places?input=TEXT
//       place-autocomplete predictions {"status", "predictions": [{"description", "place_id",
//       "structured_formatting", "geometry": {"location": {"lat", "lng"}}}]}: the known places
//       whose name or address contains every word typed (case ignored).
// The known places are the "places" list of booking-data.json (see BookingServer).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds Google-shaped replies from the places list, which is read once at start. One thread of a
 * loopback-only HttpServer answers both endpoints, and stop also shuts down that thread's
 * executor.
 */
public class WebServer {

    public static final int DEFAULT_PORT = 8090;

    // Average speeds (km/h) by travel mode.
    private static final Map<String, Double> SPEEDS = Map.of(
            "driving", 40.0, "walking", 5.0, "bicycling", 15.0, "transit", 25.0);

    private final HttpServer http;
    private final List<JsonObject> places;

    private WebServer(int port, Path dataFile) throws IOException {
        places = Json.objects(Json.arr(Json.readFile(dataFile), "places"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/directions", exchange -> answer(exchange, directions(query(exchange))));
        http.createContext("/places", exchange -> answer(exchange, places(query(exchange))));
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.start();
    }

    public static WebServer start(int port, Path dataFile) throws IOException {
        return new WebServer(port, dataFile);
    }

    public static WebServer start(int port) throws IOException {
        return start(port, BookingServer.DEFAULT_DATA);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    /**
     * The real Google services answer a request without a key with REQUEST_DENIED; here key and
     * any unknown parameters are ignored.
     */
    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        return params;
    }

    private static void answer(HttpExchange exchange, JsonObject reply) throws IOException {
        byte[] body = Json.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // "lat,lng" -> {lat, lng}, or null when it is not a coordinate pair.
    private static double[] coordinate(String text) {
        if (text == null)
            return null;
        String[] parts = text.trim().split(",");
        if (parts.length != 2)
            return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- directions

    JsonObject directions(Map<String, String> params) {
        List<double[]> points = new ArrayList<>();
        points.add(coordinate(params.get("origin")));
        // Google's waypoint list may start with "optimize:true" and mark points "via:"; both are
        // accepted and the order is kept.
        String waypoints = params.get("waypoints");
        if (waypoints != null)
            for (String w : waypoints.split("\\|")) {
                double[] p = coordinate(w.replace("via:", ""));
                if (p != null)
                    points.add(p);
            }
        points.add(coordinate(params.get("destination")));
        JsonObject reply = new JsonObject();
        // Google geocodes an origin or destination given as an address; here anything other than
        // lat,lng gives INVALID_REQUEST, and a waypoint that is not lat,lng is dropped without
        // notice.
        if (points.get(0) == null || points.get(points.size() - 1) == null) {
            reply.addProperty("status", "INVALID_REQUEST");
            reply.addProperty("error_message", "origin and destination must be lat,lng");
            reply.add("routes", new JsonArray());
            return reply;
        }
        String mode = params.getOrDefault("mode", "driving").toLowerCase(Locale.US);
        double speed = SPEEDS.getOrDefault(mode, SPEEDS.get("driving"));

        JsonArray legs = new JsonArray();
        List<double[]> all = new ArrayList<>();
        double totalMeters = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            long meters = Math.round(Json.km(a[0], a[1], b[0], b[1]) * 1000);
            long seconds = Math.round(meters / 1000.0 / speed * 3600);
            totalMeters += meters;
            List<double[]> line = interpolate(a, b, 10);
            all.addAll(line);

            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(line));
            JsonObject step = new JsonObject();
            step.add("distance", amount(distanceText(meters), meters));
            step.add("duration", amount(durationText(seconds), seconds));
            step.add("start_location", latLng(a));
            step.add("end_location", latLng(b));
            step.add("polyline", polyline);
            step.addProperty("travel_mode", mode.toUpperCase(Locale.US));
            JsonArray steps = new JsonArray();
            // Each leg here has exactly one straight step without html_instructions, whereas
            // Google splits a leg into many turn-by-turn steps with instructions.
            steps.add(step);

            JsonObject leg = new JsonObject();
            leg.add("distance", amount(distanceText(meters), meters));
            leg.add("duration", amount(durationText(seconds), seconds));
            leg.addProperty("start_address", addressNear(a));
            leg.addProperty("end_address", addressNear(b));
            leg.add("start_location", latLng(a));
            leg.add("end_location", latLng(b));
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encodePolyline(all));
        JsonObject route = new JsonObject();
        route.addProperty("summary", distanceText(Math.round(totalMeters)));
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        JsonArray routes = new JsonArray();
        routes.add(route);
        reply.addProperty("status", "OK");
        reply.add("routes", routes);
        return reply;
    }

    private static JsonObject amount(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    static String distanceText(long meters) {
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes %= 60;
        if (hours == 0)
            return minutes + (minutes == 1 ? " min" : " mins");
        return hours + (hours == 1 ? " hour" : " hours") + (minutes > 0 ? " " + minutes + (minutes == 1 ? " min" : " mins") : "");
    }

    // Points from a to b in equal parts, both ends included.
    private static List<double[]> interpolate(double[] a, double[] b, int parts) {
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i <= parts; i++)
            line.add(new double[]{a[0] + (b[0] - a[0]) * i / parts, a[1] + (b[1] - a[1]) * i / parts});
        return line;
    }

    // The encoded polyline format: each coordinate in 1e-5 degrees, as the difference from the
    // previous one, zig-zag signed, in 5-bit chunks + 63.
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private String addressNear(double[] p) {
        JsonObject best = null;
        double bestKm = 1.0;
        for (JsonObject place : places) {
            double km = Json.km(p[0], p[1], Json.num(place, "lat", 0), Json.num(place, "lng", 0));
            if (km <= bestKm) {
                bestKm = km;
                best = place;
            }
        }
        return best != null ? Json.str(best, "name") + ", " + Json.str(best, "address")
                : String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
    }

    // ---------------------------------------------------------------- places

    JsonObject places(Map<String, String> params) {
        String input = params.getOrDefault("input", "").trim().toLowerCase(Locale.US);
        JsonArray predictions = new JsonArray();
        if (!input.isEmpty())
            for (JsonObject place : places) {
                String text = (Json.str(place, "name") + " " + Json.str(place, "address")).toLowerCase(Locale.US);
                boolean all = true;
                for (String word : input.split("[\\s,]+"))
                    all &= text.contains(word);
                if (!all)
                    continue;
                JsonObject formatting = new JsonObject();
                formatting.addProperty("main_text", Json.str(place, "name"));
                formatting.addProperty("secondary_text", Json.str(place, "address"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", latLng(new double[]{Json.num(place, "lat", 0), Json.num(place, "lng", 0)}));
                // Google's autocomplete predictions carry no geometry, and coordinates need a
                // separate Place Details call there. This stub adds geometry and leaves out terms,
                // types and matched_substrings, so a client relying on geometry works here but not
                // against the real service.
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", Json.str(place, "name") + ", " + Json.str(place, "address"));
                prediction.addProperty("place_id", Json.str(place, "id"));
                prediction.add("structured_formatting", formatting);
                prediction.add("geometry", geometry);
                predictions.add(prediction);
            }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        reply.add("predictions", predictions);
        return reply;
    }
}
