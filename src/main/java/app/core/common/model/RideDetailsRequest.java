package app.core.common.model;

/**
 * Asks for the details of a ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class RideDetailsRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public RideDetailsRequest() {
    }
}
