package app.core.common.model;

/**
 * Asks for the user's recent locations. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class RecentLocationsRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public RecentLocationsRequest() {
    }
}
