package app.core.common.model;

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
