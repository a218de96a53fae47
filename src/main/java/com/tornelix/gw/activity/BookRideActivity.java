package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.booking.data.BookingState;
import app.booking.ui.BookRideFragment;
import app.booking.ui.PaymentMethodSelector;
import app.booking.ui.VehicleTypeFragment;
import app.booking.model.Coordinate;
import app.booking.model.RideOption;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Hosts the booking screen under an action bar whose custom view holds the drawer button and the
 * provider's phone. The screens the booking fragment starts report back here, and each result goes
 * to the listener the fragment registered for it.
 */
public class BookRideActivity extends AppCompatActivity {

    /**
     * The booking fragment registers each listener; a result arriving before its listener is set
     * throws a NullPointerException.
     */
    private MyMapActivity.LocationSelectedListener stopListener;
    private VehicleTypeFragment.OptionSelectedListener rideTypeListener;
    private PaymentMethodSelector.OnPaymentSelectedListener paymentSelectedListener;
    private MyPaymentMethodsActivity.PaymentResultCallback paymentResultListener;
    private ProviderRideFieldActivity.RideFieldsCallback rideFieldsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a theme with an action bar; without one this is null and the next line throws.
        ActionBar actionBar = getSupportActionBar();
        // The custom view shows only once this is enabled.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_book_ride);
        // Only on first creation; after a restore the fragment comes back by itself, and adding it
        // again would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BookRideFragment())
                    .commit();
        }
    }

    public void setStopListener(MyMapActivity.LocationSelectedListener listener) {
        stopListener = listener;
    }

    public void setRideTypeListener(VehicleTypeFragment.OptionSelectedListener listener) {
        rideTypeListener = listener;
    }

    public void setPaymentSelectedListener(PaymentMethodSelector.OnPaymentSelectedListener listener) {
        paymentSelectedListener = listener;
    }

    public void setPaymentResultListener(MyPaymentMethodsActivity.PaymentResultCallback listener) {
        paymentResultListener = listener;
    }

    public void setRideFieldsCallback(ProviderRideFieldActivity.RideFieldsCallback callback) {
        rideFieldsCallback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment methods screen's result goes over as it is; the callback checks the code.
        if (requestCode == AppUtils.PAYMENT_METHODS_REQUEST) {
            paymentResultListener.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Must stay after the payment check, which needs cancels too; every other screen's result
        // is dropped unless it is OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // These codes must match the ones the booking fragment starts each screen with; changing a
        // code there needs the same change here.
        switch (requestCode) {
            case 1001:
                // The map picker returns only the address type, street, position, notes and date;
                // the other address parts go as empty text and a zero.
                stopListener.onPickupUpdated(data.getIntExtra("TYPE_ADDRESS_ON_MAP", 0), "",
                        data.getStringExtra("STREET_ON_MAP"), "", "", "", "", "", "", "", "", "", "", 0,
                        (Coordinate) data.getSerializableExtra("COORDINATE"), data.getStringExtra("NOTES"),
                        pickupDate(data));
                break;
            case 1002:
                // The same extras as a pickup; only the listener method differs.
                stopListener.onDropoffUpdated(data.getIntExtra("TYPE_ADDRESS_ON_MAP", 0), "",
                        data.getStringExtra("STREET_ON_MAP"), "", "", "", "", "", "", "", "", "", "", 0,
                        (Coordinate) data.getSerializableExtra("COORDINATE"), data.getStringExtra("NOTES"),
                        pickupDate(data));
                break;
            // Unlike pickup and dropoff, a stop carries no pickup date.
            case 1003:
                // The booking screen sets the one-based number of the stop before it opens the
                // picker.
                stopListener.onStopUpdated(data.getIntExtra("TYPE_ADDRESS_ON_MAP", 0), "",
                        data.getStringExtra("STREET_ON_MAP"), "", "", "", "", "", "", "", "", "",
                        BookingState.locationIndex, "", 0,
                        (Coordinate) data.getSerializableExtra("COORDINATE"), data.getStringExtra("NOTES"));
                break;
            case 2104:
                // A missing int extra reads as zero and the default flag as false, so an
                // incomplete result passes zeros rather than failing.
                paymentSelectedListener.onPaymentSelected(data.getIntExtra("CREDIT_CARD_EXP_MONTH", 0),
                        data.getIntExtra("CREDIT_CARD_EXP_YEAR", 0), data.getIntExtra("PAYMENT_METHOD_ID", 0),
                        data.getBooleanExtra("IS_DEFAULT", false), data.getStringExtra("CREDIT_CARD_HOLDER_NAME"),
                        data.getStringExtra("CREDIT_CARD_NUMBER"), data.getIntExtra("CREDIT_CARD_TYPE", 0),
                        data.getIntExtra("PAYMENT_METHOD_TYPE", 0), data.getStringExtra("CREDIT_CARD_POSTAL_CODE"));
                break;
            case 2105:
                // Only a Shuttle/Share choice carries the counts; otherwise the booking screen's
                // starting counts (one adult, no children, no bags) go with the vehicle type.
                rideTypeListener.onOptionsSelected(data.getStringExtra("VEHICLE_ID"),
                        data.getIntExtra("ADULTS", 1), data.getIntExtra("CHILDREN", 0), data.getIntExtra("BAGS", 0));
                break;
            case 2106:
                // The cast is unchecked: a list of another element type fails only when read, and
                // a missing extra passes null.
                rideFieldsCallback.onFieldsUpdated((ArrayList<RideOption>) data.getSerializableExtra("prfList"));
                break;
            default:
                break;
        }
    }

    /**
     * The booking screen asks for the location permission through this activity, so the answer is
     * passed on to it. A request made while one is still showing is cancelled at once with empty
     * results; the screen asks again on every answer it gets, so that cancellation is not passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            // The fragment in the content view is the booking fragment added in onCreate.
            getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The pickup date and time the picker was given, or null when it got none.
     */
    private static Date pickupDate(Intent data) {
        // The extra must be a GregorianCalendar; any other Calendar type makes this cast throw.
        GregorianCalendar pickupTime = (GregorianCalendar) data.getSerializableExtra("PICKUP_DATE_TIME");
        return pickupTime == null ? null : pickupTime.getTime();
    }
}
