package app.booking.model;

import app.core.common.model.RateResult;

/**
 * The estimate for the ride on the booking screen: the rate reply plus the estimated rate, a note
 * and a description used when no figure is available.
 */
public class RateEstimate extends RateResult {

    /**
     * rate is 0.0 until filled, and note and rateText are null until filled.
     */
    private double rate;
    private String note;
    private String rateText;

    public RateEstimate() {
    }

    public double getRate() {
        return rate;
    }

    public String getNote() {
        return note;
    }

    public String getRateText() {
        return rateText;
    }
}
