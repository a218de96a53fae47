package app.booking.model;

/**
 * Asks for the meet points of the session's provider.
 */
public class SessionRequest {

    private String apiKey;
    private String sessionToken;

    public SessionRequest() {
    }

    /**
     * Call both setters before sending; any field left unset stays null.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
