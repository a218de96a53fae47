package app.booking.model;

/**
 * The user's information, with the passenger profile.
 */
public class RideInfo2 extends ApiResult {

    private ActiveRide profile;

    public RideInfo2() {
    }

    /**
     * Null unless filled from outside; the class has no setter for it.
     */
    public ActiveRide getProfile() {
        return profile;
    }
}
