package app.core.common.model;

import app.booking.model.ApiResult;
import app.booking.model.VehicleType;

/**
 * The rate of one vehicle type. vehicleType is the type it was asked for, when the reply carries
 * it or RideService has matched it.
 */
public class RateResult extends ApiResult {

    public VehicleType vehicleType;
    private String currencyCode;
    private double hourlyAmount;
    private double totalAmount;
    /**
     * In minutes, not hours: a value of 90 is one and a half hours.
     */
    private int minimumMinutes;

    public RateResult() {
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getHourlyAmount() {
        return hourlyAmount;
    }

    /**
     * Returns totalAmount, which reads zero when the reply set none.
     */
    public double getTotal() {
        return totalAmount;
    }

    public int getMinimumMinutes() {
        return minimumMinutes;
    }
}
