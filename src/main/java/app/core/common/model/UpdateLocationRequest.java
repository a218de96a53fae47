package app.core.common.model;

/**
 * Saves one of the user's locations. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class UpdateLocationRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public UpdateLocationRequest() {
    }
}
