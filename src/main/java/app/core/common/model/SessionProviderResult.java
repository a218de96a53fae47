package app.core.common.model;

import app.booking.model.ApiResult;

import com.tornelix.gw.utils.SessionManager;

/**
 * The session token issued for a provider, with the provider's settings for the session.
 */
public class SessionProviderResult extends ApiResult {

    private String token;
    private SessionManager.Settings settings;

    public SessionProviderResult() {
    }

    /**
     * May be null, as may getSettings(); neither field has an initial value or setter.
     */
    public String getToken() {
        return token;
    }

    public SessionManager.Settings getSettings() {
        return settings;
    }
}
