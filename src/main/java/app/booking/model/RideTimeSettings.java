package app.booking.model;

/**
 * The provider's booking hours: mode 1 limits pickups to the time between startTime and endTime.
 */
public class RideTimeSettings {

    private int mode;
    /**
     * Kept as text, not as a time, so comparing it with a pickup needs parsing first.
     */
    private String startTime;
    private String endTime;

    public RideTimeSettings() {
    }

    public int getMode() {
        return mode;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
