package app.core.common.model;

import app.booking.model.ApiResult;
import java.util.ArrayList;
import java.util.List;

/**
 * The rates of several vehicle types, one entry each.
 */
public class RateMultipleResult extends ApiResult {

    /**
     * Starts empty rather than null, so it can be iterated with no check.
     */
    public List<RateEntry> entries = new ArrayList<>();

    public RateMultipleResult() {
    }
}
