package app.core.common.model;

/**
 * Sends the actions taken at the end of a ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class FinalActionsRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public FinalActionsRequest() {
    }
}
