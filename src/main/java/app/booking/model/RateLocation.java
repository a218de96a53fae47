package app.booking.model;

import java.io.Serializable;

/**
 * The service zone and vehicle type a rate is asked for.
 */
public class RateLocation implements Serializable {

    /**
     * zone starts as "" and vehicleTypeId starts as null; vehicleTypeId is set for each rate asked
     * for.
     */
    private String zone = "";
    private String vehicleTypeId;

    public RateLocation() {
    }

    public String getZone() {
        return zone;
    }

    public String getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }
}
