package app.core.common.model;

/**
 * Adds a payment method. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class InsertPaymentRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public InsertPaymentRequest() {
    }
}
