package app.booking.core.model;

/**
 * Asks for the confirmation of a reservation to be emailed.
 */
public class EmailRequest {

    /**
     * Public fields with no defaults; each is null until assigned.
     */
    public String apiKey;
    public String token;
    public String resNumber;
    public String email;

    public EmailRequest() {
    }
}
