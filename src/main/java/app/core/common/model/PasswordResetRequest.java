package app.core.common.model;

/**
 * Asks for a password reset. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class PasswordResetRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public PasswordResetRequest() {
    }
}
