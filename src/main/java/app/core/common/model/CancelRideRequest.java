package app.core.common.model;

/**
 * Cancels a booked ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class CancelRideRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public CancelRideRequest() {
    }
}
