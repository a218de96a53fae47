package app.booking.model;

/**
 * A rate plan: the way a ride is paid for, tied to a payment type. Custom plans show their own
 * name instead of the payment type's label.
 */
public class RatePlan {

    private int id;
    private String name;
    private int paymentTypeId;
    private boolean isDefault;
    /**
     * When custom is true, name is shown; when false, the PaymentLabels label for paymentTypeId is
     * shown.
     */
    private boolean custom;
    private float price;
    /**
     * Holds the plan's order; nothing in this class sorts by it.
     */
    private int sortOrder;

    public RatePlan() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isCustom() {
        return custom;
    }

    public float getPrice() {
        return price;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
