package app.booking.ui;

/**
 * The payment method picker's contract: the hosting screen reports the card the user entered or
 * chose.
 */
public class PaymentMethodSelector {

    public interface OnPaymentSelectedListener {
        /**
         * The order matches the extras BookRideActivity reads; swapping two int parameters still
         * compiles but mixes the values.
         */
        void onPaymentSelected(int expMonth, int expYear, int id, boolean isDefault, String holderName,
                               String cardNumber, int cardType, int paymentTypeId, String postalCode);
    }
}
