package app.booking.model;

/**
 * A provider-defined extra field of a booking. paymentTypeIds lists the payment type ids it applies
 * to (for example "1,2"); null means every payment type.
 */
public class ExtraCharge {

    private String id;
    private String label;
    private String value;
    /**
     * required defaults to false.
     */
    private boolean required;
    /**
     * Ids separated by commas, as in "1,2"; null means the field applies to every payment type.
     */
    private String paymentTypeIds;

    public ExtraCharge() {
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    public String getPaymentTypeIds() {
        return paymentTypeIds;
    }
}
