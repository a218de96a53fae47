package app.booking.model;

/**
 * The user's next upcoming ride, its reservation number and how many upcoming rides there are.
 */
public class RideFieldLabel extends ApiResult {

    private RideInfo rideInfo;
    private String reservationNo;
    private int upcomingCount;

    public RideFieldLabel() {
    }

    public RideInfo getRideInfo() {
        return rideInfo;
    }

    public String getReservationNo() {
        return reservationNo;
    }

    /**
     * Defaults to zero, so a reply without a count reads as no upcoming rides.
     */
    public int getUpcomingCount() {
        return upcomingCount;
    }
}
