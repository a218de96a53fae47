package app.booking.model;

import java.util.Date;

/**
 * A booked ride: its trip id, pickup time and its two ends.
 */
public class RideInfo {

    private String tripId;
    private Date pickupDate;
    private Address2 pickup;
    private Address2 dropoff;

    public RideInfo() {
    }

    public String getTripId() {
        return tripId;
    }

    /**
     * May be null, as the field has no initial value; the stored Date itself is returned, not a
     * copy.
     */
    public Date getPickupDate() {
        return pickupDate;
    }

    public Address2 getPickup() {
        return pickup;
    }

    public Address2 getDropoff() {
        return dropoff;
    }
}
