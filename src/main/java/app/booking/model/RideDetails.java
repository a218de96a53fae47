package app.booking.model;

/**
 * The details of a booked ride, as shown on the ride details screen.
 */
public class RideDetails {

    /**
     * Holds no fields, so an instance carries no ride data at all.
     */
    public RideDetails() {
    }
}
