package app.booking.ui;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The places last offered to the user (set by AddressSuggestionAdapter).
 */
public class RecentPlaces {

    /**
     * Static, so every screen shares this one list and it outlives each of them.
     */
    public static ArrayList<JSONObject> predictions = new ArrayList<>();
}
