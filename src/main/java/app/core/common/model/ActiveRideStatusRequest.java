package app.core.common.model;

/**
 * Asks for the status of an active ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class ActiveRideStatusRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public ActiveRideStatusRequest() {
    }
}
