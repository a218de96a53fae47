package app.core.common.model;

/**
 * Changes the user's password. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class UpdatePasswordRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public UpdatePasswordRequest() {
    }
}
