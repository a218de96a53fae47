package app.booking.model;

import java.util.List;

/**
 * The vehicles near a location, with their estimated arrival.
 */
public class RateDescription extends ApiResult {

    /**
     * No default, so this may be null rather than empty.
     */
    private List<VehicleEta> vehicleEtas;

    public RateDescription() {
    }

    public List<VehicleEta> getVehicleEtas() {
        return vehicleEtas;
    }
}
