package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.booking.data.BookingState;
import app.booking.model.ActiveRide;
import app.booking.model.Address2;
import app.booking.model.ApiResult;
import app.booking.model.BookingRequest;
import app.booking.model.PaymentMethod;
import app.booking.model.RateEstimate;
import app.booking.model.RideInfo2;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;
import com.tornelix.gw.components.PickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates are formatted with fixed patterns that ignore the locale, so this lint check is suppressed
 * for the class.
 */
@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {

    private PickerDialog dateTimePicker = null;
    SessionManager userSession = null;
    private ActiveRide addressForm  = null;
    private TextView bookRideTimeText  = null;
    private TextView pickupText  = null;

    private LinearLayout dropoffLayout  = null;

    private LinearLayout estimateRow  = null;

    private TextView infoText  = null;
    private TextView distanceValueText  = null;
    private TextView durationValueText  = null;
    private TextView dropoffText  = null;
    private TextView promoText  = null;

    private Address2 pickupStop  = null;
    private Address2 dropoffStop  = null;
    private GregorianCalendar pickupTime  = null;
    private int lastClickedId  = 0;
    private int pendingRequest   = 0;
    private List<Address2> stops  = null;
    private ArrayList<TextView> stopViews  = null;
    public BookingRequest bookingInfo  = null;
    public LinearLayout extraLayout  = null;
    public TextView extraLabelView  = null;
    public ImageView arrowIcon  = null;
    public ImageView checkIcon  = null;
    public EditText waitTimeInput  = null;
    public Switch scheduleSwitch  = null;
    public View dividerView  = null;
    private ScrollView scrollView  = null;
    private boolean isHourly = false;
    private RelativeLayout mainLayout = null;
    private TextView gpsText = null;
    private RelativeLayout cancelLayout = null;
    private TextView cancelText = null;
    private boolean loadingRides = false;
    public static Button bookButton;
    TextView durationText;
    private VehicleType selectedVehicle;
    public int currentStop;
    Timer timer;
    boolean firstTimeSet = true;
    int passengerCount = 1;
    int etaOffset  = 0;
    LinearLayout contentLayout;
    LinearLayout stopsLayout;
    LinearLayout carTypeLayout;
    PaymentMethod selectedPayment;
    RadioButton pointToPointRadio;
    String durationText2 = "";
    private String generalNotes = "";
    private View.OnClickListener nextStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flow moves to the dropoff step only when the pickup passes validation. The
            // dropoff row is then clicked programmatically so it runs the same path as a user tap.
            if (validatePickup()){
                currentStep = 2;
                dropoffLayout.performClick();
            }
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row id is the stop's index in stops, and the picker is told the one-based
            // position, so id 0 becomes locationIndex 1.
            lastClickedId = v.getId();
            BookingState.locationIndex  = lastClickedId + 1;
            // When location is off, the user is first offered the system location settings.
            // Declining still opens the picker, so a stop can always be chosen by hand.
            if (AppUtils.isLocationDisabled(m())) {
                AppUtils.showConfirmDialog(m(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationPicker(lastClickedId, BookingState.locationIndex, bookRideTimeText);
                    }
                });
                return;
            }
            openLocationPicker(lastClickedId, BookingState.locationIndex, bookRideTimeText);
        }
    };


    private View.OnClickListener addStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new stop's list index is stops.size() before the add, so pendingRequest ends up
            // one past it. With two stops already listed, the label reads "Stop #3", and every
            // view built below gets id 2, which is the index of the new Address2 in stops.
            pendingRequest  = stops.size();
            lastClickedId = v.getId();
            pendingRequest  += 1;
            // create a new stop address
            stops.add(AppUtils.newAddress());

            // create a layout for A stop
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 1, 0, 0);

            // Stop layout
            LinearLayout line = new LinearLayout(m());
            line.setLayoutParams(lp);
            line.setMinimumHeight(48);
            line.setBackgroundResource(R.drawable.white_button_press);
            line.setOrientation(LinearLayout.HORIZONTAL);
            // All views of this stop share the id pendingRequest - 1. stopClickListener reads that
            // id back as the stop index, so these ids must match the stop's position in stops.
            line.setId(pendingRequest  - 1);
            line.setPadding(5, 6, 0, 6);
            line.setBaselineAligned(true);
            line.setOnClickListener(stopClickListener);

            // text view layout
            LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.weight = 1;
            LinearLayout linearLayout = new LinearLayout(m());
            linearLayout.setLayoutParams(itemLayout);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setId(pendingRequest  - 1);

            // stop number view
            LinearLayout.LayoutParams stopLabelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            stopLabelLayout.setMargins(5, 4, 16, 0);
            TextView stopLabelTextView = new TextView(m());
            stopLabelTextView.setLayoutParams(stopLabelLayout);
            stopLabelTextView.setGravity(Gravity.CENTER_VERTICAL);
            stopLabelTextView.setText("Stop #" + pendingRequest);
            stopLabelTextView.setTextAppearance(m(), R.style.StopStyle);
            stopLabelTextView.setTextColor(Color.parseColor("#333333"));
            stopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.default_text_size));
            stopLabelTextView.setId(pendingRequest  - 1);
            linearLayout.addView(stopLabelTextView);

            TextView stopTextView = new TextView(m());
            stopTextView.setLayoutParams(stopLabelLayout);
            stopTextView.setGravity(Gravity.CENTER_VERTICAL);
            stopTextView.setTextColor(getResources().getColor(R.color.purple));
            stopTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.text_size_location_data));
            stopTextView.setId(pendingRequest  - 1);
            linearLayout.addView(stopTextView);

            // arrow image
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayout.gravity = Gravity.CENTER_VERTICAL;
            imageLayout.weight = 0;
            ImageView arrowIcon = new ImageView(m());
            arrowIcon.setLayoutParams(imageLayout);
            int right = 0;
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                right = 45;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                right = 23;
            } else {
                right = 68;
            }
            arrowIcon.setPadding(0, 7, right, 7);
            arrowIcon.setImageResource(R.drawable.arrow);
            arrowIcon.setId(pendingRequest  - 1);
            arrowIcon.setBaselineAlignBottom(true);

            // add items to the main stop layout
            line.addView(linearLayout);
            line.addView(arrowIcon);

            // The picker result is keyed by this shared index, so it must be set before either
            // picker path below opens.
            BookingState.locationIndex  = pendingRequest;  // global parameter
            // add Address box
            stopViews.add(stopTextView);
            // The row is inserted at currentStop + pendingRequest rather than appended. This keeps
            // the stop rows in order ahead of any later rows in stopsLayout, as long as
            // currentStop counts the fixed rows that sit before the stops.
            stopsLayout.addView(line, currentStop  + pendingRequest );

            // open map and get location
            if (AppUtils.isLocationDisabled(m())) {
                AppUtils.showConfirmDialog(m(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationPicker(lastClickedId, pendingRequest , bookRideTimeText);
                    }
                });
                return;
            }
            openLocationPicker(lastClickedId, pendingRequest , stopTextView);
        }
    };

    private void updatePickupTime(VehicleEta eta) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, (int) eta.etaMinutes);
        // The dialog format puts "at" between the date and the time. The status text uses the same
        // layout without it.
        SimpleDateFormat showTimeFormat = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
        // While rides are loading on the first pass, the pickup time is reset to now plus the ETA
        // before the comparison.
        if (loadingRides && firstTimeSet) {
            pickupTime.setTime(new Date());
            pickupTime.add(Calendar.MINUTE, (int) eta.etaMinutes);
        }
        // cal is now plus the vehicle ETA. On the first call the pickup time is always set without
        // a dialog. After that it only moves forward, when the ETA would arrive after the chosen
        // time, and a dialog shows the old and new times.
        if (cal.getTime().after(pickupTime.getTime()) || firstTimeSet) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
            // move the pickup time later when the ETA falls after it
            if (!firstTimeSet) {
                AppUtils.showInfoDialog(m(), "New Res", "Pickup Time was changed from "
                        + showTimeFormat.format(pickupTime.getTime()) +" to " + showTimeFormat.format(cal.getTime())
                        + " because the ETA for " + eta.getVehicleName() + " is " + eta.etaText + ".", null);
            }
            firstTimeSet = false;
            pickupTime.setTime(cal.getTime());
            setStatusText(timeFormat.format(pickupTime.getTime()));
        }
    }

    private void showExtraFields() {
        hasRequiredFields();
        if (hasTrip()) {
            // show these fields when the service has extra info
            extraLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            // top of screen
            if (bookingInfo.getType() == 2) {
                // A view that already has a parent cannot be added elsewhere, so extraLayout and
                // dividerView are detached before being moved.
                contentLayout.removeView(extraLayout);
                extraLayout.removeView(dividerView);
                contentLayout.addView(extraLayout, contentLayout.indexOfChild(carTypeLayout) + 1);
                // Both views are inserted at the same index, so the divider added second lands
                // directly above extraLayout.
                contentLayout.addView(dividerView, contentLayout.indexOfChild(carTypeLayout) + 1);
            }
            // after stops
            if (bookingInfo.getType() == 3) {
                contentLayout.removeView(extraLayout);
                extraLayout.removeView(dividerView);
                // Type 3 places the block right after the dropoff row, and the divider again ends
                // up above it.
                stopsLayout.addView(extraLayout, stopsLayout.indexOfChild(dropoffLayout) + 1);
                stopsLayout.addView(dividerView, stopsLayout.indexOfChild(dropoffLayout) + 1);
            }
            // These checks compare references to "", so only a null label or the interned empty
            // literal is skipped.
            if (bookingInfo.getLabel() != null && bookingInfo.getLabel() != "") {
                extraLabelView.setText(bookingInfo.getLabel());
            }
            if (bookingInfo.getCheckedText() != "" && bookingInfo.getCheckedText() != null) {
                checkIcon.setVisibility(View.VISIBLE);
            }
            // show the wait time
            if (bookingInfo.getInputType() == 1) {
                // enable wait time
                waitTimeInput.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);

            }
            // show schedule later switch
            if (bookingInfo.getInputType() == 0) {
                scheduleSwitch.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSummaryText() {
        String summaryText = selectedVehicle.getName()  + "  |  ";
        if (isHourly) {
            parseTimeInput();
            int hrs = 0, min = 0;
            // durationText2 is expected as "H:MM". For example, "2:30" gives "2 hours 30 mins",
            // and "0:45" gives "45 mins". An empty value falls through to " 0 hours".
            if (!durationText2.isEmpty()) {
                hrs = Integer.parseInt(durationText2.split(":")[0]);
                min = Integer.parseInt(durationText2.split(":")[1]);
            }

            String durationStr = (hrs > 0 ? hrs + " hours " : "") + (min > 0 ? min + " mins" : "");
            if (durationStr.trim().length() > 0) {
                summaryText += durationStr + "  |  " ;
            } else {
                summaryText += " 0 hours  |  ";
            }

        } else {
            summaryText += bookingInfo.serviceName + "  |  ";
        }

        // add the pickup address
        String newStr = "blank to ";
        if (pickupStop != null && pickupStop.getStreetAddress() != null &&
                (!pickupStop.getStreetAddress().isEmpty() || !pickupStop.getPlaceName().isEmpty())) {
            // Kind 1 addresses show their place name, and others show the street address. A stop
            // with neither filled shows "blank".
            newStr = pickupStop.getKind() == 1 ? pickupStop.getPlaceName() : pickupStop.getStreetAddress();
            newStr += " to ";
        }
        // add the dropoff
        if (dropoffStop != null && dropoffStop.getStreetAddress() != null &&
                (!dropoffStop.getStreetAddress().isEmpty() || !dropoffStop.getPlaceName().isEmpty())) {
            newStr += dropoffStop.getKind() == 1 ? dropoffStop.getPlaceName() : dropoffStop.getStreetAddress();
        } else {
            newStr += "blank";
        }
        summaryText += newStr;
        dropoffText.setText(summaryText);
    }

    private RideService.ResultCallback rateCallback = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Codes 999 and -100 both take this branch. Only a RateEstimate result updates the
            // view here, and any other result type leaves it unchanged.
            if (result.getCode() == 999 || result.getCode() == -100) {
                if (result instanceof RateEstimate) {
                    durationText.setVisibility(View.VISIBLE);
                    scrollView.smoothScrollTo(0, estimateRow.getBottom());
                    RateEstimate estimate = (RateEstimate) result;
                    // The pattern is the estimate's prefix, then the default locale's currency
                    // symbol, then two fixed decimals. A total of 12.5 is shown with "12.50" after
                    // the symbol.
                    DecimalFormat formatter = new DecimalFormat(estimate.getPrefix() + " " + Currency.getInstance(
                            Locale.getDefault()).getSymbol() + "0.00");
                    // estimate or actual
                    switch (userSession.getFareType()) {
                        case 1:
                            durationValueText.setText(getResources().getString(R.string.estimated_total));
                            double total = estimate.getTotal();
                            distanceValueText.setText(formatter.format(total));
                            break;

                        case 0:
                            durationValueText.setText(getResources().getString(R.string.estimated_rate));
                            distanceValueText.setText(formatter.format(estimate.getRate()));
                            break;

                        case 3:
                            durationValueText.setText(getResources().getString(R.string.estimated_total));
                            distanceValueText.setText(formatter.format(estimate.getTotal()));
                            if (isHourly) {
                                mainLayout.setVisibility(View.VISIBLE);
                                gpsText.setText(formatter.format(estimate.getFee()));
                                cancelLayout.setVisibility(View.VISIBLE);
                                // The duration is split into hours and minutes. For example, 135
                                // minutes shows "2 hours 15 mins", 60 shows "1 hours", and 0 shows
                                // an empty string.
                                int totalMins = estimate.getDurationMinutes();
                                int hrs = totalMins / 60;
                                int mins = totalMins % 60;
                                String text = (hrs > 0 ? hrs + " hours" : "") + (mins > 0 ? " " + mins + " mins" : "");
                                cancelText.setText(text);
                            } else {
                                mainLayout.setVisibility(View.GONE);
                                cancelLayout.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // A null note returns early and leaves promoText as it was. An empty note
                    // hides the view.
                    if (estimate.getNote() == null) {
                        return;
                    }
                    String note = estimate.getNote();
                    if (!note.equals("")) {
                        promoText.setText(note);
                    } else {
                        promoText.setVisibility(View.GONE);
                    }
                }

            } else if (result.getCode() == -1000) {
                // this request doesnt apply
                distanceValueText.setText(getString(R.string.estimated_rate_not_available));

            } else if (result.getCode() == -100) {
                RateEstimate estimate = (RateEstimate) result;
                // check for rate description
                if (estimate.getRateText() != null && estimate.getRateText() != "") {
                    distanceValueText.setText(estimate.getRateText());
                } else {
                    distanceValueText.setText(getString(R.string.estimated_rate_not_available));
                }

                durationText.setVisibility(View.VISIBLE);
            } else {
                // Any other code shows the server message when there is one, and otherwise a
                // generic "not available" string.
                if (result == null || result.getMessage() == null || result.getMessage().equals("")) {
                    distanceValueText.setText(getResources().getString(R.string.rate_not_available));
                } else {
                    distanceValueText.setText(result.getMessage());
                }
            }
        }
    };
    String estimateText = "";
    ArrayList<Object> pendingItems = new ArrayList<>();
    private RideService.ResultCallback eventListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult response) {
            // The callback can arrive after the fragment has lost its host, so it does nothing in
            // that case.
            if (m() == null) {
                return;
            }
            if (response.getCode() == 999 && response instanceof RideInfo2) {
                RideInfo2 rideInfo = (RideInfo2) response;
            }
        }
    };

    private void applyTripInfo(VehicleType vehicle) {
        // set the trip information and vehicle info
        AppUtils.sessionManager.vehicleName  = vehicle.getName();
        AppUtils.sessionManager.save();
        AppUtils.sessionManager.setVehicle(vehicle);
    }

    private boolean hasTrip() {
        try {
            // A null bookingInfo counts as having no trip. In that case the NullPointerException
            // is logged and the method returns false.
            return bookingInfo.getType() != 0;
        } catch (NullPointerException e) {
            AppUtils.logException(e);
            return false;
        }
    }

    private void showPassengerRow(LinearLayout passengerRow, TextView passengerTextLabel, EditText passengerNumberInput) {
        // get the number of displayable passengers
        try {
            // Passenger mode 0 keeps the row hidden. Any error also leaves it hidden, and the
            // error is logged.
            int showPassengerCount = bookingInfo.getPassengerMode();
            if (showPassengerCount == 0) { // do not show passengers
                return;
            }
            passengerRow.setVisibility(View.VISIBLE);
            // The row is prefilled with the current passengerCount, which starts at 1.
            passengerNumberInput.setText(String.valueOf(passengerCount));
        } catch (Exception ex) { // do not display the row
            AppUtils.logException(ex);
        }
    }

    private Address2 parseAddress(String address) {
        Address2 model = AppUtils.newAddress();
        // number street, city, ST 12345
        Pattern regex1 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        Matcher regex1_matcher = regex1.matcher(address.trim());
        // number street, city, ST, country
        Pattern regex2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}), ([a-zA-Z0-9-\\s]*)", Pattern.CASE_INSENSITIVE);
        Matcher regex2_matcher = regex2.matcher(address.trim());
        // name, number street, city, ST 12345, country
        Pattern regex4 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5}), ([a-zA-Z]{2})", Pattern.CASE_INSENSITIVE);
        Matcher regex4_matcher = regex4.matcher(address.trim());
        // number street, city, ST 12345, country
        Pattern regex6 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5}), ([a-zA-Z]{2})", Pattern.CASE_INSENSITIVE);
        Matcher regex6_matcher = regex6.matcher(address.trim());
        // name, number street, city, ST 12345
        Pattern regex7 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        Matcher regex7_matcher = regex7.matcher(address.trim());
        // name, city, ST 12345
        Pattern regex8 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        Matcher regex8_matcher = regex8.matcher(address.trim());
        // number street, name, city, ST 12345
        Pattern regex9 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        Matcher regex9_matcher = regex9.matcher(address.trim());

        // When nothing matches, the blank model from AppUtils.newAddress() is returned, so callers
        // get an Address2 even for text that cannot be parsed.
        if (regex1_matcher.matches()) {
            model.setNumber(regex1_matcher.group(1).trim());
            model.setStreet(regex1_matcher.group(2).trim());
            model.setCity(regex1_matcher.group(3).trim());
            model.setState(regex1_matcher.group(4).trim());
            model.setZip(regex1_matcher.group(5).trim());
        } else if (regex2_matcher.matches()) {
            model.setNumber(regex2_matcher.group(1).trim());
            model.setStreet(regex2_matcher.group(2).trim());
            model.setCity(regex2_matcher.group(3).trim());
            model.setState(regex2_matcher.group(4).trim());
            model.setCountry(regex2_matcher.group(5).trim());

        } else if (regex4_matcher.matches()) {
            model.setName(regex4_matcher.group(1).trim());
            model.setNumber(regex4_matcher.group(2).trim());
            model.setStreet(regex4_matcher.group(3).trim());
            model.setCity(regex4_matcher.group(4).trim());
            model.setState(regex4_matcher.group(5).trim());
            model.setZip(regex4_matcher.group(6).trim());
            model.setCountry(regex4_matcher.group(7).trim());

        } else if (regex6_matcher.matches()) {
            // build the address
            model.setNumber(regex6_matcher.group(1).trim());
            model.setStreet(regex6_matcher.group(2).trim());
            model.setCity(regex6_matcher.group(3).trim());
            model.setState(regex6_matcher.group(4).trim());
            model.setZip(regex6_matcher.group(5).trim());
            model.setCountry(regex6_matcher.group(6).trim());
        } else if (regex7_matcher.matches()) {
            model.setName(regex7_matcher.group(1).trim());
            model.setNumber(regex7_matcher.group(2).trim());
            model.setStreet(regex7_matcher.group(3).trim());
            model.setCity(regex7_matcher.group(4).trim());
            model.setState(regex7_matcher.group(5).trim());
            model.setZip(regex7_matcher.group(6).trim());
        } else if (regex8_matcher.matches()) {
            model.setName(regex8_matcher.group(1).trim());
            model.setCity(regex8_matcher.group(2).trim());
            model.setState(regex8_matcher.group(3).trim());
            model.setZip(regex8_matcher.group(4).trim());
        } else if (regex9_matcher.matches()) {
            model.setNumber(regex9_matcher.group(1).trim());
            model.setStreet(regex9_matcher.group(2).trim());
            // In this layout the segment after the street is stored as the name, not as part of
            // the street.
            model.setName(regex9_matcher.group(3).trim());
            model.setCity(regex9_matcher.group(4).trim());
            model.setState(regex9_matcher.group(5).trim());
            model.setZip(regex9_matcher.group(6).trim());
        }

        return model;
    }
}
