package app.booking.model;

import java.util.Date;

/**
 * The reply to a booking: the reservation number, the pickup time the provider can offer, and
 * whether a driver is already assigned.
 */
public class ActiveReservation extends ApiResult {

    private String resNumber;
    /**
     * Null unless filled; driverAssigned defaults to false.
     */
    private Date pickupTime;
    private boolean driverAssigned;

    public ActiveReservation() {
    }

    public String getResNumber() {
        return resNumber;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public boolean isDriverAssigned() {
        return driverAssigned;
    }
}
