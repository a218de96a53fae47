package app.core.common.model;

/**
 * Picks the profile to use after a new-user login. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class ProfileChoiceRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public ProfileChoiceRequest() {
    }
}
