package app.core.common.model;

/**
 * Logs in with an email address. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class EmailLoginRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public EmailLoginRequest() {
    }
}
