package app.core.common.model;

/**
 * Asks which actions are open at the end of a ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class RideFinalActionsRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public RideFinalActionsRequest() {
    }
}
