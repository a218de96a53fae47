/*
 * Carries the API key and session token for this request; both stay null until their setters run.
 */
package app.booking.model;

/**
 * Asks for the provider's airport list.
 */
public class ProviderSyncRequest {

    private String apiKey;
    private String sessionToken;

    public ProviderSyncRequest() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
