/*
 * Handles the service's reply to a linked-profile lookup. A code-999 booking result is stored in
 * AppUtils and applied to the listener's form. Any other code except -1 is shown to the user.
 */
package app.booking.ui;

import app.booking.model.ApiResult;
import app.booking.core.model.BookingResult;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;

class BookRideCallback implements RideService.ResultCallback {
    final VehicleSelectionListener listener;

    BookRideCallback(VehicleSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(ApiResult result) {
        // With no activity attached, the reply is dropped, so neither the profile nor a message is
        // applied.
        if (listener.fragment.getActivity() == null) {
            return;
        }

        // 999: the linked profile details came back; -1: nothing to report
        if (result.getCode() == 999) {
            if (result instanceof BookingResult) {
                // This must be stored before applyProfile runs, because applyProfile writes the
                // sorted rate plans back into this shared result.
                AppUtils.currentBookingResult = (BookingResult) result;
                listener.applyProfile((BookingResult) result);
            }
        } else if (result.getCode() != -1) {
            if (result.getMessage() == null || result.getMessage().isEmpty()) {
                AppUtils.showToast(listener.fragment.getActivity(), result.getMessage());
            } else {
                AppUtils.showAlert(listener.fragment.getActivity(), "Book Ride", result.getMessage(), null);
            }
        }
    }
}
