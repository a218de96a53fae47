/*
 * Reacts to the passenger spinner on BookRideFragment by setting the name fields, the shared
 * companion and booking result, and minuteOffset. Row 0 uses the signed-in passenger and refreshes
 * fares, and row 1 clears the form. Later rows start an asynchronous lookup, whose reply reaches
 * applyProfile through BookRideCallback. The autoRefresh flag is read on these paths and reset
 * after every selection.
 */
package app.booking.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.booking.core.model.BookingRequest2;
import app.booking.core.model.BookingResult;
import app.booking.core.model.Companion;
import app.booking.model.RatePlan;

import com.tornelix.gw.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;

class VehicleSelectionListener implements AdapterView.OnItemSelectedListener {
    final BookRideFragment fragment;
    final EditText firstNameField;
    final EditText lastNameField;

    VehicleSelectionListener(BookRideFragment fragment, EditText firstNameField, EditText lastNameField) {
        this.fragment = fragment;
        this.firstNameField = firstNameField;
        this.lastNameField = lastNameField;
    }

    /**
     * Copies a linked profile's name, extra fields and price-sorted rate plans into the fragment.
     * When autoRefresh is set, the cheapest plan also becomes the selected payment.
     */
    protected void applyProfile(BookingResult bookingResult) {
        // The passenger's name passes through passengerName as "first;last" and is split back, so
        // index 0 is the first name and index 1 the last name.
        fragment.passengerName = bookingResult.getPassenger().getFirstName() + ";" + bookingResult.getPassenger().getLastName();
        // The -1 limit keeps a trailing empty field, so "Ann;" still splits into two elements and
        // names[1] is "".
        String[] names = fragment.passengerName.split(";", -1);
        firstNameField.setText(names[0]);
        lastNameField.setText(names[1]);
        fragment.extraFields.clear();
        fragment.extraFields.addAll(bookingResult.getExtraFields());
        fragment.ratePlans.clear();
        fragment.ratePlans.addAll(bookingResult.getRatePlans());
        // Sorts ascending by price, so index 0 is the cheapest plan; for example, prices 12.5, 8.0
        // and 10.0 sort to 8.0, 10.0, 12.5.
        Collections.sort(fragment.ratePlans, new Comparator<RatePlan>() {
            public int compare(RatePlan r1, RatePlan r2) {
                return Float.compare(r1.getPrice(), r2.getPrice());
            }
        });
        AppUtils.currentBookingResult.setRatePlans(fragment.ratePlans);
        if (fragment.autoRefresh) {
            // This needs at least one rate plan, and after the sort index 0 is the cheapest.
            fragment.paymentText.setText(fragment.ratePlans.get(0).getName());
            fragment.selectedPayment = AppUtils.createPayment();
            fragment.selectedPayment.setId(fragment.ratePlans.get(0).getId());
            AppUtils.selectedPaymentMethod = fragment.selectedPayment;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The raw spinner position is kept in profilePosition before the branches below.
        fragment.profilePosition = position;

        // 0: the user's own details, 1: a new entry, otherwise a linked profile
        if (position == 0) {
            AppUtils.selectedCompanion = new Companion();
            AppUtils.currentBookingResult = new BookingResult();
            fragment.minuteOffset = 2;
            // Uses the same "first;last" round trip as applyProfile, but takes the names from the
            // session's own passenger.
            fragment.passengerName = fragment.userSession.getPassenger().getFirstName() + ";" + fragment.userSession.getPassenger().getLastName();
            String[] names = fragment.passengerName.split(";", -1);
            firstNameField.setText(names[0]);
            lastNameField.setText(names[1]);
            // Only this branch refreshes fares at once; rows from 2 onward wait for the lookup
            // reply.
            fragment.refreshFares();
        } else if (position == 1) {
            AppUtils.selectedCompanion = new Companion();
            AppUtils.currentBookingResult = new BookingResult();
            fragment.minuteOffset = 3;
            firstNameField.setText("");
            lastNameField.setText("");
            // During an auto-refresh pass the current passengerName is kept; a row-1 pick made by
            // the user clears it.
            if (!fragment.autoRefresh) {
                fragment.passengerName = "";
            }
        } else {
            fragment.minuteOffset = 1;
            // Companions start at spinner row 2, so position 2 maps to index 0 and position 5 to
            // index 3.
            AppUtils.selectedCompanion = AppUtils.companions.get(position - 2);
            if (AppUtils.selectedCompanion != null) {
                Log.e("LinkedProfile", AppUtils.selectedCompanion.getFirstName() + " " + AppUtils.selectedCompanion.getLastName());
            }
            BookingRequest2 request = new BookingRequest2();
            request.setApiKey("YOUR_API_KEY");
            request.setCardToken(fragment.sessionToken);
            request.setCompanion(AppUtils.selectedCompanion);
            // The reply arrives later through BookRideCallback, which calls applyProfile on this
            // listener.
            fragment.apiClient.getLinkedProfileDetail(fragment.getActivity(), new BookRideCallback(this), request);
        }
        // The flag is cleared on every selection, so autoRefresh affects the branch logic of only
        // the first selection handled after it is set.
        fragment.autoRefresh = false;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
