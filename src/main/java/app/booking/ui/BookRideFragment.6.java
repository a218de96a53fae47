package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.booking.core.config.IntentExtras;
import app.booking.core.model.ActiveReservation;
import app.booking.core.model.Address2;
import app.booking.core.model.ApiResult;
import app.booking.core.model.AppSettings;
import app.booking.core.model.BookingHolder;
import app.booking.core.model.EmailRequest;
import app.booking.core.model.PaymentMethod;
import app.booking.core.model.VehicleType;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.RideService.ResultCallback;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    public static Button bookButton;
    private VehicleType selectedVehicle;
    ActiveReservation activeReservation;
    Timer refreshTimer;
    Location currentLocation;
    LinearLayout contentLayout;
    private DrawerLayout drawerLayout;
    View overlayView;
    BookingHolder bookingRef;
    PaymentMethod selectedPayment;
    RadioButton pointToPointRadio;
    SessionManager userSession = null;
    RideService apiClient = null;
    String cardToken = null;
    private TextView bookRideTimeText = null;
    TextView paymentText = null;
    private TextView pickupText = null;
    private TextView dropoffText = null;
    private Address2 pickupStop = null;
    private Address2 dropoffStop = null;
    private GregorianCalendar pickupTime = null;
    private ArrayList<VehicleType> vehicleTypes = null;
    private List<Address2> stops = null;
    private ArrayList<TextView> stopViews = null;
    LinearLayout extraLayout2 = null;
    private boolean loadingRides = false;
    String durationText2 = "";

    private OnDismissListener dismissListener = new OnDismissListener() {

        @Override
        public void onDismiss() {
            overlayView.setVisibility(View.GONE);

        }
    };

    private OnClickListener addClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.showAlert(m(), N(R.string.new_res), bookingInfo.getMessage(), null);
        }

    };

    private int pendingStopIndex = 0;
    boolean cashPayment = false;
    boolean calendarEventHandled = false;
    boolean awaitingCalendar = false;
    String estimateText = "";

    /**
     * Shows the booking summary over a dimmed overlay; activeReservation and bookingRef must
     * already be set, since the OK handler and the text fields read them directly.
     */
    public void showConfirmationPopup(View parent) {

        // Inflate the popup layout
        View popupView = getLayoutInflater().inflate(R.layout.reservation_confirmation_popup, null);

        // Create a PopupWindow with the layout
        final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);

        // Find views inside the popup layout
        TextView tvResNumber = popupView.findViewById(R.id.tvConfirmationResNumber);
        TextView tvPassengerName = popupView.findViewById(R.id.tvConfirmationPassengerName);
        TextView tvPickupTime = popupView.findViewById(R.id.tvConfirmationPickupTime);
        TextView tvPickupLocation = popupView.findViewById(R.id.tvConfirmationPickupLocation);
        TextView tvDropoffLocation = popupView.findViewById(R.id.tvConfirmationDropoffLocation);
        TextView vType = popupView.findViewById(R.id.tvConfirmationVehicleType);
        Button btnOk = popupView.findViewById(R.id.btnConfirmationOk);
        final CheckBox cbEmailConfirmation = popupView.findViewById(R.id.cbEmailConfirmation);
        final CheckBox cbAddToCalendar = popupView.findViewById(R.id.cbAddToCalendar);

        // OK button click
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Email and calendar run in separate try blocks so a failure in one still lets the
                // other run and the popup still closes.
                try {
                    if (cbEmailConfirmation.isChecked()) {
                        // Set before the async email call so the check after the popup closes does
                        // not navigate while the email result is still pending; the callback
                        // clears it again.
                        calendarEventHandled = true;
                        EmailRequest m = new EmailRequest();
                        m.apiKey = "YOUR_API_KEY";
                        m.token = cardToken;
                        m.resNumber = activeReservation.getResNumber();
                        m.email = userSession.getUser().getEmail();
                        apiClient.sendEmailConfirmation(m(), new ResultCallback() {
                            @Override
                            public void onResult(ApiResult r) {
                                // Only code 999 counts as success; a null result or any other code
                                // shows the failure toast, and navigation still follows either
                                // way.
                                if (r != null && (r.getCode() == 999)) {
                                    AppUtils.showToast(m(), "Email confirmation sent");
                                } else {
                                    AppUtils.showToast(m(), "Email confirmation failed");
                                }

                                calendarEventHandled = false;

                                if (!awaitingCalendar) {
                                    Intent resIntent;
                                    // Reached only after the email request returns, so this is the
                                    // one place that leaves the screen when email was sent and no
                                    // calendar edit is pending; if the calendar edit is still
                                    // open, leaving is left to whatever handles that result.
                                    if (activeReservation.isDriverAssigned()) {
                                        resIntent = new Intent(m(),
                                                LocateMyDriverOnMapActivity.class);
                                        resIntent.putExtra("RES_NO", activeReservation.getResNumber());
                                    } else {
                                        resIntent = new Intent(m(), MyActiveRidesActivity.class);
                                    }
                                    startActivity(resIntent);
                                    m().finish();
                                }

                            }
                        }, m);

                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                try {
                    if (cbAddToCalendar.isChecked()) {
                        // Set before the calendar intent is launched so neither the email callback
                        // nor the check after the popup closes finishes this activity under the
                        // calendar editor.
                        awaitingCalendar = true;
                        long duration;
                        // Ride type 1 books by the hour, so the event length comes from the stored
                        // minutes, e.g. 90 minutes gives 5400 seconds; other types use the
                        // estimate but never less than one hour.
                        if (bookingRef.getBooking().getRideType() == 1) {
                            duration = bookingRef.getBooking().getDurationMinutes() * 60;
                        } else {
                            duration = Math.max(bookingRef.getBooking().getEstimatedSeconds(), 3600);
                        }
                        Calendar.getInstance();
                        Intent calIntent = new Intent(Intent.ACTION_EDIT);
                        calIntent.setType("vnd.android.cursor.item/event");
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                bookingRef.getBooking().getPickupDate().getTime());
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                bookingRef.getBooking().getPickupDate().getTime() + (duration * 1000));
                        calIntent.putExtra(CalendarContract.Events.TITLE,
                                userSession.getCompanyName() + " - Res#" + activeReservation.getResNumber());
                        // Request code 1111 marks the calendar edit result for this fragment.
                        startActivityForResult(calIntent, 1111);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                popup.dismiss();
                overlayView.setVisibility(View.GONE);

                // Leaves right away only when neither email nor calendar work is pending;
                // otherwise the email callback (or whatever handles request 1111) must move on, or
                // the user stays on this screen after the popup closes.
                if (!awaitingCalendar && !calendarEventHandled) {
                    Intent resIntent;
                    if (activeReservation.isDriverAssigned()) {
                        resIntent = new Intent(m(), LocateMyDriverOnMapActivity.class);
                        resIntent.putExtra("RES_NO", activeReservation.getResNumber());
                    } else {
                        resIntent = new Intent(m(), MyActiveRidesActivity.class);
                    }
                    startActivity(resIntent);
                    m().finish();
                }
            }
        });

        // Set data on views
        tvResNumber.setText(activeReservation.getResNumber());

        tvPassengerName.setText(bookingRef.getBooking().getFirstName() + " " + bookingRef.getBooking().getLastName());

        // Format time as month, day, year and 12-hour time
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

        tvPickupTime.setText(sdf.format(bookingRef.getBooking().getPickupDate()));

        // Combine addresses into one string for pickup and dropoff
        Address2 A = bookingRef.getBooking().getPickupAddress();
        String pickupStr = Address2.formatAddress(A.getLandmarkName(), A.getBuildingNumber(), A.getStreet(), A.getCity(), A.getState(),
                A.getPostalCode());
        tvPickupLocation.setText(pickupStr);

        A = bookingRef.getBooking().getDropoffAddress();
        String dropoffStr = Address2.formatAddress(A.getLandmarkName(), A.getBuildingNumber(), A.getStreet(),
                A.getCity(), A.getState(), A.getPostalCode());
        tvDropoffLocation.setText(dropoffStr);

        vType.setText(AppUtils.getVehicleTypeName(vehicleTypes, bookingRef.getBooking().getVehicleTypeId()));

        popup.setFocusable(true);
        // Show popup near the parent view (anchor)
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Show popup centered on the parent view
        popup.showAtLocation(parent, Gravity.CENTER, 0,
                m().getWindow().getAttributes().height / 2);

        // The shared dismiss listener hides the overlay when the popup is closed by a touch
        // outside or by back, not only through the OK button.
        popup.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }

    /* VEHICLE INFO */

    public void showVehicleInfoPopup(View parent, final VehicleType type) {

        // Inflate the popup layout
        View popupView = getLayoutInflater().inflate(R.layout.vehicle_info_popup, null);

        // Create a PopupWindow with the layout
        final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        // Find views inside the popup layout
        TextView tvMaxPassengers = popupView.findViewById(R.id.tvMaxPassengers);
        TextView tvMaxBags = popupView.findViewById(R.id.tvMaxBags);
        TextView tvDescription = popupView.findViewById(R.id.tvVehicleDescription);
        TextView tvVehicleTitle = popupView.findViewById(R.id.tvVehicleTypeTitle);
        ImageView ivPassengers = popupView.findViewById(R.id.ivPassengersLogo);
        ImageView ivBags = popupView.findViewById(R.id.ivBagsLogo);
        ImageView ivVehicle = popupView.findViewById(R.id.ivVehicle);
        Button btnDone = popupView.findViewById(R.id.btnPopupDone);

        tvVehicleTitle.setText(type.getName());
        // Button click to close
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                overlayView.setVisibility(View.GONE);

            }
        });

        if (type.maxPassengers > 0) {
            ivPassengers.setVisibility(View.VISIBLE);
            tvMaxPassengers.setVisibility(View.VISIBLE);
            tvMaxPassengers.setText(String.valueOf(type.maxPassengers));
        } else {
            ivPassengers.setVisibility(View.GONE);
            tvMaxPassengers.setVisibility(View.GONE);
            tvMaxPassengers.setText("");
        }
        if (type.maxBags > 0) {
            ivBags.setVisibility(View.VISIBLE);
            tvMaxBags.setVisibility(View.VISIBLE);
            tvMaxBags.setText(String.valueOf(type.maxBags));
        } else {
            ivBags.setVisibility(View.GONE);
            tvMaxBags.setVisibility(View.GONE);
            tvMaxBags.setText("");
        }
        // An image is decoded only when bytes are present; if decoding returns null the view keeps
        // its prior state, whereas a missing image makes it invisible while still holding its
        // space.
        if (type.image != null && type.image.length != 0) {
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(type.image, 0, type.image.length);
            if (imageBitmap != null) {
                ivVehicle.setVisibility(View.VISIBLE);
                int imageHeight = imageBitmap.getHeight();
                int imageWidth = imageBitmap.getWidth();
                // Scales to the bitmap's own width and height, so the size of the picture stays
                // the same.
                Bitmap resized = Bitmap.createScaledBitmap(imageBitmap, imageWidth, imageHeight,
                        false);
                ivVehicle.setImageBitmap(resized);
            }
        } else {
            ivVehicle.setVisibility(View.INVISIBLE);
        }
        tvDescription.setText(type.getDescription());

        popup.setFocusable(true);
        // Show popup near the parent view (anchor)
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Show popup centered on the parent view
        popup.showAtLocation(parent, Gravity.CENTER, 0,
                m().getWindow().getAttributes().height / 6);
        popup.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }

    protected void setStatusText(String text) {
        bookRideTimeText.setText(text);
    }

    protected void setDropoffText(String text) {
        dropoffText.setText(text);
        // A new route is requested only once a pickup is entered and the dropoff differs from the
        // default placeholder text.
        if (!pickupText.getText().toString().trim().isEmpty() && !text.equals(userSession.getDefaults().getDropoffText())) {
            updateRoute(true, true);
        }
    }

    protected void setPriceText(int price) {
        paymentText.setText(AppUtils.formatPrice(price) + maskCardNumber(selectedPayment.getCardNumber()));
    }

    protected void setPickupText(String text) {
        pickupText.setText(text);
        try {
            if (loadingRides) {
                // While rides are loading, a new pickup also resubmits the booking from the pickup
                // coordinate; a failure there is only logged so the route update below still runs.
                submitBooking(pickupStop.getCoordinate());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // The blank placeholder string is stripped so a dropoff that only shows the placeholder
        // counts as empty.
        if (!dropoffText.getText().toString().replace(N(R.string.blank), "").isEmpty()) {
            updateRoute(true, false);
        }
    }

    protected void setStopText(String text, final int index) {
        TextView stopText = new TextView(m());
        stopViews.get(index).setText(text);
        // Route is recalculated only when both ends are filled in, since a stop alone cannot be
        // priced.
        if (!pickupText.getText().toString().replace(N(R.string.blank), "").isEmpty()
                && !dropoffText.getText().toString().replace(N(R.string.blank), "").isEmpty()) {
            updateRoute(true, false);
        }
    }

    /**
     * A single rate is requested only when both ends have an address type other than -1, which
     * marks an unset address; the per-vehicle rates are fetched whenever updateVehicles is true.
     */
    protected void updateRoute(boolean updateVehicles, boolean preFill) {

        AppSettings request = buildRequest();
        if ((pickupStop.getAddressType() != -1) && (dropoffStop.getAddressType() != -1)) {
            apiClient.getRate(m(), rateCallback, request);
        }
        if (updateVehicles) {
            apiClient.getRates(m(), request, new ResultCallback() {
                @Override
                public void onResult(ApiResult r) {
                    // Reselects the previous vehicle after the list is refreshed so the user's
                    // choice survives a price update.
                    AppUtils.vehicleSelector.refresh();
                    AppUtils.vehicleSelector.select(selectedVehicle);
                }
            });
        }
    }

    /**
     * Reads "h:mm" text into total minutes and caps it at 24 hours, e.g. "2:30" gives 150 and
     * "25:00" gives 1440; empty text gives 0.
     */
    protected void parseTimeInput() {
        int hr = 0, min = 0;
        if (!durationText2.isEmpty()) {
            // Text without a colon makes index 1 out of range, and non-digits make parseInt throw.
            hr = Integer.parseInt(durationText2.split(":")[0]);
            min = Integer.parseInt(durationText2.split(":")[1]);
        }
        int hmInt = hr * 60 + min;
        if (pendingStopIndex != hmInt) {
            pendingStopIndex = hmInt > 24 * 60 ? 24 * 60 : hmInt;
        }
    }

    /**
     * Opens the location picker for pickup (1001), dropoff (1002) or a stop (1003), passing the
     * current address fields so the picker starts filled in.
     */
    public void openLocationPicker(int layoutId, int viewId, TextView stopView) {
        Intent intent = new Intent();
        if (layoutId == R.id.llPickupLocation) {
            intent.setClass(m(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1100);
            intent.putExtra("LANDMARK_NAME_ON_MAP", pickupStop.getLandmarkName());
            intent.putExtra("TYPE_ADDRESS_ON_MAP", pickupStop.getAddressType());
            intent.putExtra("STREET_ON_MAP", pickupStop.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", pickupStop.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", pickupStop.getCity());
            intent.putExtra("STATE_ON_MAP", pickupStop.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", pickupStop.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", pickupStop.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", pickupStop.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", pickupStop.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", pickupStop.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", pickupStop.getFlightNumber());
            intent.putExtra("NOTES", pickupStop.getNotes());
            intent.putExtra("MEET_POINT", pickupStop.getMeetPoint());
            intent.putExtra("TYPE_SCREEN", 4000);

            intent.putExtra("COORDINATE", pickupStop.getCoordinate());
            intent.putExtra("Shuttle/Share", cashPayment);
            intent.putExtra("COUNTRY_CODE", pickupStop.getCountryCode());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            m().startActivityForResult(intent, 1001);
        } else if (layoutId == R.id.llDropoffLocation) {
            intent.setClass(m(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1101);
            intent.putExtra("LANDMARK_NAME_ON_MAP", dropoffStop.getLandmarkName());
            intent.putExtra("TYPE_ADDRESS_ON_MAP", dropoffStop.getAddressType());
            intent.putExtra("STREET_ON_MAP", dropoffStop.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", dropoffStop.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", dropoffStop.getCity());
            intent.putExtra("STATE_ON_MAP", dropoffStop.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", dropoffStop.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", dropoffStop.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", dropoffStop.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", dropoffStop.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", dropoffStop.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffStop.getFlightNumber());
            intent.putExtra("NOTES", dropoffStop.getNotes());
            intent.putExtra("MEET_POINT", dropoffStop.getMeetPoint());
            intent.putExtra("TYPE_SCREEN", 4000);
            intent.putExtra("COORDINATE", dropoffStop.getCoordinate());
            intent.putExtra("Shuttle/Share", cashPayment);
            intent.putExtra("COUNTRY_CODE", dropoffStop.getCountryCode());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            m().startActivityForResult(intent, 1002);
        } else if (layoutId == R.id.ivAddStop) {
            intent.setClass(m(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            // A new stop starts with empty fields and address type -1, the value treated as unset
            // in updateRoute.
            intent.putExtra("LANDMARK_NAME_ON_MAP", "");
            intent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
            intent.putExtra("STREET_ON_MAP", "");
            intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
            intent.putExtra("CITY_ON_MAP", "");
            intent.putExtra("STATE_ON_MAP", "");
            intent.putExtra("POSTAL_CODE_ON_MAP", "");
            intent.putExtra("AIRPORT_NAME_ON_MAP", "");
            intent.putExtra("AIRPORT_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_NAME_ON_MAP", "");
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
            intent.putExtra("TYPE_SCREEN", 4000);
            intent.putExtra("NOTES", "");
            intent.putExtra("MEET_POINT", "");
            intent.putExtra("COUNTRY_CODE", "");
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            m().startActivityForResult(intent, 1003);
        } else {
            // Existing stop rows are numbered from 1
            viewId = viewId - 1;
            intent.setClass(m(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(viewId).getAddressType());
            intent.putExtra("LANDMARK_NAME_ON_MAP", stops.get(viewId).getLandmarkName());
            intent.putExtra("STREET_ON_MAP", stops.get(viewId).getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", stops.get(viewId).getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", stops.get(viewId).getCity());
            intent.putExtra("STATE_ON_MAP", stops.get(viewId).getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", stops.get(viewId).getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", stops.get(viewId).getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", stops.get(viewId).getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", stops.get(viewId).getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", stops.get(viewId).getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", stops.get(viewId).getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4000);
            intent.putExtra("STOP_ID", IntentExtras.stopId);
            intent.putExtra("NOTES", stops.get(viewId).getNotes());
            intent.putExtra("MEET_POINT", stops.get(viewId).getMeetPoint());
            intent.putExtra("COORDINATE", stops.get(viewId).getCoordinate());
            intent.putExtra("COUNTRY_CODE", stops.get(viewId).getCountryCode());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            m().startActivityForResult(intent, 1003);
        }
    }

}
