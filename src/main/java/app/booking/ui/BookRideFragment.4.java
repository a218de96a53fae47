package app.booking.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.booking.config.IntentExtras;
import app.booking.config.PaymentLabels;
import app.booking.model.Address2;
import app.booking.model.ApiResult;
import app.booking.model.BookingRequest;
import app.booking.model.BookingRequest3;
import app.booking.model.Coordinate;
import app.booking.model.ExtraCharge;
import app.booking.model.LocationLookupResult;
import app.booking.model.PaymentMethod;
import app.booking.model.RateDescription;
import app.booking.model.RideField;
import app.booking.model.RideOption;
import app.booking.model.VehicleType;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.components.PickerDialog;
import com.tornelix.gw.structs.AirportAddress;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {

    public interface OnItemActionListener {
        void onItemAction(View view, VehicleType vehicleType);
    }

    private GoogleMap googleMap;
    com.google.android.gms.location.b_2 locationClient;
    Location currentLocation;
    private TextView passengerNameView = null;
    SessionManager userSession = null;
    RideService apiClient = null;
    String cardToken = null;
    private TextView bookRideTimeText = null;
    private String currentRideType = null;
    private LinearLayout addStopLayout = null;
    private TextView durationValueText = null;

    private Address2 pickupStop = null;
    private Address2 dropoffStop = null;
    private ArrayList<VehicleType> vehicleTypes = null;
    private int pendingRequest = 0;
    private List<Address2> stops = null;
    private ArrayList<TextView> stopViews = null;
    public BookingRequest bookingInfo = null;
    public ArrayList<ExtraCharge> extraFields = null;
    public ArrayList<RideOption> addonViews = null;
    public EditText waitTimeInput = null;
    int minPassengers = 1;
    int maxPassengers = 99;
    public static Button bookButton;
    ArrayList<SpannableString> summaryLines = null;

    private RelativeLayout mainLayout = null;
    ArrayList<Marker> stopMarkers = new ArrayList<>();
    private int nearestStopIndex = 0;
    Marker pickupMarker;
    private Marker currentLocationMarker;
    Marker dropoffMarker;
    Marker destinationMarker;
    boolean locationPermissionGranted = false;
    private VehicleType selectedVehicle;
    Timer refreshTimer;

    private RideService.ResultCallback eventListener2 = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Only status 999 is acted on. Any other status, or a result that is not a
            // RateDescription, is ignored without a message.
            if (result.getStatusCode() == 999) {
                if (result instanceof RateDescription) {
                    RateDescription rateDescription = (RateDescription) result;
                    showRideOptions(rateDescription.getOptions());
                }
            }
        }
    };

    int passengerCount = 1;
    LinearLayout contentLayout, stopsLayout, carTypeLayout;
    String durationText2 = "";

    private ProviderRideFieldActivity.RideFieldsCallback fieldsCallback = new ProviderRideFieldActivity.RideFieldsCallback() {
        @Override
        public void onFieldsUpdated(ArrayList<RideOption> fields) {
            // The list's contents are replaced in place, so any other holder of the addonViews
            // reference sees the new fields.
            addonViews.clear();
            addonViews.addAll(fields);
        }
    };

    ArrayList<Object> extraObjects = new ArrayList<>();

    private RideService.ResultCallback eventListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Results that arrive after the fragment has lost its host are dropped.
            if (BookRideFragment.this.m() == null) {
                return;
            }
            if (result.getStatusCode() == 999 && result instanceof LocationLookupResult) {
                LocationLookupResult locationResult = (LocationLookupResult) result;
            }
        }
    };

    PaymentMethod selectedPayment;
    public int currentStop;

    /**
     * A single Timer polls for the device location every 10000 ms, with the first run immediate.
     * The null check keeps repeated calls from starting a second timer.
     */
    private void scheduleLocationPolling() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateCurrentLocation();
                }
            }, 0, 10000); // initialDelay 0, intervalDelay 10000
        }
    }

    /**
     * Copies label, value and id so that required-field checks in validateBooking can match this
     * entry by id.
     */
    private void addRequiredFieldValue(ExtraCharge extra) {
        RideOption option = new RideOption();
        option.setLabel(extra.getLabel());
        option.setValue(extra.getValue());
        option.setId(extra.getId());
        addonViews.add(option);
    }

    /**
     * Download failures are only logged, and the task then returns an empty string. onPostExecute
     * still hands that string to ParseRouteTask, so the parser must accept "".
     */
    private class RouteFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String data = "";
            try {
                data = AppUtils.downloadUrl(strings[0]);
                Log.d("Background Task data", data);
            } catch (Exception e2) {
                Log.d("Background Task", e2.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            new ParseRouteTask().execute(s);
        }
    }

    /**
     * Without permission the my-location layer and button are turned off, the last location is
     * cleared, and permission is asked for.
     */
    private void enableMyLocation() {
        if (googleMap == null) {
            return;
        }
        try {
            if (locationPermissionGranted) {
                googleMap.f().b(false);
            } else {
                googleMap.k(false);
                googleMap.f().b(false);
                currentLocation = null;
                requestLocationPermission();
            }
        } catch (SecurityException e2) {
            Log.e("Exception: %s", e2.getMessage());
        }
    }

    /**
     * LatLngBounds.Builder.build() throws IllegalStateException when nothing was included, so at
     * least one marker must exist before this is called. The route request is sent before the
     * camera moves.
     */
    private void fitMapToMarkers(boolean updateRoute) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pickupMarker != null) {
            builder.include(pickupMarker.a());
        }
        if (dropoffMarker != null) {
            builder.include(dropoffMarker.a());
        }
        for (Marker marker : stopMarkers) {
            builder.include(marker.a());
        }
        if (destinationMarker != null) {
            builder.include(destinationMarker.a());
        }
        // The padding is 150 pixels around the bounds, not dp.
        int padding = 150;
        CameraUpdate cameraUpdateAll = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        if (updateRoute) {
            requestRouteDirections();
        }
        googleMap.c(cameraUpdateAll);
    }

    /**
     * Every vehicle type name from the session is joined with a trailing separator. For example,
     * "Sedan" and "SUV" become "Sedan|SUV|", and an empty list gives "". The result arrives in
     * eventListener2.
     */
    private void submitBooking(Coordinate destinationCoordinate) {
        BookingRequest3 request = new BookingRequest3();
        request.setApiKey("YOUR_API_KEY");
        request.setToken(cardToken);
        request.setLocation(destinationCoordinate);
        request.setVehicleTypes("");

        String comma = "";
        SessionManager manager = SessionManager.getInstance(m());
        ArrayList<VehicleType> types = manager.getVehicleTypes();
        for (VehicleType type : types) {
            comma += (type.getName()) + "|";
        }
        request.setVehicleTypes(comma);
        apiClient.requestRideOptions(m(), eventListener2, request);
    }

    /**
     * Location type 0 is a street address and 1 is an airport. Any other type shows the configured
     * default text.
     */
    private void renderStops() {
        // location type: 0 = street address, 1 = airport
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getLocationType() == 0) {
                setStopText(
                        Address2.formatAddress(
                                stops.get(i).getStreetNumber(), stops.get(i).getStreet(),
                                stops.get(i).getUnit(), stops.get(i).getCity(),
                                stops.get(i).getState(), stops.get(i).getZip()), i);
            } else {
                if (stops.get(i).getLocationType() == 1) {
                    setStopText(AirportAddress.format(m(),
                            stops.get(i).getAirportCode(), stops.get(i).getAirline(),
                            stops.get(i).getFlightNumber(), stops.get(i).getTerminal(),
                            stops.get(i).getFlightDate()), i);
                } else {
                    setStopText(userSession.getConfig().getDefaultStopText(), i);
                }
            }
        }
    }

    /**
     * The decoded resource is copied as mutable ARGB_8888 because a Canvas can only draw into a
     * mutable bitmap.
     */
    private Bitmap createMarkerBitmap(int bitmapRes, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(H(), bitmapRes).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        Context context = t();
        paint.setTextSize(dpToPx(context, 11));
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        Canvas canvas = new Canvas(bitmap);
        // The text drops from 11 dp to 10 dp only when its measured width comes within 4 px of the
        // bitmap width. Longer text is still drawn and may be clipped.
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            paint.setTextSize(dpToPx(context, 10));
        }
        // Subtracting half of (descent + ascent) centres the glyphs vertically around the middle
        // of the bitmap. The x position sits 2 px left of centre.
        canvas.drawText(text, canvas.getWidth() / 2 - 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);
        return bitmap;
    }

    /**
     * Returns "" when flight tracking is not configured. Otherwise it warns for each airport stop
     * (type 1) that has no flight time. Pickup and dropoff warnings are separated by a blank line.
     */
    private String buildFlightWarning() {
        if (userSession.getConfig().getFlightTracking().isEmpty()) {
            return "";
        }
        String message = "";
        // pickupStop and dropoffStop must be non-null here, since both are dereferenced without a
        // check.
        if (pickupStop.getLocationType() == 1) {
            if (pickupStop.getFlightTime() == null) {
                message += "Flight time for pickup is unknown." + "\n";
                message += "Flight info " + pickupStop.getAirline() + "-" + pickupStop.getFlightNumber()
                        + " " + pickupStop.getFlightDate() + " may be invalid.";
            }
        }
        if (dropoffStop.getLocationType() == 1) {
            if (dropoffStop.getFlightTime() == null) {
                if (!message.isEmpty()) {
                    message += "\n\n";
                }

                message += "Flight time for dropoff is unknown." + "\n";
                message += "Flight info " + dropoffStop.getAirline() + "-" + dropoffStop.getFlightNumber()
                        + " " + dropoffStop.getFlightDate() + " may be invalid.";
            }
        }
        return message;
    }

    /**
     * The stop view, marker and list entry are removed before stopViews is cleared and the pending
     * count goes down. The map is refit while the removed marker is already gone.
     */
    private void removeLastStop() {
        int lastIndex = stops.size();
        stopsLayout.removeViews(currentStop + 1, lastIndex);
        if (stopMarkers.size() > IntentExtras.maxStops - 1) {
            if (stopMarkers.get(IntentExtras.maxStops - 1) != null) {
                stopMarkers.get(IntentExtras.maxStops - 1).d();
                stopMarkers.remove(IntentExtras.maxStops - 1);
            }
        }
        fitMapToMarkers(true);
        stopViews.clear();
        stops.remove(IntentExtras.maxStops - 1);
        pendingRequest--;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 11 dp gives 30.25 + 0.5, which
     * truncates to 30.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5F);
    }

    /**
     * If several types match currentRideType, nearestStopIndex ends up at the last one. Every type
     * is added to the shared cache on each call, including repeats.
     */
    private void updatePassengerTypes() {
        int index = 0;
        for (VehicleType vehicleType : vehicleTypes) {
            if (vehicleType.getName().equals(currentRideType)) {
                nearestStopIndex = index;
            }
            AppUtils.vehicleTypeCache.add(vehicleType);
            index++;
        }
    }

    private PickerDialog createDatePicker(GregorianCalendar calendar) {
        PickerDialog dialog = new PickerDialog(m(), calendar);
        dialog.setContentLayout(R.layout.date_dialog, dateTimeConfirmListener);
        return dialog;
    }

    /**
     * The location fetch runs only when permission is already granted. Until a fix arrives, the
     * callback keeps polling alive through scheduleLocationPolling.
     */
    private void updateCurrentLocation() {
        try {
            if (locationPermissionGranted) {
                locationClient.m().b(m(), new c.a.a.b.g.d_2() {
                    @Override
                    public void a(c.a.a.b.g.i task) {
                        if (task.m()) {
                            currentLocation = (Location) task.j();
                            if (currentLocation != null) {
                                try {
                                    // The first non-null fix stops polling. Clearing the field
                                    // lets scheduleLocationPolling start a new timer later if one
                                    // is needed.
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                        refreshTimer = null;
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                                // AppUtils.currentLatLng is shared state. It is set before the
                                // request is built so the Coordinate below reads this same fix.
                                AppUtils.currentLatLng = new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude());
                                RideField request = new RideField();
                                request.setApiKey("YOUR_API_KEY");
                                request.setToken(cardToken);
                                try {
                                    if (AppUtils.currentLatLng != null) {
                                        Coordinate location = new Coordinate(
                                                AppUtils.currentLatLng.b,
                                                AppUtils.currentLatLng.c
                                        );
                                        request.location = location;
                                    }
                                } catch (Exception e2) {
                                    AppUtils.logException(e2);
                                }
                                apiClient.requestLocationInfo(m(), eventListener, request, false);
                                registerMapListener(pickupListener);
                                // Zoom level 15 centres the camera on the fix. The
                                // current-location marker is added on every successful fix.
                                googleMap.g(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude()), 15));
                                currentLocationMarker = googleMap.addMarker(new MarkerOptions().D("Current Location").v(AppUtils.getMarkerIcon(5002)).position(new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude())));
                                googleMap.f().b(true);
                            }
                        } else {
                            Log.d("BookRideFragment", "Current location is null. Using defaults.");
                            Log.e("BookRideFragment", "Exception: %s", task.i());
                            googleMap.f().b(false);
                        }
                        // This runs after both branches, so a failed task or a null location
                        // always leads back to polling. The guard inside scheduleLocationPolling
                        // stops timers from piling up.
                        if (currentLocation == null) {
                            scheduleLocationPolling();
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * A null extraFields counts as having no required fields.
     */
    private boolean hasRequiredFields() {
        try {
            return extraFields.size() > 0;
        } catch (NullPointerException e) {
            AppUtils.logException(e);
        }
        return false;
    }

    /**
     * Checks run in this order: pickup, then dropoff, then each intermediate stop. Type -1 marks a
     * location that has not been set. Only the first problem is reported.
     */
    private boolean validateStops() {
        if (pickupStop == null || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.enter_pickup_location), null);
            return false;
        } else if (dropoffStop == null || dropoffStop.getLocationType() == -1) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.enter_dropoff_location), null);
            return false;
        } else {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).getLocationType() == -1) {
                    AppUtils.showAlert(m(), N(R.string.new_res),
                            N(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This checks only the pickup, for flows where dropoff and stops are not needed yet.
     */
    private boolean validatePickup() {
        if (pickupStop == null || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.enter_pickup_location), null);
            return false;
        }
        return true;
    }

    /**
     * Each check shows at most one alert and returns false on the first failure. The order decides
     * which message the user sees.
     */
    private boolean validateBooking() {
        if (bookRideTimeText.getText().toString().isEmpty()) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    "Please specify Pickup Date and Time.", null);
            return false;
        } else if (passengerNameView.getText().toString().trim().isEmpty()) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    m().getString(R.string.enter_passenger_name), null);
            return false;

        } else if (currentRideType == null || currentRideType.equals("")) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.new_res), null);
            return false;
        } else if (currentRideType.equals("Shuttle/Share")) {
            if (pickupStop.getLocationType() != 1
                    && dropoffStop.getLocationType() != 1) {
                AppUtils.showAlert(m(), N(R.string.new_res),
                        N(R.string.warning_shuttleshare_must_be_airport), null);
                return false;
            }
        }
        // Card checks apply only when the selected payment type equals the credit card type.
        if (selectedPayment.getType() == PaymentLabels.getCreditCardType(m())) {
            if (selectedPayment.getCardNumber() == null || selectedPayment.getCardNumber().equals("")) {
                AppUtils.showAlert(m(), N(R.string.new_res),
                        N(R.string.enter_payment_info), null);
                return false;
            } else if (selectedPayment.getExpiryYear() < Calendar.getInstance().get(Calendar.YEAR)) {
                AppUtils.showAlert(m(), N(R.string.new_res),
                        N(R.string.credit_card_expired), null);
                return false;
            } else if (selectedPayment.getExpiryYear() == Calendar.getInstance().get(Calendar.YEAR)) {
                if (selectedPayment.getExpiryMonth() < Calendar.getInstance().get(Calendar.MONTH)) {
                    AppUtils.showAlert(m(), N(R.string.new_res),
                            N(R.string.credit_card_expired), null);
                    return false;
                }
            }
        }

        if (pickupStop == null
                || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.enter_pickup_location), null);
            return false;

        } else if (dropoffStop == null || dropoffStop.getLocationType() == -1) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    N(R.string.enter_dropoff_location), null);
            return false;

        } else {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).getLocationType() == -1) {
                    AppUtils.showAlert(m(), N(R.string.new_res),
                            N(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
                    return false;
                }
            }
        }
        // An authorized wait time must be entered. Its content is not checked, only that it is
        // non-empty.
        if (waitTimeInput.getText().toString().equals("")) {
            AppUtils.showAlert(m(), N(R.string.new_res),
                    "Enter an Authorized Wait time", null);
            return false;
        }
        String errorMessage = "";
        if (extraFields != null) {
            // If no addon values exist at all, the alert's button reopens the car type selector.
            // Otherwise only an option with a matching id and an empty or null value fails. A
            // required field with no matching option passes.
            for (ExtraCharge field : extraFields) {
                if (field.isRequired()) {
                    if (addonViews.isEmpty()) {
                        errorMessage = "Please fill in the required field: " + field.getLabel();
                        AppUtils.showAlert(m(), N(R.string.new_res),
                                errorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        carTypeLayout.performClick();
                                    }
                                });
                        return false;
                    } else {
                        for (RideOption option : addonViews) {
                            if (field.getId().equals(option.getId())) {
                                try {
                                    if (option.getValue().equals("")) {
                                        errorMessage = "Please fill in the required field: " + field.getLabel();
                                        AppUtils.showAlert(m(), N(R.string.new_res),
                                                errorMessage, null);
                                        return false;
                                    }
                                } catch (NullPointerException e) {
                                    errorMessage = "Please fill in the required field: " + field.getLabel();
                                    AppUtils.showAlert(m(), N(R.string.new_res),
                                            errorMessage, null);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Service type 0 skips the passenger count check.
        if (bookingInfo.getServiceType() != 0) {
            // A vehicle with a non-zero capacity bounds the count by that capacity. Shuttle/Share
            // rides and zero-capacity vehicles fall back to maxPassengers. Zero passengers always
            // fails.
            if (!currentRideType.equals("Shuttle/Share") && selectedVehicle.capacity != 0) {
                if (passengerCount == 0 || passengerCount < minPassengers
                        || passengerCount > selectedVehicle.capacity) {
                    AppUtils.showAlert(m(), N(R.string.new_res),
                            "Number of Passengers for " + selectedVehicle.getTitle()
                                    + " must be from 1 to " + selectedVehicle.capacity + ".",
                            null);
                    return false;
                }
            } else if (passengerCount == 0 || passengerCount < minPassengers
                    || passengerCount > maxPassengers) {
                AppUtils.showAlert(m(), N(R.string.new_res),
                        "Number of Passengers for " + selectedVehicle.getTitle()
                                + " must be from 1 to " + maxPassengers + ".",
                        null);
                return false;
            }
        }
        return true;
    }

    /**
     * Directions are requested only when both pickup and dropoff markers exist. Intermediate stop
     * markers are passed along as waypoints.
     */
    private void requestRouteDirections() {
        if (pickupMarker != null && dropoffMarker != null) {
            String url = AppUtils.buildDirectionsUrl(pickupMarker.a(),
                    dropoffMarker.a(), stopMarkers, bookingInfo);
            BookRideFragment.RouteFetchTask fetchTask = new BookRideFragment.RouteFetchTask();
            fetchTask.execute(url);
        }
    }

    /**
     * The flag is set here only when permission is already held. Otherwise the system dialog is
     * shown with request code 1001, and the flag stays false.
     */
    private void requestLocationPermission() {
        if (b.f.d.a_2.a(m().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(m(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);
        }
    }

    /**
     * The hosting activity must be a BookRideActivity, because the cast fails otherwise. All five
     * listeners are registered together.
     */
    private void bindBookingActivity() {
        ((BookRideActivity) m()).setStopListener(stopListener);
        ((BookRideActivity) m()).setRideTypeListener(rideTypeChangeListener);
        ((BookRideActivity) m()).setPaymentSelectedListener(paymentSelectedListener);
        ((BookRideActivity) m()).setPaymentResultListener(paymentResultListener);
        ((BookRideActivity) m()).setRideFieldsCallback(fieldsCallback);
    }
}
