package app.booking.core.model;
import app.booking.model.BookingDetails;
import app.booking.model.RateConfig;
import app.booking.model.RateLocation;

import java.io.Serializable;

/**
 * The rate request ("GetRateInput"): the ride details to price, the account and service, and the
 * location whose vehicle type RideService sets per rate. location and config are never null.
 */
public class AppSettings implements Serializable {

    private String apiKey;
    private String cardToken;
    private int accountId;
    private int serviceId;
    private boolean promoEnabled;
    /**
     * Null until setDetails is called; unlike location and config, it has no default.
     */
    private BookingDetails passengers;
    /**
     * Created here so getLocation() and getConfig() never return null. There are no setters for
     * them, so callers change their fields rather than replace them.
     */
    private RateLocation location = new RateLocation();
    private RateConfig config = new RateConfig();

    public AppSettings() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public boolean isPromoEnabled() {
        return promoEnabled;
    }

    public BookingDetails getPassengers() {
        return passengers;
    }

    public void setDetails(BookingDetails passengers) {
        this.passengers = passengers;
    }

    public RateLocation getLocation() {
        return location;
    }

    public RateConfig getConfig() {
        return config;
    }
}
