/*
 * Wraps the saved payment methods; the list starts empty rather than null.
 */
package app.booking.model;

import java.util.ArrayList;

/**
 * The user's saved payment methods.
 */
public class PaymentListResult extends ApiResult {

    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();

    public PaymentListResult() {
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }
}
