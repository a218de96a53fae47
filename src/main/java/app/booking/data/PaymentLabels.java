package app.booking.data;

import android.content.Context;

import com.tornelix.westbend_taxi.R;

/**
 * Payment types and their display labels. A payment type id indexes the payment_type_labels
 * string array (1 cash, 2 credit card, 3 account; 0 none).
 */
public class PaymentLabels {

    /**
     * The label of a payment type, or "" for an id that has none.
     */
    public static String getLabel(Context context, int paymentTypeId) {
        String[] labels = context.getResources().getStringArray(R.array.payment_type_labels);
        // A negative or too-large id gives "" instead of an ArrayIndexOutOfBoundsException.
        if (paymentTypeId < 0 || paymentTypeId >= labels.length) {
            return "";
        }
        return labels[paymentTypeId];
    }

    /**
     * The payment type a new booking starts with.
     */
    public static int defaultPaymentTypeId(Context context) {
        // The value comes from a resource, so it follows the resource configuration and not this
        // class.
        return context.getResources().getInteger(R.integer.default_payment_type_id);
    }

    /**
     * The payment type id of credit card payments, the type whose card details are checked.
     */
    public static int getCreditCardType(Context context) {
        return context.getResources().getInteger(R.integer.payment_type_credit_card);
    }
}
