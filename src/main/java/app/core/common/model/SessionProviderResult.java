package app.core.common.model;

import app.booking.model.ApiResult;

/**
 * The session token issued for a provider.
 */
public class SessionProviderResult extends ApiResult {

    private String token;

    public SessionProviderResult() {
    }

    public String getToken() {
        return token;
    }
}
