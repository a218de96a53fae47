package app.booking.model;

/**
 * The book-ride request: the caller's key and session token around the booking itself.
 */
public class BookingHolder {

    private String apiKey;
    private String userToken;
    /**
     * Null until setDetails is called. getBooking returns this same object, so changes to it
     * change the request.
     */
    private BookingDetails booking;

    public BookingHolder() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public BookingDetails getBooking() {
        return booking;
    }

    public void setDetails(BookingDetails booking) {
        this.booking = booking;
    }
}
