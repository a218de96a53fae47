package app.core.common.model;

import app.booking.model.RateLocation;
import java.util.ArrayList;

/**
 * Asks for the rates of several vehicle types at once.
 */
public class RateMultipleRequest {

    public int accountId;
    public int serviceId;
    public RateLocation location;
    private ArrayList<RateVehicleItem> vehicles;

    public RateMultipleRequest() {
    }

    /**
     * Keeps the caller's list itself, so later changes to that list alter this request.
     */
    public void setVehicles(ArrayList<RateVehicleItem> vehicles) {
        this.vehicles = vehicles;
    }
}
