/*
 * Holds the account, location and vehicle type ids for one vehicle type in a multiple-rate
 * request. It has setters and no getters, so callers only fill it.
 */
package app.core.common.model;

/**
 * One vehicle type inside a multiple-rate request.
 */
public class RateVehicleItem {

    private int accountId;
    private String locationId;
    private String vehicleTypeId;

    public RateVehicleItem() {
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }
}
