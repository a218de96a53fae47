package app.core.common.model;

import app.booking.model.ApiResult;

import java.util.ArrayList;
import java.util.Map;

/**
 * The reply to the airline reference sync, with the airlines (code and name); SessionManager
 * stores it as it is.
 */
public class AirlinesResult extends ApiResult {

    /**
     * Each map holds one airline's code and name; the list may be null.
     */
    private ArrayList<Map<String, String>> airlines;

    public AirlinesResult() {
    }
}
