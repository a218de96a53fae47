package app.core.common.model;

import app.booking.model.ApiResult;

/**
 * The reply to the airline reference sync; SessionManager stores it as it is.
 */
public class AirlinesResult extends ApiResult {

    public AirlinesResult() {
    }
}
