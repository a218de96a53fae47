package app.core.common.model;

/**
 * Changes a booked ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class ChangeRideRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public ChangeRideRequest() {
    }
}
