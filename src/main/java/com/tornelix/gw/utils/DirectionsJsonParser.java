package com.tornelix.gw.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a directions service reply: {"routes":[{"legs":[{"distance":{"value":meters},
 * "duration":{"value":seconds},"steps":[{"polyline":{"points":"..."}}]}]}]}.
 */
public class DirectionsJsonParser {

    /**
     * One list of points per route, each point a map with the keys "lat" and "lng", decoded from
     * the polylines of every step of every leg.
     */
    public List<List<HashMap<String, String>>> parseRoutes(JSONObject reply) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        // A reply without "routes" gives an empty list. A route missing "legs", "steps" or
        // "polyline" throws JSONException instead.
        JSONArray jRoutes = reply.optJSONArray("routes");
        if (jRoutes == null) {
            return routes;
        }
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String points = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] point : decodePolyline(points)) {
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("lat", Double.toString(point[0]));
                        hm.put("lng", Double.toString(point[1]));
                        path.add(hm);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * The first route's totals over all its legs: [0] the estimate text, e.g. "12.4 mi, 1 hour 5
     * mins", [1] the hours and [2] the minutes of the trip (Integers).
     */
    public ArrayList<Object> parseEstimates(JSONObject reply) throws JSONException {
        // Only the first route counts. A missing or empty "routes" array throws JSONException.
        JSONArray jLegs = reply.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
        long meters = 0;
        long seconds = 0;
        for (int i = 0; i < jLegs.length(); i++) {
            JSONObject leg = jLegs.getJSONObject(i);
            meters += leg.getJSONObject("distance").getLong("value");
            seconds += leg.getJSONObject("duration").getLong("value");
        }
        // Rounded to whole minutes before splitting: 3899 s is 64.98 min, so 65, shown as 1 hour 5
        // mins.
        int totalMinutes = (int) Math.round(seconds / 60.0);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        String duration = "";
        if (hours > 0) {
            duration = hours + (hours > 1 ? " hours" : " hour");
        }
        // Whole hours drop the minutes, so 3600 s gives "1 hour". A trip under 30 s still shows "0
        // mins".
        if (minutes > 0 || hours == 0) {
            duration += (duration.isEmpty() ? "" : " ") + minutes + (minutes == 1 ? " min" : " mins");
        }
        // 1609.344 m per mile, so 20000 m prints "12.4 mi". Locale.US keeps the decimal point a
        // dot.
        String distance = String.format(Locale.US, "%.1f mi", meters / 1609.344);

        ArrayList<Object> estimates = new ArrayList<>();
        estimates.add(distance + ", " + duration);
        estimates.add(hours);
        estimates.add(minutes);
        return estimates;
    }

    /**
     * Decodes an encoded polyline (the directions service's format: signed deltas of lat/lng in
     * 1e-5 degrees, five bits per character offset by 63) into {lat, lng} points.
     */
    private List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        int length = encoded.length();
        // These are running totals, because each decoded pair is a delta from the previous point.
        // The string must therefore be read whole, from the start.
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each chunk carries five bits, and bit 0x20 means another chunk follows. A
                // truncated string throws StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit is the sign: result 4 gives +2 and result 3 gives -2.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            points.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return points;
    }
}
