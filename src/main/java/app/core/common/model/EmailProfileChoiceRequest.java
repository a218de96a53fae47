package app.core.common.model;

/**
 * Picks the profile to use after an email login. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class EmailProfileChoiceRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public EmailProfileChoiceRequest() {
    }
}
