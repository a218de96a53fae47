package app.booking.core.model;

/**
 * Asks for the booking data of a linked profile (a companion of the user).
 */
public class BookingRequest2 {

    private String apiKey;
    private String cardToken;
    /**
     * Null until setCompanion is called; it names whose booking data is asked for.
     */
    private Companion companion;

    public BookingRequest2() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCompanion(Companion companion) {
        this.companion = companion;
    }
}
