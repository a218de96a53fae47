package app.core.common.model;

/**
 * Logs in a new user. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class NewUserLoginRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public NewUserLoginRequest() {
    }
}
