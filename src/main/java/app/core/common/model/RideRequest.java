/*
 * Request for the user's next upcoming ride. The caller sets the API key, session token and
 * customer type through setters, and no getter reads them back.
 */
package app.core.common.model;

/**
 * Asks for the user's next upcoming ride.
 */
public class RideRequest {

    private String apiKey;
    private String sessionToken;
    private int customerType;

    public RideRequest() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setCustomerType(int customerType) {
        this.customerType = customerType;
    }
}
