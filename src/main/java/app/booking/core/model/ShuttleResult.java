package app.booking.core.model;

/**
 * The provider's shuttle/share setting: status 0 means no shuttle service; vehicleId is the
 * vehicle type used for shared rides.
 */
public class ShuttleResult {

    /**
     * Defaults to 0, which reads as no shuttle service.
     */
    private int status;
    private String vehicleId;

    public ShuttleResult() {
    }

    public int getStatus() {
        return status;
    }

    public String getVehicleId() {
        return vehicleId;
    }
}
