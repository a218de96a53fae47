package app.core.common.model;

/**
 * Changes one of the user's payment methods. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class UpdatePaymentRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public UpdatePaymentRequest() {
    }
}
