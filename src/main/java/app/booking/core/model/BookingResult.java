package app.booking.core.model;
import app.booking.model.ActiveRide;
import app.booking.model.ApiResult;
import app.booking.model.Coordinate;
import app.booking.model.ExtraCharge;
import app.booking.model.PaymentMethod;
import app.booking.model.RatePlan;

import java.util.ArrayList;

/**
 * The booking data of a passenger profile: the passenger, the home location, the payment
 * methods, the extra fields and the rate plans that apply.
 */
public class BookingResult extends ApiResult {

    /**
     * passenger and location have no default and may be null.
     */
    private ActiveRide passenger;
    private Coordinate location;
    /**
     * The lists start empty, so the getters return an empty list rather than null. The one
     * exception is ratePlans after setRatePlans(null).
     */
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private ArrayList<ExtraCharge> extraFields = new ArrayList<>();
    private ArrayList<RatePlan> ratePlans = new ArrayList<>();

    public BookingResult() {
    }

    public ActiveRide getPassenger() {
        return passenger;
    }

    public Coordinate getLocation() {
        return location;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public ArrayList<ExtraCharge> getExtraFields() {
        return extraFields;
    }

    public ArrayList<RatePlan> getRatePlans() {
        return ratePlans;
    }

    public void setRatePlans(ArrayList<RatePlan> ratePlans) {
        this.ratePlans = ratePlans;
    }
}
