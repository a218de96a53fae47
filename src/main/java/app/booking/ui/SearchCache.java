package app.booking.ui;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The place predictions of the latest address search (set by AddressSuggestionAdapter).
 */
public class SearchCache {

    /**
     * Static, so every screen reads the same latest list of predictions.
     */
    public static ArrayList<JSONObject> predictions = new ArrayList<>();
}
