package app.booking.data;

/**
 * State of the booking form that the location picker shares.
 */
public class BookingState {

    // One-based position of the stop being picked (the picker's stop number).
    public static int locationIndex = 0;
}
