package app.core.common.model;

import app.booking.model.ApiResult;

import java.util.ArrayList;
import java.util.Map;

/**
 * The reply to the meet point sync, with the meet points (airport code and name); SessionManager
 * stores it as it is.
 */
public class MeetPointsResult extends ApiResult {

    /**
     * Each map holds one meet point's airport code and name; the list may be null.
     */
    private ArrayList<Map<String, String>> meetPoints;

    public MeetPointsResult() {
    }
}
