package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.booking.data.PaymentLabels;
import app.booking.model.ApiResult;
import app.booking.model.BookingRequest;
import app.booking.model.ExtraCharge;
import app.booking.model.PaymentMethod;
import app.booking.model.RateDescription;
import app.booking.model.RatePlan;
import app.booking.model.RideOption;
import app.booking.model.VehicleType;
import com.tornelix.gw.utils.ApiClient;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {
    private View rootView = null;
    LinearLayout contentLayout, stopsLayout;
    View overlayView;
    private TextView passengerNameView = null;
    com.google.android.gms.location.b_2 locationClient;
    SessionManager userSession = null;
    String cardToken = null;
    private Button confirmButton = null;
    TextView passengersText, paymentText = null;

    RadioButton pointToPointRadio, hourlyRadio;
    TextView hourlyLabel;

    private LinearLayout dropoffLayout = null;
    private ArrayList<VehicleType> vehicleTypes = null;
    private ArrayList<PaymentMethod> paymentMethods = null;
    PaymentMethod selectedPayment;
    public BookingRequest bookingInfo = null;
    public ArrayList<ExtraCharge> extraFields = null;
    public ArrayList<RideOption> addonViews = null;
    ArrayList<RatePlan> ratePlans = null;
    private VehicleType selectedVehicle;
    int minPassengers = 1;
    private ArrayAdapter<SpannableString> summaryAdapter = null;

    private boolean isHourly = false;
    Timer refreshTimer;

    private RelativeLayout relativeLayout = null;
    ListView addressList = null;

    boolean locationPermissionGranted = false;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    com.google.android.gms.maps.model.e_2 dropoffMarker;

    private String currentRideType = null;

    private ApiClient.ResultCallback eventListener2 = new ApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResult result) {

            // Only a RateDescription with code 999 updates the ride options. Every other result is
            // ignored here.
            if (result.getCode() == 999 && result instanceof RateDescription) {
                RateDescription rateDescription = (RateDescription) result;
                showRideOptions(rateDescription.getVehicleEtas());
            }
        }

    };

    int passengerCount = 1;
    boolean autoRefresh = true;
    int etaOffset = 0;

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Every popup shares this listener, so the dim overlay is hidden however a popup
            // closes, including outside touches or the back key.
            overlayView.setVisibility(View.GONE);
        }
    };
    String lastError = "";
    private String generalNotes = "";

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The flag is reset first, so a denied or cancelled request, or a result for another
        // request code, leaves location off. enableMyLocation runs in every case.
        locationPermissionGranted = false;
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                }
            }
        }
        enableMyLocation();
    }

    protected void refreshFares() {
        // Both lists are cleared before refilling, so repeated refreshes do not pile up duplicate
        // charges. extraFields, addonViews and ratePlans must already be non-null.
        extraFields.clear();
        addonViews.clear();

        extraFields.addAll(userSession.getExtraCharges());

        for (ExtraCharge cp : extraFields) {
            addRequiredFieldValue(cp);
        }

        // The empty list is replaced at once by the session's list, and applyVehicleTypes then
        // receives exactly that list with the current ride type.
        vehicleTypes = new ArrayList<>();
        vehicleTypes = userSession.getVehicleTypes();
        AppUtils.applyVehicleTypes(vehicleTypes, currentRideType);

        if (AppUtils.savedPaymentMethods != null)
            paymentMethods = AppUtils.savedPaymentMethods;

        // selectedPayment only changes when a default method exists, and otherwise keeps its
        // earlier value. paymentMethods must be non-null here, either from the saved list or from
        // earlier setup.
        if (!paymentMethods.isEmpty())
            for (PaymentMethod pm : paymentMethods) {
                if (pm.isDefault()) {
                    selectedPayment = pm;
                    break;
                }
            }
        ratePlans.clear();
        ratePlans.addAll(userSession.getRatePlans());

        // The sort orders plans by ascending price. Float.compare orders NaN after every number
        // and -0.0 before 0.0, so the order stays consistent for any price.
        Collections.sort(ratePlans, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                RatePlan x1 = (RatePlan) o1;
                RatePlan x2 = (RatePlan) o2;

                return Float.compare(x1.getPrice(), x2.getPrice());
            }
        });

        // Each plan whose payment id equals the selected one sets the label again, and the list is
        // sorted by price, so the highest-priced match is the label that stays. selectedPayment
        // must be set by this point, or this throws on the first plan.
        for (RatePlan rp : ratePlans) {

            if (rp.getPaymentId() == selectedPayment.getId()) {
                if (rp.isCustom()) {
                    if (!rp.getName().equalsIgnoreCase("Credit Card")) {
                        paymentText.setText(rp.getName());
                    } else {
                        paymentText.setText(AppUtils.formatCardType(selectedPayment.getCardType()) + maskCardNumber(selectedPayment.getNumber()));
                    }
                } else {
                    paymentText.setText(PaymentLabels.labelFor(m(), selectedPayment.getId()));
                }
            }
        }
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String title = getString(R.string.new_res);
            String message = bookingInfo.getRideLabel();

            AppUtils.showDialog(m(), title, message, null);
        }
    };

    int currentStep = 1;

    // Step 3 only advances to step 4, which shows the booking fields and the reserve button
    private void showStep(int step) {
        if (step == 3) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard keeps repeated taps from re-running step 4 setup once currentStep
                    // has reached 4 or more.
                    if (4 > currentStep) {
                        currentStep = 4;
                        showStep(4);
                    }
                }
            });
        } else if (step == 4) {

            stopsLayout.setVisibility(View.VISIBLE);
            dropoffLayout.setVisibility(View.VISIBLE);

            contentLayout.setVisibility(View.VISIBLE);

            confirmButton.setText(m().getResources().getString(R.string.reserve));

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveRide();
                }
            });
            addressList.setOnItemClickListener(vehicleItemListener);
        }
    }

    public interface OnItemActionListener {
        void onItemAction(View view, VehicleType vType);
    }

    String durationText = "";

    private void initTimePickers(final NumberPicker npHours, final NumberPicker npMins) {
        String[] dispText = new String[]{"0", "15", "30", "45"};

        npHours.setMinValue(0);
        npHours.setMaxValue(23);
        npHours.setWrapSelectorWheel(false);

        npMins.setMinValue(0);
        npMins.setMaxValue(3);

        npMins.setDisplayedValues(dispText);

        npMins.setWrapSelectorWheel(false);

        // durationText must be "H:MM", with minutes a multiple of 15 and hours 0 to 23. Then
        // "2:45" puts the pickers at 2 and 45 / 15 = 3. Other minute values fall between wheel
        // slots, and a string with no ':' throws here.
        if (!durationText.isEmpty()) {
            int leftNumberHrs = Integer.parseInt(durationText.split(":")[0]);
            int leftNumberMins = Integer.parseInt(durationText.split(":")[1]);

            npHours.setValue(leftNumberHrs);
            npMins.setValue(leftNumberMins / 15);
        }
    }

    public void showHourlyPopup(View hourlyButton) {
        View layoutInflater = getLayoutInflater().inflate(R.layout.hourly_time_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layoutInflater, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        Button btnClosePopup = (Button) layoutInflater.findViewById(R.id.btnPopupDone);
        LinearLayout llPointToPoint = (LinearLayout) layoutInflater.findViewById(R.id.llPointToPoint);
        LinearLayout llHourly = (LinearLayout) layoutInflater.findViewById(R.id.llHourly);
        LinearLayout llHourlyPickers = (LinearLayout) layoutInflater.findViewById(R.id.llHourlyPickers);
        final NumberPicker npHours = (NumberPicker) layoutInflater.findViewById(R.id.npHours);
        final NumberPicker npMins = (NumberPicker) layoutInflater.findViewById(R.id.npMins);
        ImageView ivPointToPoint = (ImageView) layoutInflater.findViewById(R.id.ivPointToPoint);
        ImageView ivHourly = (ImageView) layoutInflater.findViewById(R.id.ivHourly);
        TextView pointToPointLabel = (TextView) layoutInflater.findViewById(R.id.tvPointToPointPopup);

        pointToPointLabel.setText(bookingInfo.pointToPointLabel);

        llPointToPoint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isHourly) {
                    isHourly = false;
                    updateRideType();
                    pointToPointRadio.setChecked(true);
                    hourlyRadio.setChecked(false);

                    ivHourly.setImageResource(R.drawable.white_radio_not_active);
                    ivPointToPoint.setImageResource(R.drawable.white_radio_active);
                    llHourlyPickers.setVisibility(View.INVISIBLE);
                }
            }
        });

        llHourly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isHourly = true;
                updateRideType();
                pointToPointRadio.setChecked(false);
                hourlyRadio.setChecked(true);

                ivHourly.setImageResource(R.drawable.white_radio_active);
                ivPointToPoint.setImageResource(R.drawable.white_radio_not_active);
                llHourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        initTimePickers(npHours, npMins);

        // The performClick runs the same handler a user tap would, so the radios, icons and picker
        // visibility match isHourly when the popup opens. In point-to-point mode the handler does
        // nothing while isHourly is false, so the popup keeps its layout defaults.
        if (isHourly)
            llHourly.performClick();
        else
            llPointToPoint.performClick();

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String durationText = "";
                // The wheel index is turned back into minutes through the shown labels, so index 2
                // gives "30" and a 1-hour pick stores "1:30". A "0" label is stored as "00", so
                // the saved text always keeps an "H:MM" shape for initTimePickers to read.
                if (isHourly) {
                    durationText = npMins.getDisplayedValues()[npMins.getValue()];

                    BookRideFragment.this.durationText = npHours.getValue() + ":" + (durationText.equals("0") ? "00" : durationText);

                    String h = npHours.getValue() > 0 ? "" + npHours.getValue() + "h" : "";
                    String m = durationText.equals("0") ? "" : " " + durationText + "m";
                    if (h.isEmpty())
                        durationText.trim();
                    String hm = h + "" + m;

                    if (!hm.isEmpty())
                        hourlyLabel.setText("Hourly (" + h + "" + m + ")");
                    else hourlyLabel.setText("Hourly (0m)");

                }
                overlayView.setVisibility(View.GONE);
                popupWindow.dismiss();
                // updateRoute runs on Done in both modes, so the route refreshes even when only
                // the point-to-point choice changed.
                updateRoute(true, false);
            }

        });
        popupWindow.setFocusable(true);
        int OFFSET_X = 0;
        int OFFSET_Y = 0;
        int[] location = new int[2];
        hourlyButton.getLocationOnScreen(location);
        // The popup is placed just below the anchor view: its screen top plus its height. The X
        // offset is left at zero and CENTER_HORIZONTAL centres it.
        popupWindow.showAtLocation(hourlyButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL, OFFSET_X, OFFSET_Y + location[1] + hourlyButton.getHeight());
        popupWindow.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);

    }

    /**
     * Open PopupWindow for other fields(Other fields, Notes fields)
     */
    public void showOtherFieldsPopup(View btnNext) {
        View layoutInflater = getLayoutInflater().inflate(R.layout.other_fields_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layoutInflater, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        Button btnClosePopup = (Button) layoutInflater.findViewById(R.id.btnPopupDone);

        LinearLayout llProviderField = (LinearLayout) layoutInflater.findViewById(R.id.llProviderField);
        llProviderField.setOnClickListener(preferencesClickListener);
        LinearLayout llGeneralNotesField = (LinearLayout) layoutInflater.findViewById(R.id.llGeneralNotesField);
        TextView tvProviderFieldTitle = (TextView) layoutInflater.findViewById(R.id.tvProviderFieldTitle);

        TextView tvTitle = (TextView) layoutInflater.findViewById(R.id.tvTitle);
        final EditText etGeneralNotes = (EditText) layoutInflater.findViewById(R.id.etGeneralNotes);
        etGeneralNotes.setText(generalNotes);

        // Any exception while reading settings only leaves the notes field hidden, so the popup
        // still opens.
        try {
            if (userSession.getSettings().getProfileMode() == 1) {
                llGeneralNotesField.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }

        if (extraFields != null && !extraFields.isEmpty())
            tvTitle.setText(m().getResources().getString(R.string.other));
        if (bookingInfo.getProviderTitle() != null
                && !bookingInfo.getProviderTitle().isEmpty())
            tvProviderFieldTitle.setText(bookingInfo.getProviderTitle());

        refreshOptionVisibility(llProviderField);

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The notes are copied back only on Done. Closing the popup any other way drops
                // the edits.
                generalNotes = etGeneralNotes.getText().toString();
                overlayView.setVisibility(View.GONE);
                popupWindow.dismiss();
            }

        });
        popupWindow.setFocusable(true);
        int OFFSET_X = 0;
        int OFFSET_Y = 0;
        int[] location = new int[2];
        btnNext.getLocationOnScreen(location);
        // The popup is shifted down from the centre by a sixth of the window height as stored in
        // its attributes. That value may be a size constant instead of pixels, in which case the
        // shift is small or negative.
        int different = m().getWindow().getAttributes().height;
        different = different / 6;
        popupWindow.showAtLocation(rootView, Gravity.CENTER, OFFSET_X, different);
        popupWindow.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }

    public void showPassengerPopup(View btnNext) {
        View layoutInflater = getLayoutInflater().inflate(R.layout.passenger_name_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layoutInflater, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        Button btnClosePopup = (Button) layoutInflater.findViewById(R.id.btnPopupDone);
        final EditText etFirstName = (EditText) layoutInflater.findViewById(R.id.etPassengerFirstName);
        final EditText etLastName = (EditText) layoutInflater.findViewById(R.id.etPassengerLastName);
        LinearLayout llBookerProfile = (LinearLayout) layoutInflater.findViewById(R.id.llBookerProfile);
        LinearLayout llNumberOfPassengers = (LinearLayout) layoutInflater.findViewById(R.id.llNumberOfPassengers);
        TextView tvNumberOfPassengers = (TextView) layoutInflater.findViewById(R.id.tvNumberOfPassengers);
        final EditText etNumberOfPassengers = (EditText) layoutInflater.findViewById(R.id.etNumberOfPassengers);
        final TextView tvNumberOfPassengersHint = (TextView) layoutInflater.findViewById(R.id.tvNOPHint);

        etNumberOfPassengers.setText(String.valueOf(passengerCount));
        etNumberOfPassengers.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.length() > 0) {
                        int nop = Integer.parseInt(s.toString());
                        // The range check needs selectedVehicle to be set. A parse failure or a
                        // null vehicle is caught below and leaves the hint grey, the same as a
                        // valid value, so only an empty or out-of-range number turns it orange.
                        if (nop < minPassengers || nop > selectedVehicle.maxPassengers) {
                            tvNumberOfPassengersHint.setTextColor(getResources().getColor(R.color.orange));
                        } else {
                            tvNumberOfPassengersHint.setTextColor(getResources().getColor(R.color.light_gray));
                        }
                    } else
                        tvNumberOfPassengersHint.setTextColor(getResources().getColor(R.color.orange));
                } catch (Exception ex) {
                    tvNumberOfPassengersHint.setTextColor(getResources().getColor(R.color.light_gray));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showPassengerRow(llNumberOfPassengers, tvNumberOfPassengers, etNumberOfPassengers);

        tvNumberOfPassengersHint.setText("Number of Passengers for "
                + selectedVehicle.getName() + " must be from 1 to " + selectedVehicle.maxPassengers);

        MySpinner sBookerProfile = (MySpinner) layoutInflater.findViewById(R.id.spinnerBookerProfile);

        // The adapter is set twice, around setSelected. setSelection is called with animate false,
        // and the index comes from etaOffset, so it must fall within the adapter's range.
        sBookerProfile.setAdapter(summaryAdapter);
        sBookerProfile.setSelected(false);
        sBookerProfile.setAdapter(summaryAdapter);
        sBookerProfile.setSelection(etaOffset, false);
        sBookerProfile.setOnItemSelectedListener(new VehicleSelectionListener(this, etFirstName, etLastName));

        if (AppUtils.profileMode == 1) {
            llBookerProfile.setVisibility(View.VISIBLE);
        }

        // lastError holds the last saved name as "first;last". The ";" case is tested on its own
        // because String.split drops trailing empty strings, so ";".split(";") has no element [1].
        // Its initial value "" has no ';', so index [1] throws until a name has been saved.
        if (lastError.equals(";")) {
            etFirstName.setText("");
            etLastName.setText("");
        } else {
            etFirstName.setText(lastError.split(";")[0]);
            etLastName.setText(lastError.split(";")[1]);
        }

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (etFirstName.getText().toString().isEmpty()) {
                    AppUtils.showDialog(m(), m().getTitle().toString(), getString(R.string.enter_first_name), null);
                } else if (etLastName.getText().toString().isEmpty()) {
                    AppUtils.showDialog(m(), m().getTitle().toString(), getString(R.string.enter_last_name), null);
                } else {
                    String name = etFirstName.getText().toString() + " "
                            + etLastName.getText().toString();

                    passengerNameView.setText(name);
                    lastError = etFirstName.getText().toString() + ";"
                            + etLastName.getText().toString();

                    String title = "";

                    // A blank passenger field saves a count of 0, which is below minPassengers.
                    // The hint colour only warns and never blocks saving, and any non-numeric text
                    // would throw from parseInt here.
                    if (!etNumberOfPassengers.getText().toString().trim()
                            .isEmpty())
                        passengerCount = Integer
                                .parseInt(etNumberOfPassengers.getText()
                                        .toString());
                    else
                        passengerCount = 0;

                    title = getString(R.string.number_of_passengers);
                    passengersText.setText(title + " (" + passengerCount + ")");
                    overlayView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                }


            }

        });
        popupWindow.setFocusable(true);
        int OFFSET_X = 0;
        int OFFSET_Y = 0;
        int[] location = new int[2];
        btnNext.getLocationOnScreen(location);
        popupWindow.showAtLocation(btnNext, Gravity.TOP | Gravity.CENTER_HORIZONTAL, OFFSET_X, OFFSET_Y + location[1] + btnNext.getHeight());
        popupWindow.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }
}
