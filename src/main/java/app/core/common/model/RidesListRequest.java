package app.core.common.model;

/**
 * Asks for the user's rides. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class RidesListRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public RidesListRequest() {
    }
}
