package app.booking.model;

/**
 * Asks for the user's information; coordinate, when known, is the device's current position.
 */
public class RideField {

    private String apiKey;
    private String sessionToken;
    /**
     * Public and left null when the device position is not known; readers must check.
     */
    public Coordinate coordinate;

    public RideField() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
