package app.core.common.model;

/**
 * Asks for the receipt of a ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class ReceiptRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public ReceiptRequest() {
    }
}
