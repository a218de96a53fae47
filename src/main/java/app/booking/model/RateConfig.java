package app.booking.model;

import java.io.Serializable;

/**
 * How rates are shown with a rate request: 0 estimated rate, 1 estimated total with the hourly
 * block, 2 no rates, 3 estimated total with hourly rate and minimum.
 */
public class RateConfig implements Serializable {

    /**
     * Defaults to 0, the estimated-rate mode; the values 0 to 3 are described above.
     */
    private int rateDisplayMode;

    public RateConfig() {
    }

    public int getRateDisplayMode() {
        return rateDisplayMode;
    }

    public void setRateDisplayMode(int rateDisplayMode) {
        this.rateDisplayMode = rateDisplayMode;
    }
}
