/*
 * Carries the API key and session token for this request; both stay null until their setters run.
 */
package app.booking.model;

/**
 * Asks for the airline reference list.
 */
public class ReferenceSyncRequest {

    private String apiKey;
    private String sessionToken;

    public ReferenceSyncRequest() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
