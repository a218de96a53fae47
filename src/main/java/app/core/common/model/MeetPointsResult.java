package app.core.common.model;

import app.booking.model.ApiResult;

/**
 * The reply to the meet point sync; SessionManager stores it as it is.
 */
public class MeetPointsResult extends ApiResult {

    public MeetPointsResult() {
    }
}
