/*
 * Exposes the login reply through getters only: the session token, the guest flag and the user,
 * provider and profile ids and details, with getCode and getMessage inherited from ApiResult,
 * where 999 means success.
 */
package app.booking.model;

/**
 * The reply to a login: the session token and who is logged in.
 */
public class LoginResult extends ApiResult {

    private String token;
    private boolean guest;
    private String userId;
    private String providerId;
    private String profileId;
    private String profileName;
    private String profileEmail;

    public LoginResult() {
    }

    public String getToken() {
        return token;
    }

    public boolean isGuest() {
        return guest;
    }

    public String getUserId() {
        return userId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileEmail() {
        return profileEmail;
    }
}
