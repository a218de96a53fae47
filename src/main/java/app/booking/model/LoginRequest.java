/*
 * Collects the login fields through setters only; each String stays null and platform 0 until its
 * setter runs, and nothing is checked here.
 */
package app.booking.model;

/**
 * Logs a device in with its PIN. platform identifies the client kind (4 for this app).
 */
public class LoginRequest {

    private String apiKey;
    /**
     * The client-kind code; stays 0 if setPlatform is never called.
     */
    private int platform;
    private String deviceId;
    private String deviceName;
    private String deviceToken;
    /**
     * As a String the PIN keeps any leading zeros, which an int would lose.
     */
    private String pin;
    private String appVersion;
    private String providerId;
    private String referenceNumber;

    public LoginRequest() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
