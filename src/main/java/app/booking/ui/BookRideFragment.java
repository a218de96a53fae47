/*
 * Runs the ride-booking screen. onCreateView finds views and wires listeners, then
 * onActivityCreated loads session defaults and intent extras and starts the payment and
 * upcoming-ride requests. Pickup, dropoff and the stops list are mirrored in text rows and map
 * markers. Picker results flow through setPickupText, setDropoffText and setStopText into
 * updateRoute, which uses buildRequest to ask for rates, while fitMapToMarkers starts the route
 * download and parse tasks. The confirm button advances currentStep until saveRide validates,
 * builds a BookingHolder and sends it, and a successful reply shows a confirmation popup before
 * the screen moves on. The host must be a BookRideActivity.
 */
package app.booking.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.booking.data.BookingState;
import app.booking.data.PaymentLabels;
import app.booking.model.ActiveReservation;
import app.booking.model.ActiveRide;
import app.booking.model.Address2;
import app.booking.model.ApiResult;
import app.booking.core.model.AppSettings;
import app.booking.model.BookingDetails;
import app.booking.model.BookingHolder;
import app.booking.model.BookingRequest;
import app.booking.model.BookingRequest3;
import app.booking.core.model.BookingResult;
import app.booking.core.model.Companion;
import app.booking.model.Coordinate;
import app.booking.core.model.EmailRequest;
import app.booking.model.ExtraCharge;
import app.booking.model.PaymentListResult;
import app.booking.model.PaymentMethod;
import app.booking.model.RateDescription;
import app.booking.model.RateEstimate;
import app.booking.model.RatePlan;
import app.booking.model.RideDetails;
import app.booking.model.RideField;
import app.booking.model.RideFieldLabel;
import app.booking.model.RideInfo;
import app.booking.model.RideInfo2;
import app.booking.model.RideOption;
import app.core.common.model.RideRequest;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;
import app.vehicle.adapter.WorkflowVehicleTypeAdapter;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.PickerDialog;
import com.tornelix.gw.structs.AirportAddress;
import com.tornelix.gw.structs.AirportInfo;
import com.tornelix.gw.structs.MapLocation;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.CommonUtils;
import com.tornelix.gw.utils.DirectionsJsonParser;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.RideService.ResultCallback;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Booking screen fragment: sets up the booking form, the stop rows,
 * the passenger list and the ride option results.
 */
/**
 * Ride booking screen.
 * Dates are formatted with fixed patterns that ignore the locale, so this lint check is suppressed
 * for the class.
 */
@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Opens the list of active rides from the host activity. onCreateView attaches it to the
     * upcoming-trip count, and upcomingRideListener also attaches it to the title, but only while
     * at least one upcoming ride exists.
     */
    private View.OnClickListener activeRidesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i= new Intent(getActivity(), MyActiveRidesActivity.class);
            getActivity().startActivity(i);
        }
    };

    /**
     * The view fields from here on are looked up in onCreateView. Listeners and callbacks below
     * use them without null checks, so they rely on onCreateView having run first.
     */
    LinearLayout hourlyLayout;
    TextView hourlyLabel;
    RadioButton hourlyRadio;
    LinearLayout menuLogoLayout;
    ListView menuList;
    LinearLayout contentLayout;
    LinearLayout stopsLayout;
    RadioButton pointToPointRadio;
    TextView otherLabelText;
    TextView passengersText;
    TextView otherHintText;
    TextView providerPhone;
    TextView seeOtherRatesText;
    View overlayView;
    LinearLayout otherFieldsLayout;
    RelativeLayout upcomingRideLayout;
    TextView upcomingTitle;
    LinearLayout tripsLabelsLayout;
    TextView upcomingCountText;
    TextView nextTripDateTime;
    TextView nextTripLocations;
    TextView noUpcomingText;
    View upcomingDivider;

    /**
     * Rate disclaimer row. It is hidden together with estimateRow when the rate display mode is 2.
     */
    private LinearLayout fareLayout = null;

    ImageButton locateButton;
    private DrawerLayout drawerLayout;
    public ArrayList<String> itemNames;
    /**
     * buildBookingRequest fills a local variable of the same name, so this field is not the object
     * that gets sent.
     */
    BookingDetails bookingDetails;
    /**
     * Payment used for the booking. onActivityCreated creates it with default values, and
     * refreshFares and onRideStateUpdated may replace it with an entry of paymentMethods.
     * paymentMethodsListener and paymentSelectedListener copy values into whatever object it
     * points at, which also changes that list entry when the object is shared.
     */
    PaymentMethod selectedPayment;

    /**
     * Booking step. It starts at 1, nextStepListener sets 2, and a dropoff result or the step-3
     * button sets 4. The guard before each assignment only lets it move forward, so showStep(4)
     * runs once.
     */
    int currentStep = 1;

    /**
     * Fastest ETA per vehicle display key, sorted by etaMinutes in showRideOptions or read from
     * the incoming extras. Several listeners match selectedVehicle.getName() against each item's
     * getId() and apply the first match to the pickup time.
     */
    private ArrayList<VehicleEta> etaItems;


    private View rootView = null;

    /**
     * Shows the passenger as "First Last". buildBookingRequest splits this text on spaces to get
     * the names, so this view is also the source of the booked name.
     */
    private TextView passengerNameView = null;
    /**
     * A new picker is made on every date tap. dateTimeConfirmListener reads its values, so this
     * field must be set before that listener fires.
     */
    private PickerDialog dateTimePicker = null;

    /**
     * Both singletons are fetched in onCreateView, before onActivityCreated or any click can use
     * them.
     */
    SessionManager userSession = null;
    RideService apiClient = null;

    /**
     * Read from the private preferences file in onActivityCreated, with an empty string when no
     * token is stored. It is passed with the requests built here.
     */
    String sessionToken = null;

    private ActiveRide passengerProfile = null;

    /**
     * Row that opens the date picker. onActivityCreated removes its listener in ASAP mode.
     */
    private LinearLayout bookRideTimeLayout = null;
    /**
     * Holds the formatted pickup time. validateBooking refuses an empty text, and
     * stopClickListener and the add-stop dialog pass this view to openLocationPicker.
     */
    private TextView bookRideTimeText = null;

    /**
     * Identifier of the chosen vehicle type, which buildRequest sends as the vehicle id. It comes
     * from the session default, the first type, the incoming extras, a row tap via getId, or the
     * type picker result. The literal Shuttle/Share switches the shared-ride checks on.
     */
    private String currentRideType = null;

    /**
     * Starts out with nextStepListener. showStep replaces its listener for steps 3 and 4, and the
     * last one calls saveRide.
     */
    private Button confirmButton = null;

    private LinearLayout paymentLayout = null;
    TextView paymentText = null;
    private TextView pointToPointText = null;
    private LinearLayout pickupLayout = null;
    private TextView pickupText = null;
    private LinearLayout dropoffLayout = null;
    private LinearLayout stopsRow = null;
    private TextView dropoffText = null;
    /**
     * rateCallback fills the rate area texts. onActivityCreated also sets rateTitleText from the
     * rate display mode.
     */
    private TextView rateValueText = null;
    private TextView rateTitleText = null;
    private TextView rateDescriptionText = null;
    private TextView noteView = null;

    /**
     * Pickup and dropoff start as AppUtils.newAddress() and may be replaced from the intent
     * extras. validateStops, validateBooking and updateRoute all treat a location type of -1 as
     * not chosen.
     */
    private Address2 pickupStop = null;
    private Address2 dropoffStop = null;
    /**
     * Requested pickup time. It starts as now plus the session lead minutes and is then changed by
     * the date dialog, by ETAs through updatePickupTime, and by accepting an offered time after
     * code -300.
     */
    private GregorianCalendar pickupTime = null;

    /**
     * Vehicle types from the session, sorted once in onActivityCreated. refreshFares and the
     * type-change listener reload them from the session.
     */
    private ArrayList<VehicleType> vehicleTypes = null;

    /**
     * Id of the last tapped location row. It is kept in a field because the location-settings
     * dialog calls openLocationPicker with it later. openLocationPicker picks pickup, dropoff,
     * add-stop or existing-stop mode from this id.
     */
    private int lastClickedId = 0;

    /**
     * Payment methods from the server. selectedPaymentIndex is the default entry picked in
     * paymentMethodsListener, and paymentLoaded turns true once an entry has been copied into
     * selectedPayment.
     */
    private ArrayList<PaymentMethod> paymentMethods = null;
    private int selectedPaymentIndex = 0;
    private boolean paymentLoaded = false;

    private ImageView addStopIcon = null;
    private LinearLayout estimateRow = null;

    /**
     * Number of stops. addStopListener sets it to stops.size() plus one and removeLastStop lowers
     * it by one. The label and position of a new stop row depend on it.
     */
    private int stopCount = 0;

    /**
     * stops.get(i) and stopViews.get(i) describe the same stop. setStopText indexes stopViews by
     * stop index, so removeLastStop clears stopViews and addStopViews rebuilds it in stop order.
     */
    private List<Address2> stops = null;
    private ArrayList<TextView> stopViews = null;

    /**
     * A blank BookingRequest from onCreateView until onActivityCreated swaps in the session
     * booking settings. showExtraFields, the popups and validateBooking read it.
     */
    public BookingRequest bookingInfo = null;

    /**
     * extraFields holds the extra field definitions. addonViews holds the values sent with the
     * booking: addRequiredFieldValue seeds one RideOption per field, and fieldsCallback replaces
     * them in place.
     */
    public ArrayList<ExtraCharge> extraFields = null;
    public ArrayList<RideOption> addonViews = null;

    /**
     * Extra-field block. showExtraFields shows it and may move it, together with dividerView, into
     * another parent.
     */
    public LinearLayout extraLayout = null;
    public TextView extraLabelView = null;
    public ImageView clearIcon = null;
    public ImageView checkIcon = null;

    private ImageView infoIcon = null;


    /**
     * Shown only for certain extra-field input types. buildBookingRequest reads them only when
     * they are shown, while validateBooking checks the waitTimeInput text whatever its visibility.
     */
    public EditText waitTimeInput = null;
    public Switch scheduleSwitch = null;
    public View dividerView = null;

    /**
     * A value of 1 turns on ASAP mode: no date tap, no info icon, and an (ASAP) suffix on the
     * time. If reading it from the session fails, it falls back to 0.
     */
    public int asapMode = 0;

    /**
     * Booking notes. They start as the vehicleNum extra and are later replaced by the general
     * notes entered in the other-fields popup.
     */
    public String notes = "";

    /**
     * Rate plans used to label the payment row. refreshFares sorts them by price, while
     * onActivityCreated and onRideStateUpdated sort them by sort order.
     */
    ArrayList<RatePlan> ratePlans = null;

    /**
     * Passenger bounds for validateBooking and the popup hint. maxPassengers is replaced by the
     * selected type's maxPassengers whenever that value is nonzero.
     */
    int minPassengers = 1;

    int maxPassengers = 99;


    /**
     * Booker profile entries and their adapter, built only when AppUtils.customerType is 1. In
     * every other case profileAdapter is still null when the spinner receives it.
     */
    ArrayList<SpannableString> profileLines = null;
    private ArrayAdapter<SpannableString> profileAdapter = null;

    /**
     * Scrolled down to the estimate row when a rate arrives.
     */
    private ScrollView scrollView = null;

    public int minuteOffset = 0;

    /**
     * Hourly or point-to-point. It changes buildRequest, buildBookingRequest, the summary text and
     * what rate mode 3 displays.
     */
    private boolean isHourly = false;

    /**
     * Hourly rate and minimum time rows. rateCallback shows them only in rate display mode 3 while
     * isHourly is set.
     */
    private RelativeLayout ratePerHourLayout = null;

    private TextView ratePerHourText = null;
    private RelativeLayout minimumTimeLayout = null;

    private TextView minimumTimeText = null;

    // Map markers of the intermediate stops
    ArrayList<Marker> stopMarkers = new ArrayList<>();

    /**
     * Trip-type selector, made visible only in rate display mode 3.
     */
    LinearLayout tripTypeLayout = null;

    /**
     * Type that matches currentRideType. onActivityCreated substitutes an empty VehicleType when
     * the lookup fails, and the listeners reassign it from AppUtils.findVehicleType.
     */
    private VehicleType selectedVehicle;

    /**
     * Hint under the other-fields row. onActivityCreated builds it from the provider title, the
     * field labels and the notes mode.
     */
    String detailsSummary = "";

    /**
     * True when the incoming extras contain isRideOnDemand. Then setPickupText asks for nearby
     * vehicles, and the first ETA replaces the pickup time outright.
     */
    private boolean loadingRides = false;

    ListView vehicleTypeList = null;

    /**
     * Position of the current type in vehicleTypes. addVehicleTypesToList finds it, and
     * onActivityCreated uses it to scroll the list.
     */
    private int selectedTypeIndex = 0;


    /**
     * Handles row taps on the vehicle list until showStep(4) swaps in vehicleItemListener. A tap
     * only changes the selection and the pickup time; it does not call updateRoute.
     */
    private AdapterView.OnItemClickListener onVehicleSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The tapped row is read back from the shared adapter, so the position indexes
            // AppUtils.typeAdapter and not vehicleTypes.
            VehicleType vehicleType = AppUtils.typeAdapter.getItem(position);
            currentRideType = vehicleType.getId();
            // The adapter marks its selection by type name, while currentRideType keeps the vehicle
            // id; both must change together or the highlighted row and the booked type drift
            // apart.
            AppUtils.typeAdapter.selectedId=vehicleType.getName();
            try {
                // findVehicleType may return null. The maxPassengers read then throws, and the
                // empty catch leaves maxPassengers as it was.
                selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
                if (selectedVehicle.maxPassengers!=0)
                    maxPassengers=selectedVehicle.maxPassengers;
            } catch (Exception ex) {
            }
            // The adapter receives the current ETA list before the redraw at the end.
            if(etaItems!= null && !etaItems.isEmpty()){
                AppUtils.typeAdapter.etas = etaItems;
                // Only the first ETA entry of the selected vehicle type is applied.
                for(VehicleEta vEta : etaItems){
                    if(selectedVehicle.getName().equals(vEta.getId())){
                        updatePickupTime(vEta);
                        break;
                    }
                }
            }
            AppUtils.typeAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The first ETA applied sets the time without a message; later ETAs that push the time back
     * show an alert. updatePickupTime clears this flag.
     */
    boolean firstTimeSet = true;

    /**
     * Set by requestLocationPermission or onRequestPermissionsResult. updateCurrentLocation does
     * nothing while it is false.
     */
    boolean locationPermissionGranted = false;

    /**
     * Index of the pickup row in stopsLayout, taken in onCreateView. Stop rows sit at
     * pickupRowIndex + 1 onward, which addStopViews and removeLastStop both rely on.
     */
    public int pickupRowIndex;

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView points it at the
     * current layout's button.
     */
    public static Button removeStopButton;

    Timer timer;
    /**
     * Asks for a location every 10 seconds until one arrives. updateCurrentLocation cancels it on
     * success, and onDestroy cancels it too.
     */
    Timer refreshTimer;
    /**
     * Last location from the fused client, which lookupAddress and showRideOptions
     * reverse-geocode. enableMyLocation sets it to null when permission is missing.
     */
    Location currentLocation;

    /**
     * Null until onMapReady. Marker code wraps map calls in try blocks, so updates made before the
     * map is ready are logged and skipped.
     */
    private GoogleMap googleMap;

    FusedLocationProviderClient locationClient;


    // Map markers and route line
    Marker pickupMarker;
    /**
     * Set on each location that updateCurrentLocation receives.
     */
    private Marker currentLocationMarker;


    Marker dropoffMarker;
    /**
     * Label marker at the midpoint of the drawn route, carrying estimateText. ParseRouteTask
     * replaces it, and fitMapToMarkers keeps it in view.
     */
    Marker destinationMarker;
    /**
     * Current route line. ParseRouteTask removes it before drawing a new one.
     */
    Polyline routeLine;



    /**
     * The last BookingHolder sent. The confirmation popup and the calendar event read passenger,
     * times and addresses from it, so it is assigned just before each bookRide call.
     */
    BookingHolder bookingRef;

    /**
     * Receives the reverse-geocoded current location from lookupAddress and makes it the pickup.
     * The pickup marker is replaced and the camera refit, which also requests a route when a
     * dropoff marker exists; then pickupStop and its text are set.
     */
    private MyMapActivity.RideSelectionCallback rideSelectionCallback = new MyMapActivity.RideSelectionCallback() {
        @Override
        public void onAddressResolved(Address2 stop, String key, Coordinate coordinate) {
            try {

                if (pickupMarker != null) {
                    pickupMarker.remove();
                }


                pickupMarker = googleMap.addMarker(new MarkerOptions()
                        .title("Pickup")
                        .icon(AppUtils.markerIcon(5000))
                        .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            // The stop object is replaced rather than filled in, so notes or airport data held by
            // the previous pickupStop are not carried over.
            pickupStop = stop;
            // setPickupText may ask for nearby vehicles and refreshes the rates when a dropoff is
            // already shown.
            setPickupText(key);
        }
    };

    private RideService.ResultCallback nearbyVehiclesListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // 999 marks a successful call throughout this fragment; any other code, or another
            // result type, is ignored here.
            // Only status 999 is acted on. Any other status, or a result that is not a
            // RateDescription, is ignored without a message.
            if (result.getCode() == 999) {
                if (result instanceof RateDescription) {
                    RateDescription rateDescription = (RateDescription) result;
                    // showRideOptions turns the list into per-type ETAs off the main thread.
                    showRideOptions(rateDescription.getVehicleEtas());
                }
            }
        }
    };

    /**
     * Passenger count from the popup. An empty field stores 0, which validateBooking rejects when
     * the service type is nonzero.
     */
    int passengerCount = 1;

    boolean autoRefresh = true;

    /**
     * Initial selection of the booker profile spinner. It must be a valid index into profileLines.
     */
    int profilePosition = 0;

    /**
     * Passenger name stored as first;last so the popup can split it back into two fields.
     */
    String passengerName = "";

    /**
     * Hides the dimming overlay whenever a popup closes, including when it is dismissed by a tap
     * outside it.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            overlayView.setVisibility(View.GONE);
        }
    };

    /**
     * Handles a booking-state reply. On 999 a BookingResult is stored in
     * AppUtils.currentBookingResult before onRideStateUpdated runs; the order matters because
     * onRideStateUpdated writes the sorted rate plans back into that shared object. Code -1 is
     * ignored, and other codes show an alert with the message, or a toast when the message is
     * empty.
     */
    private RideService.ResultCallback rideRatesResultListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Replies can arrive after the fragment detaches. getActivity() is then null, and the
            // reply is dropped.
            if(getActivity()==null) return;

            if (result.getCode() == 999) {
                if (result instanceof BookingResult) {

                    BookingResult bookingResult = (BookingResult) result;
                    AppUtils.currentBookingResult = bookingResult;

                    onRideStateUpdated(bookingResult);

                }
            } else if (result.getCode() != -1){
                if(result.getMessage()!=null && !result.getMessage().isEmpty()) {
                    String dialogTitle = getString(R.string.new_res);
                    AppUtils.showAlert(getActivity(), dialogTitle, result.getMessage(), null);
                } else
                  AppUtils.showToast(getActivity(), result.getMessage());
            }
        }
    };

    /**
     * Hourly duration as H:MM text. Only the hourly popup's Done button writes it, and an empty
     * value means no duration has been chosen.
     */
    String hourlyDuration = "";

    /**
     * Reloads the payment methods when a payment screen returns RESULT_OK with update_data set.
     * The reply goes to paymentMethodsListener.
     */
    private MyPaymentMethodsActivity.PaymentResultCallback paymentResultListener = new MyPaymentMethodsActivity.PaymentResultCallback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                Boolean updatePaymentData = data.getBooleanExtra("update_data", false);
                if(updatePaymentData==true){
                    apiClient.getUserPaymentMethods(getActivity(),paymentMethodsListener, "YOUR_API_KEY", sessionToken ,true);

                }
            }
        }
    };

    /**
     * Builds paymentMethods from the reply and copies the default entry into selectedPayment.
     */
    private RideService.ResultCallback paymentMethodsListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
           if(getActivity()==null) return;
            // The list is created lazily; a successful reload replaces the entries already held.
            if (paymentMethods == null) {
                paymentMethods = new ArrayList<PaymentMethod>();
            }
            if (result.getCode() == 999) {
                // Clearing before adding makes each reply replace the earlier list. The index is
                // reset so that a list with no default entry picks the first one.
                paymentMethods.clear();
                selectedPaymentIndex = 0;
                if (result instanceof PaymentListResult) {
                    PaymentListResult response = (PaymentListResult) result;

                    if(response.getPaymentMethods().size()>0){
                        paymentMethods.addAll(response.getPaymentMethods());
                    }

                }else{
                    // A 999 reply of any other type still yields a single entry from
                    // AppUtils.createPayment, so the selection step below has an entry to work
                    // with.
                    PaymentMethod method = AppUtils.createPayment();
                    paymentMethods.add(method);
                }

                if(paymentMethods!=null && paymentMethods.size()>0 ){
                    // The first method flagged as default wins. With none flagged,
                    // selectedPaymentIndex stays 0 and so picks the first entry.
                    for(int i=0;i<paymentMethods.size();i++){
                        if(paymentMethods.get(i).isDefault()==true){
                            selectedPaymentIndex = i;
                            break;
                        }
                    }
                    // Values are copied into the existing selectedPayment rather than replacing
                    // the reference. The holder name is not copied here.
                    paymentLoaded = true;
                    selectedPayment.setPaymentTypeId(paymentMethods.get(selectedPaymentIndex).getPaymentTypeId());
                    selectedPayment.setDescription(paymentMethods.get(selectedPaymentIndex).getDescription());
                    selectedPayment.setDefault(paymentMethods.get(selectedPaymentIndex).isDefault());
                    selectedPayment.setCardType(paymentMethods.get(selectedPaymentIndex).getCardType());
                    selectedPayment.setCardNumber(paymentMethods.get(selectedPaymentIndex).getCardNumber());
                    selectedPayment.setExpMonth(paymentMethods.get(selectedPaymentIndex).getExpiryMonth());
                    selectedPayment.setExpYear(paymentMethods.get(selectedPaymentIndex).getExpiryYear());
                    selectedPayment.setToken(paymentMethods.get(selectedPaymentIndex).getToken());
                    selectedPayment.setId(paymentMethods.get(selectedPaymentIndex).getId());
                    selectedPayment.setPostalCode(paymentMethods.get(selectedPaymentIndex).getPostalCode());

                }

                // The payment label comes from the rate plan with the same payment type id. A
                // custom plan shows its name, unless that name is Credit Card in any case, which
                // shows the card type name plus a masked number such as " ***4321". A non-custom
                // plan shows the PaymentLabels text. When several plans match the last one wins,
                // and an empty ratePlans sets nothing.
                if(paymentLoaded){
                    for (RatePlan plan: ratePlans){
                        if(plan.getPaymentTypeId()==selectedPayment.getPaymentTypeId())
                        {
                            if(plan.isCustom()){

                                if(!plan.getName().equalsIgnoreCase("Credit Card"))
                                    paymentText.setText(plan.getName());
                                else
                                    paymentText.setText(AppUtils.cardTypeName(selectedPayment.getCardType())+maskCardNumber(selectedPayment.getCardNumber()));
                            }
                            else
                                paymentText.setText(PaymentLabels.getLabel(getActivity(), selectedPayment.getPaymentTypeId()));
                        }
                    }
                }
            } else if (result.getCode() != -1) {
                // Any failure code except -1 shows an alert, using a fallback text when the
                // message is blank.
                String error;
                    if(result.getMessage()!=null && result.getMessage().trim().length()!=0){
                        error = result.getMessage();
                    } else {
                        error = "An error occured";
                    }
                    String dialogTitle = getString(R.string.new_res);
                    AppUtils.showAlert(getActivity(), dialogTitle, error, null);

            }
        }
    };

    int upcomingCount = 0;

    /**
     * Fills the upcoming-trip panel. Codes 999 and 0 are both accepted; any other code is only
     * logged.
     */
    private RideService.ResultCallback upcomingRideListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            if(getActivity()==null) return;
            if(result.getCode()==999 || result.getCode()==0){
                if(result instanceof RideFieldLabel){
                    RideFieldLabel properties = (RideFieldLabel)result;
                    RideInfo rideInfo = properties.getRideInfo();
                    // A trip is shown only when its trip id is non-empty. Otherwise the panel
                    // becomes INVISIBLE, so it still takes up its space.
                    if(rideInfo!=null && rideInfo.getTripId()!=null && !rideInfo.getTripId().isEmpty()) {
                        upcomingRideLayout.setVisibility(View.VISIBLE);

                        // The click listener captures properties, so tapping the panel opens the
                        // reservation number from this reply.
                        upcomingRideLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
                                intent.putExtra("RES_NO", properties.getReservationNo());
                                getActivity().startActivity(intent);
                            }
                        });

                        noUpcomingText.setVisibility(View.GONE);
                        upcomingDivider.setVisibility(View.VISIBLE);

                        // This fixed pattern gives a month abbreviation, a two-digit day, the word
                        // at, and a 12-hour time such as 9:30 AM.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd 'at' h:mm a");

                        nextTripDateTime.setText(dateFormat.format(rideInfo.getPickupDate()));
                        String pickupName = "";
                        // Location type 0 shows the street address; any other pickup type shows
                        // the airport name.
                        if(rideInfo.getPickup().getLocationType()==0){
                            pickupName = rideInfo.getPickup().getAddress();
                        } else{
                            pickupName = rideInfo.getPickup().getAirportName();
                        }

                        String dropoffName = "";

                        // Dropoff type 3 shows the configured default stop text. Types other than
                        // 0, 1 and 3 leave the name empty.
                        switch (rideInfo.getDropoff().getLocationType()){
                            case 0:
                                dropoffName = rideInfo.getDropoff().getAddress();
                                break;
                            case 1:
                                dropoffName = rideInfo.getDropoff().getAirportName();
                                break;
                            case 3:
                                dropoffName = userSession.getConfig().getDefaultStopText();
                                break;
                            default:
                                break;
                        }

                        nextTripLocations.setText(pickupName + " to " + dropoffName);

                    } else {
                        upcomingRideLayout.setVisibility(View.INVISIBLE);
                        upcomingDivider.setVisibility(View.INVISIBLE);
                    }
                    // The count drives the title whether or not trip details were shown. A count
                    // of one or more uses the dark_red colour and makes the title clickable, a
                    // count above one switches to the plural text, and zero shows the
                    // none-upcoming text.
                    upcomingCount = properties.getUpcomingCount();
                    if(upcomingCount > 0){
                        upcomingCountText.setVisibility(View.VISIBLE);
                        upcomingCountText.setText("(" + upcomingCount + ")");
                        noUpcomingText.setVisibility(View.GONE);
                        upcomingTitle.setTextColor(getActivity().getResources().getColor(R.color.dark_red));
                        tripsLabelsLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.white_button_press));
                        upcomingTitle.setOnClickListener(activeRidesClickListener);
                        if(upcomingCount > 1){
                            upcomingTitle.setText(getActivity().getResources().getString(R.string.upcoming_trips));
                        } else {
                            upcomingTitle.setText(getActivity().getResources().getString(R.string.upcoming_trip));
                        }
                    } else {
                        noUpcomingText.setVisibility(View.VISIBLE);
                        upcomingCountText.setVisibility(View.GONE);
                        upcomingTitle.setTextColor(getActivity().getResources().getColor(R.color.black));
                        upcomingTitle.setOnClickListener(null);
                        tripsLabelsLayout.setBackground(null);

                        upcomingTitle.setText(getActivity().getResources().getString(R.string.upcoming_trip));
                    }



                }

            } else {
                // A failure is logged as "Failed - code | message" and changes no views.
                String propError = "Failed - Result Null";
                if (result != null) {
                    propError =  "Failed - " + result.getCode() + " | " + result.getMessage();
                }
                Log.e("GetUpcomingRideDetail", propError);
            }
        }
    };


    /**
     * Downloads the directions response for the URL built in requestRouteDirections, on a
     * background thread. Any exception is logged, and an empty string is passed on.
     */
    private class RouteFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try{
                data = AppUtils.downloadUrl(url[0]);
                Log.d("Background Task data", data);
            } catch (Exception e){
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs as a second task started from the main thread once the download is
            // done, so the two steps never overlap.
            // The downloaded text is parsed in a second task; an empty string from a failed
            // download makes the parse fail and draw nothing.
            new ParseRouteTask().execute(result);
        }

    }

    /**
     * Notes text kept between openings of the other-fields popup. The Done button also copies it
     * into notes.
     */
    private String generalNotes = "";

    /**
     * Marks the trip as hourly before the popup opens, so showHourlyPopup starts with the hourly
     * pickers shown.
     */
    private OnClickListener hourlyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            isHourly = true;
            showHourlyPopup(v);

        }
    };
    /**
     * Clears the wait-time input. validateBooking then refuses to save until the field is filled
     * again.
     */
    private android.view.View.OnClickListener clearWaitTimeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            waitTimeInput.setText("");
        }
    };

    /**
     * Shows the message from the booking settings. onActivityCreated hides this icon in ASAP mode.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String title = getString(R.string.new_res);
            String message = bookingInfo.getMessage();

            AppUtils.showAlert(getActivity(), title, message, null);
        }
    };

    /**
     * The picker starts from the current pickupTime. Its confirm button is handled by
     * dateTimeConfirmListener.
     */
    private android.view.View.OnClickListener dateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            dateTimePicker = createDatePicker(pickupTime);
            dateTimePicker.show();
        }
    };

    /**
     * Opens the ride-field screen for the extra fields and shares the selected payment through a
     * static field.
     */
    private View.OnClickListener preferencesClickListener = new View.OnClickListener() {
        public void onClick (View v) {
            AppUtils.selectedPaymentMethod = selectedPayment;
            Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
            Bundle extras = new Bundle();

            extras.putSerializable("isOnlyViewRide", false);
            extras.putSerializable("isFromBookRide", true);

            // With no addon values, the list is left out of the extras entirely.
            if(!addonViews.isEmpty()){
                extras.putSerializable("prfList", addonViews);
            }


            intent.putExtras(extras);
            // Request code 2106 identifies the ride-field result. It is started from getActivity(), so
            // the result goes to the host activity and not to this fragment.
            getActivity().startActivityForResult(intent, 2106);
        }
    };

    private View.OnClickListener nextStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves to step 2 only after a valid pickup, then opens the dropoff picker by
            // simulating a tap on its row.
            // The flow moves to the dropoff step only when the pickup passes validation. The
            // dropoff row is then clicked programmatically so it runs the same path as a user tap.
            if (validatePickup()){
                currentStep = 2;
                dropoffLayout.performClick();
            }
        }
    };


    /**
     * Opens the full vehicle type picker with the current type, a freshly built rate request and
     * any ETAs. Request code 2105 goes to the host activity. buildRequest also rewrites the
     * summary text as a side effect.
     */
    private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", currentRideType);
            AppSettings rateInput = buildRequest();
            if (etaItems!= null && !etaItems.isEmpty()) {
                intent.putExtra("listVehicleEtaItems", etaItems);
            }
            intent.putExtra("GetRateInput", rateInput);
            getActivity().startActivityForResult(intent, 2105);
        }
    };


    /**
     * showStep(4) installs this in place of onVehicleSelected. A tap on any row, whatever its
     * position, opens the same type picker as vehicleTypeClickListener.
     */
    AdapterView.OnItemClickListener vehicleItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", currentRideType);
            AppSettings rateInput = buildRequest();
            if (etaItems!= null && !etaItems.isEmpty()) {
                intent.putExtra("listVehicleEtaItems", etaItems);
            }
            intent.putExtra("GetRateInput", rateInput);
            getActivity().startActivityForResult(intent, 2105);
        }


    };

    /**
     * Reservation from the last successful booking reply. The confirmation popup and
     * onActivityResult read its number and driver state.
     */
    ActiveReservation activeReservation;
    private RideDetails rideDetails = null;
    private TextView infoText = null;
    /**
     * calendarEventHandled is true while an email confirmation request is pending, and
     * awaitingCalendar is true while the calendar editor is open. Leaving the screen waits for
     * both: the OK button navigates only if neither is pending, the email reply navigates if no
     * calendar result is awaited, and onActivityResult(1111) navigates if no email is pending.
     */
    boolean calendarEventHandled = false;
    private RideService.ResultCallback userInfoListener = new RideService.ResultCallback() {

        @Override
        public void onResult(ApiResult result) {
            if(getActivity() == null) return;
            switch(result.getCode()){
                case 999:
                    if(result instanceof RideInfo2){
                        RideInfo2 rideInfo = (RideInfo2)result;
                    }
                    break;
            }
        }
    };

    /**
     * Passes the selected payment's card fields to the payment screen under request code 2104. The
     * host activity receives the result.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentInfoActivity.class);
            intent.putExtra("CREDIT_CARD_EXP_MONTH", selectedPayment.getExpiryMonth());
            intent.putExtra("CREDIT_CARD_EXP_YEAR", selectedPayment.getExpiryYear());
            intent.putExtra("CREDIT_CARD_HOLDER_NAME", selectedPayment.getHolderName());
            intent.putExtra("CREDIT_CARD_NUMBER", selectedPayment.getCardNumber());
            intent.putExtra("CREDIT_CARD_TYPE", selectedPayment.getCardType());
            intent.putExtra("PAYMENT_METHOD_ID", selectedPayment.getId());
            intent.putExtra("PAYMENT_METHOD_TYPE",selectedPayment.getPaymentTypeId());
            intent.putExtra("CREDIT_CARD_POSTAL_CODE",selectedPayment.getPostalCode());

            getActivity().startActivityForResult(intent, 2104);
        }
    };

    /**
     * Only the positive button builds a new pickup time. The picker gives a 1-based month and a
     * 12-hour hour with an AM/PM flag, and buildDateTime converts them.
     */
    private DialogInterface.OnClickListener dateTimeConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                pickupTime = buildDateTime(dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(), dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getAmPm());
                setStatusText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                if (dateTimePicker != null) {
                    dateTimePicker.dismiss();
                }
            }
        }
    };

    private int pendingStop = 0;
    /**
     * Receives location results for stops, pickup and dropoff; bindBookingActivity registers it on
     * the host. Each handler replaces the map marker, writes the fields into the matching Address2
     * and sets the row text, which may refresh the rate and route.
     */
    private MyMapActivity.LocationSelectedListener stopListener = new MyMapActivity.LocationSelectedListener() {

        @Override
        public void onStopUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, int stopNumber, String label, int passengers, Coordinate location, String notes) {
            // stopNumber is 1-based, so stop 1 is stops.get(0) and stopMarkers index 0.
            int stopIndex = stopNumber - 1;
            try {
                // Any existing marker for this stop is removed first so that a stop never shows
                // two markers. The replacement goes back at its place in the list, index
                // stopIndex.
                if (stopMarkers.size() > stopIndex && stopMarkers.get(stopIndex) != null) {
                    stopMarkers.get(stopIndex).remove();
                    stopMarkers.remove(stopIndex);
                }
                // Type 3 gets no marker; the stop shows the passenger's display name instead.
                if (type != 3) {
                    stopMarkers.add(googleMap.addMarker(
                            new MarkerOptions().snippet(String.valueOf(stopIndex)).icon(AppUtils.markerIcon(5004)).title("Stop " + stopIndex)
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))));
                    // The new marker is appended and then moved to index stopIndex, or to the end
                    // when the list is shorter. With markers [A, B], updating stop 1 removes A,
                    // appends N to give [B, N], then moves N to index 0, giving [N, B].
                    stopMarkers.add(Math.min(stopIndex, stopMarkers.size() - 1), stopMarkers.remove(stopMarkers.size() - 1));
                }
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            String locationText;
            if (type != 3) {
                // Notes are set in their own try, so a failure there does not stop the
                // type-specific update.
                try{stops.get(stopIndex).setNotes(notes);}catch (Exception e){AppUtils.logException(e);}
                switch (type) {
                    // Type 0 stores street fields. Type 1, and any other type except 3, stores
                    // airport fields.
                    case 0:
                        stops.get(stopIndex).setType(0);
                        stops.get(stopIndex).setName(name);
                        stops.get(stopIndex).setAddress(address);
                        stops.get(stopIndex).setCity(city);
                        stops.get(stopIndex).setState(state);
                        stops.get(stopIndex).setZip(zip);
                        stops.get(stopIndex).setCountry(country);
                        stops.get(stopIndex).setLabel(label);
                        stops.get(stopIndex).setLocation(location);
                        locationText = Address2
                                .formatAddress(stops.get(stopIndex).getLandmarkName(), stops.get(stopIndex).getCity(), stops.get(stopIndex).getState(),
                                        stops.get(stopIndex).getAddress(), stops.get(stopIndex).getCountryCode(), stops.get(stopIndex).getPostalCode());
                        break;
                    case 1:
                    default:
                        stops.get(stopIndex).setType(1);
                        stops.get(stopIndex).setAirportCode(airportCode);
                        stops.get(stopIndex).setAirportName(airportName);
                        stops.get(stopIndex).setTerminal(terminal);
                        stops.get(stopIndex).setGate(gate);
                        stops.get(stopIndex).setFlightNumber(flightNumber);
                        stops.get(stopIndex).setLabel(label);
                        stops.get(stopIndex).setPassengers(passengers);
                        stops.get(stopIndex).setLocation(location);
                        locationText = AirportInfo
                                .formatAirport(getActivity(), stops.get(stopIndex).getAirportCode(), stops.get(stopIndex).getAirportName(),
                                        stops.get(stopIndex).getTerminal(), stops.get(stopIndex).getGate(),
                                        stops.get(stopIndex).getFlightNumber());
                        break;
                }
            }else {
                stops.get(stopIndex).setType(3);
                locationText = userSession.getPassenger().getDisplayName();
            }

            // setStopText refreshes the rates only when neither the pickup text nor the dropoff
            // text is blank.
            setStopText(locationText, stopIndex);
        }

        // Unlike stops and dropoff, the pickup always gets a marker, and any type other than 0
        // takes the airport branch.
        @Override
        public void onPickupUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate) {
            String locationText;
            try{
                if(pickupMarker != null) {
                    pickupMarker.remove();
                }
                pickupMarker = googleMap.addMarker(
                        new MarkerOptions().title("Pickup")
                                .icon(AppUtils.markerIcon(5000))
                                .position(new LatLng(location.getLatitude(), location.getLongitude())));
                fitMapToMarkers(true);
            }catch(Exception e){
                AppUtils.logException(e);
            }

            try{pickupStop.setNotes(notes);}catch (Exception e){AppUtils.logException(e);}
            switch (type) {
                case 0:
                    pickupStop.setType(0);
                    pickupStop.setName(name);
                    pickupStop.setAddress(address);
                    pickupStop.setCity(city);
                    pickupStop.setState(state);
                    pickupStop.setZip(zip);
                    pickupStop.setCountry(country);
                    pickupStop.setLabel(label);
                    pickupStop.setLocation(location);
                    locationText = Address2
                            .formatAddress(pickupStop.getLandmarkName(), pickupStop.getCity(), pickupStop.getState(),
                                    pickupStop.getAddress(), pickupStop.getCountryCode(), pickupStop.getPostalCode());
                    break;
                case 1:
                default:
                    pickupStop.setType(1);
                    pickupStop.setAirportCode(airportCode);
                    pickupStop.setAirportName(airportName);
                    pickupStop.setTerminal(terminal);
                    pickupStop.setGate(gate);
                    pickupStop.setFlightNumber(flightNumber);
                    pickupStop.setLabel(label);
                    pickupStop.setPassengers(passengers);
                    pickupStop.setLocation(location);
                    // An airport pickup also keeps the chosen date as its flight date.
                    pickupStop.setFlightDate(pickupDate);
                    locationText = AirportInfo
                            .formatAirport(getActivity(), pickupStop.getAirportCode(), pickupStop.getAirportName(),
                                    pickupStop.getTerminal(), pickupStop.getGate(), pickupStop.getFlightNumber());
                    break;
            }
            setPickupText(locationText);
        }

        // A type-3 dropoff removes the old marker without adding a new one or refitting the map.
        // It stores type 3 and shows the passenger's display name.
        @Override
        public void onDropoffUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate) {
            String locationText;
            try{
                if(dropoffMarker != null) {
                    dropoffMarker.remove();
                }
                if (type != 3) {
                    dropoffMarker = googleMap.addMarker(
                            new MarkerOptions().title("Dropoff")
                                    .icon(AppUtils.markerIcon(5001))
                                    .position(new LatLng(location.getLatitude(), location.getLongitude())));
                    fitMapToMarkers(true);
                }
            }catch(Exception e){
                AppUtils.logException(e);
            }
            if(type != 3) {
                try{dropoffStop.setNotes(notes);}catch (Exception e){AppUtils.logException(e);}
                switch (type) {
                    case 0:
                        dropoffStop.setType(0);
                        dropoffStop.setName(name);
                        dropoffStop.setAddress(address);
                        dropoffStop.setCity(city);
                        dropoffStop.setState(state);
                        dropoffStop.setZip(zip);
                        dropoffStop.setCountry(country);
                        dropoffStop.setLabel(label);
                        dropoffStop.setLocation(location);
                        locationText = Address2
                                .formatAddress(dropoffStop.getLandmarkName(), dropoffStop.getCity(), dropoffStop.getState(),
                                        dropoffStop.getAddress(), dropoffStop.getCountryCode(), dropoffStop.getPostalCode());
                        break;
                    case 1:
                    default:
                        dropoffStop.setType(1);
                        dropoffStop.setAirportCode(airportCode);
                        dropoffStop.setAirportName(airportName);
                        dropoffStop.setTerminal(terminal);
                        dropoffStop.setGate(gate);
                        dropoffStop.setFlightNumber(flightNumber);
                        dropoffStop.setLabel(label);
                        dropoffStop.setPassengers(passengers);
                        dropoffStop.setLocation(location);
                        dropoffStop.setFlightDate(pickupDate);
                        locationText = AirportInfo
                                .formatAirport(getActivity(), dropoffStop.getAirportCode(), dropoffStop.getAirportName(),
                                        dropoffStop.getTerminal(), dropoffStop.getGate(), dropoffStop.getFlightNumber());
                        break;
                }

            }else{
                dropoffStop.setType(3);
                locationText = userSession.getPassenger().getDisplayName();
            }
            setDropoffText(locationText);
            // The first dropoff result moves the screen to step 4; later dropoff changes leave the
            // step as it is.
            if(currentStep < 4){
                currentStep = 4;
                showStep(currentStep);
            }
        }
    };
    /**
     * Applies a payment picked on another screen. Here a rate plan matches when its id, not its
     * payment type id, equals the chosen payment type. A matching plan sets the label, and a
     * matching default plan then overwrites it with the card type and masked number.
     */
    private PaymentMethodSelector.OnPaymentSelectedListener paymentSelectedListener = new PaymentMethodSelector.OnPaymentSelectedListener() {

        @Override
        public void onPaymentSelected(int expMonth, int expYear, int id, boolean isDefault, String holderName, String cardNumber, int cardType, int paymentTypeId, String postalCode) {
            selectedPayment.setExpMonth(expMonth);
            selectedPayment.setExpYear(expYear);
            selectedPayment.setDefault(isDefault);
            selectedPayment.setId(id);
            selectedPayment.setHolderName(holderName);
            selectedPayment.setCardNumber(cardNumber);
            selectedPayment.setCardType(cardType);
            selectedPayment.setPaymentTypeId(paymentTypeId);
            selectedPayment.setPostalCode(postalCode);

            for(RatePlan plan : ratePlans){
                if(plan.getId() == selectedPayment.getPaymentTypeId()){
                    paymentText.setText(plan.getName());
                    if(plan.isDefault()){
                        setPriceText(selectedPayment.getCardType());
                    }
                }
            }
        }
    };

    /**
     * Shared-ride counts sent by buildRequest. Only the type picker result and the incoming extras
     * change them.
     */
    int adultCount = 1;
    int childCount = 0;
    int bagCount = 0;
    /**
     * True for the Shuttle/Share type. buildRequest sends it as cash payment, and the pickup and
     * dropoff pickers receive it as the Shuttle/Share extra.
     */
    boolean cashPayment = false;
    /**
     * Handles the type picker result from the host. The route and rates are refreshed only when
     * the type or any count changed, so picking the same type with the same counts sends nothing.
     */
    private VehicleTypeFragment.OptionSelectedListener rideTypeChangeListener = new VehicleTypeFragment.OptionSelectedListener() {
        @Override
        public void onOptionsSelected(String selectedType, int adults, int children, int bags) {

            // Highlights the picked type by the id from findVehicleTypeId before the counts are
            // compared.
            AppUtils.typeAdapter.selectedId = AppUtils.findVehicleTypeId(vehicleTypes, selectedType);
            AppUtils.typeAdapter.notifyDataSetChanged();

            boolean countsChanged = adults != adultCount||children != childCount|| bags != bagCount;
            if(countsChanged) {

                adultCount = adults;
                childCount = children;
                bagCount = bags;
            }


            try{
                // A null currentRideType makes equals throw. The catch still records the new type
                // but skips the refresh.
                if(!currentRideType.equals(selectedType)||countsChanged) {
                    currentRideType = selectedType;
                    updateRoute(false,false);
                }
            }catch(Exception e){
                currentRideType = selectedType;
            }
            try{
                selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
                if(selectedVehicle.maxPassengers != 0)
                    maxPassengers = selectedVehicle.maxPassengers;
            } catch(Exception e){

            }

            // For ordinary types the session list is reloaded and the choice saved; for
            // Shuttle/Share only the counts are saved.
            if (!selectedType.equals("Shuttle/Share")) {
                cashPayment = false;
                vehicleTypes = userSession.getVehicleTypes();
                AppUtils.saveVehicleSelection(vehicleTypes, currentRideType);
            }else {
                cashPayment = true;
                AppUtils.saveShuttleCounts(adultCount,childCount,bagCount);
            }
            // Set vehicle info
            applyTripInfo(selectedVehicle);

            if (etaItems != null && !etaItems.isEmpty()) {
                for (VehicleEta item : etaItems) {
                    if (selectedVehicle.getName().equals(item
                            .getId())) {
                        updatePickupTime(item);
                        break;
                    }
                }
            }
            // The summary replaces the dropoff row text with the type, the service or duration,
            // and the route endpoints.
            updateSummaryText();
        }
    };

    /**
     * Replaces the contents of addonViews in place, so buildBookingRequest and validateBooking see
     * the edited values.
     */
    private ProviderRideFieldActivity.RideFieldsCallback fieldsCallback = new ProviderRideFieldActivity.RideFieldsCallback() {
        @Override
        public void onFieldsUpdated(ArrayList<RideOption> fields) {
            addonViews.clear();
            addonViews.addAll(fields);
        }
    };

    /**
     * Handles the reply to bookRide. Codes 999 and 998 store the reservation and open the
     * confirmation popup, -300 offers a different pickup time, and any other code shows the
     * message.
     */
    private RideService.ResultCallback bookingResultListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // 999 and 998 mean the ride was booked
            if(result.getCode() == 999 || result.getCode() == 998){
                // The cast assumes the reply is an ActiveReservation.
                activeReservation = (ActiveReservation)result;
                showConfirmationPopup(estimateRow);
            }else if(result.getCode() == -300){
                // Accepting copies the offered time into pickupTime, rebuilds the booking and
                // sends it again with this same listener, so the new reply is also handled here.
                final ActiveReservation reservation = (ActiveReservation)result;
                String message = "Error booking ride.";
                try {
                    // If building this text fails, for example because a time is null, the generic
                    // message is kept.
                    message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString() + "\n is not available.  Do you want to book for \n" + reservation.getPickupTime().toLocaleString() + "\n instead?";
                }catch(Exception e){}
                AppUtils.showConfirmDialog(getActivity(), message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pickupTime.setTime(reservation.getPickupTime());
                                setStatusText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                                bookingRef = buildBookingRequest();
                                apiClient.bookRide(getActivity(), bookingResultListener, bookingRef);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }else{

                if(result.getMessage() != null && result.getMessage().trim().length() != 0){
                    // A message containing a backslash followed by # opens the support dialog with
                    // the session's contact details instead of showing the text.
                    if(result.getMessage().contains("\\#")){
                        AppUtils.showSupportDialog(
                            getActivity(),
                            userSession.getSupportEmail(),
                            userSession.getSupportPhone()
                        );
                    }else{
                        AppUtils.showAlert(getActivity(), getString(R.string.new_res), result.getMessage(), null);
                    }
                }else{
                    AppUtils.showAlert(getActivity(), getString(R.string.new_res), "An error occured", null);
                }
            }

        }
    };
    /**
     * True from the moment the calendar editor is requested until onActivityResult(1111) returns.
     */
    boolean awaitingCalendar = false;

    /**
     * Drops the last stop, then rebuilds the stop rows and their texts. removeLastStop removes
     * every stop row and clears stopViews, so addStopViews and then renderStops must follow in
     * this order for setStopText to find its views.
     */
    public View.OnClickListener removeStopListener = new OnClickListener() {

        public void onClick(View arg0) {
            removeLastStop();
            addStopViews();
            renderStops();


        }
    };

    /**
     * Pickup and dropoff rows. openLocationPicker chooses these two branches by the row id and
     * does not use the other two arguments.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lastClickedId = v.getId();
            // With location services off, the user can open the settings or go on to the picker
            // without them.
            if(AppUtils.isLocationOff(getActivity())){
                AppUtils.showConfirmDialog(getActivity(),
                        getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startActivity(
                                        new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLocationPicker(lastClickedId, stopCount,dropoffText);
                            }
                        }
                );
            }else{
                openLocationPicker(lastClickedId, stopCount,dropoffText);
            }
        }
    };

    /**
     * Taps on an existing stop row. Each row's id is its stop index, so locationIndex becomes the
     * 1-based stop number. For the second stop the id is 1 and locationIndex becomes 2;
     * openLocationPicker then reads stops.get(1) and passes STOP_ID 2.
     */
    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lastClickedId = v.getId();
            BookingState.locationIndex  = lastClickedId + 1;
            if (AppUtils.isLocationOff(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
            // The new stop's list index is stops.size() before the add, so stopCount ends up
            // one past it. With two stops already listed, the label reads "Stop #3", and every
            // view built below gets id 2, which is the index of the new Address2 in stops.
            stopCount  = stops.size();
            lastClickedId = v.getId();
            stopCount  += 1;
            // create a new stop address
            stops.add(AppUtils.newAddress());

            // create a layout for A stop
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 1, 0, 0);

            // Stop layout
            LinearLayout line = new LinearLayout(getActivity());
            line.setLayoutParams(lp);
            // The minimum height and the padding are raw pixel values, not dp.
            line.setMinimumHeight(48);
            line.setBackgroundResource(R.drawable.white_button_press);
            line.setOrientation(LinearLayout.HORIZONTAL);
            // All views of this stop share the id stopCount - 1. stopClickListener reads that
            // id back as the stop index, so these ids must match the stop's position in stops.
            line.setId(stopCount  - 1);
            line.setPadding(5, 6, 0, 6);
            line.setBaselineAligned(true);
            line.setOnClickListener(stopClickListener);

            // text view layout
            LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.weight = 1;
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setLayoutParams(itemLayout);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setId(stopCount  - 1);

            // stop number view
            LinearLayout.LayoutParams stopLabelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            stopLabelLayout.setMargins(5, 4, 16, 0);
            TextView stopLabelTextView = new TextView(getActivity());
            stopLabelTextView.setLayoutParams(stopLabelLayout);
            stopLabelTextView.setGravity(Gravity.CENTER_VERTICAL);
            stopLabelTextView.setText("Stop #" + stopCount);
            stopLabelTextView.setTextAppearance(getActivity(), R.style.StopStyle);
            stopLabelTextView.setTextColor(Color.parseColor("#333333"));
            stopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.default_text_size));
            stopLabelTextView.setId(stopCount  - 1);
            linearLayout.addView(stopLabelTextView);

            TextView stopTextView = new TextView(getActivity());
            stopTextView.setLayoutParams(stopLabelLayout);
            stopTextView.setGravity(Gravity.CENTER_VERTICAL);
            stopTextView.setTextColor(getResources().getColor(R.color.purple));
            stopTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.text_size_location_data));
            stopTextView.setId(stopCount  - 1);
            linearLayout.addView(stopTextView);

            // arrow image
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayout.gravity = Gravity.CENTER_VERTICAL;
            imageLayout.weight = 0;
            ImageView arrowIcon = new ImageView(getActivity());
            arrowIcon.setLayoutParams(imageLayout);
            int right = 0;
            // Right padding of the arrow by screen size class: 45 px on large screens, 23 on
            // extra-large and 68 otherwise.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                right = 45;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                right = 23;
            } else {
                right = 68;
            }
            arrowIcon.setPadding(0, 7, right, 7);
            arrowIcon.setImageResource(R.drawable.arrow);
            arrowIcon.setId(stopCount  - 1);
            arrowIcon.setBaselineAlignBottom(true);

            // add items to the main stop layout
            line.addView(linearLayout);
            line.addView(arrowIcon);

            // Set to the new stop's 1-based number.
            BookingState.locationIndex  = stopCount;  // global parameter
            // add Address box
            stopViews.add(stopTextView);
            // The row is inserted at pickupRowIndex + stopCount rather than appended. This keeps
            // the stop rows in order ahead of any later rows in stopsLayout, as long as
            // pickupRowIndex counts the fixed rows that sit before the stops.
            stopsLayout.addView(line, pickupRowIndex  + stopCount );

            // open map and get location
            if (AppUtils.isLocationOff(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog path passes bookRideTimeText and the direct path passes the
                        // new stop's text view; the add-stop branch of openLocationPicker uses
                        // neither.
                        openLocationPicker(lastClickedId, stopCount , bookRideTimeText);
                    }
                });
                return;
            }
            // v is the add-stop icon, so lastClickedId selects the blank add-stop branch of
            // openLocationPicker.
            openLocationPicker(lastClickedId, stopCount , stopTextView);
        }
    };

    /**
     * Moves the pickup time to now plus the ETA when that is later than the current pickup time,
     * and always on the first call. With pickup at 10:00 and an ETA giving 10:05, the time becomes
     * 10:05, and unless this is the first call an alert names the old and new times. An ETA giving
     * 9:55 changes nothing.
     */
    private void updatePickupTime(VehicleEta eta) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // etaMinutes is cut to whole minutes.
        cal.add(Calendar.MINUTE, (int) eta.etaMinutes);
        SimpleDateFormat showTimeFormat = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
        // On the first call in on-demand mode the pickup time is reset outright, so an earlier
        // default cannot remain.
        if (loadingRides && firstTimeSet) {
            pickupTime.setTime(new Date());
            pickupTime.add(Calendar.MINUTE, (int) eta.etaMinutes);
        }
        if (cal.getTime().after(pickupTime.getTime()) || firstTimeSet) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
            // move the pickup time later when the ETA falls after it
            if (!firstTimeSet) {
                AppUtils.showAlert(getActivity(), "New Res", "Pickup Time was changed from "
                        + showTimeFormat.format(pickupTime.getTime()) +" to " + showTimeFormat.format(cal.getTime())
                        + " because the ETA for " + eta.getName() + " is " + eta.eta + ".", null);
            }
            firstTimeSet = false;
            pickupTime.setTime(cal.getTime());
            setStatusText(timeFormat.format(pickupTime.getTime()));
        }
    }

    /**
     * Shows and places the extra block when the booking settings have a nonzero type.
     */
    private void showExtraFields() {
        hasRequiredFields();
        if (hasTrip()) {
            // show these fields when the service has extra info
            extraLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            // top of screen
            if (bookingInfo.getType() == 2) {
                // Type 2 moves the block to just after otherFieldsLayout. Both views are inserted
                // at the same index, so the divider ends up above the block.
                contentLayout.removeView(extraLayout);
                extraLayout.removeView(dividerView);
                contentLayout.addView(extraLayout, contentLayout.indexOfChild(otherFieldsLayout) + 1);
                contentLayout.addView(dividerView, contentLayout.indexOfChild(otherFieldsLayout) + 1);
            }
            // after stops
            if (bookingInfo.getType() == 3) {
                // Type 3 moves the block into stopsLayout right after the dropoff row, again with
                // the divider above it.
                contentLayout.removeView(extraLayout);
                extraLayout.removeView(dividerView);
                stopsLayout.addView(extraLayout, stopsLayout.indexOfChild(dropoffLayout) + 1);
                stopsLayout.addView(dividerView, stopsLayout.indexOfChild(dropoffLayout) + 1);
            }
            // A null or empty label or checked text is skipped.
            if (bookingInfo.getLabel() != null && !bookingInfo.getLabel().isEmpty()) {
                extraLabelView.setText(bookingInfo.getLabel());
            }
            if (bookingInfo.getCheckedText() != null && !bookingInfo.getCheckedText().isEmpty()) {
                checkIcon.setVisibility(View.VISIBLE);
            }
            // show the wait time
            if (bookingInfo.getInputType() == 1) {
                // enable wait time
                waitTimeInput.setVisibility(View.VISIBLE);
                clearIcon.setVisibility(View.VISIBLE);

            }
            // show schedule later switch
            if (bookingInfo.getInputType() == 0) {
                scheduleSwitch.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rewrites the dropoff row text as a summary: type name, then the hourly duration or the
     * service name, then pickup to dropoff. A Sedan booked hourly for 2:30 gives "Sedan  |  2
     * hours 30 mins  |  X to Y", and with no locations set the tail reads "blank to blank".
     */
    private void updateSummaryText() {
        String summaryText = selectedVehicle.getName()  + "  |  ";
        if (isHourly) {
            // Recomputes hourlyMinutes from hourlyDuration as a side effect.
            parseTimeInput();
            int hrs = 0, min = 0;
            // hourlyDuration is expected as "H:MM". For example, "2:30" gives "2 hours 30 mins",
            // and "0:45" gives "45 mins". An empty value falls through to " 0 hours".
            if (!hourlyDuration.isEmpty()) {
                hrs = Integer.parseInt(hourlyDuration.split(":")[0]);
                min = Integer.parseInt(hourlyDuration.split(":")[1]);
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
        // Airports show their name and other types their address. The address must be non-null,
        // even for an airport, for the location to count as set.
        if (pickupStop != null && pickupStop.getAddress() != null &&
                (!pickupStop.getAddress().isEmpty() || !pickupStop.getAirportName().isEmpty())) {
            newStr = pickupStop.getLocationType() == 1 ? pickupStop.getAirportName() : pickupStop.getAddress();
            newStr += " to ";
        }
        // add the dropoff
        if (dropoffStop != null && dropoffStop.getAddress() != null &&
                (!dropoffStop.getAddress().isEmpty() || !dropoffStop.getAirportName().isEmpty())) {
            newStr += dropoffStop.getLocationType() == 1 ? dropoffStop.getAirportName() : dropoffStop.getAddress();
        } else {
            newStr += "blank";
        }
        summaryText += newStr;
        dropoffText.setText(summaryText);
    }

    /**
     * Handles the single-type rate reply requested by updateRoute.
     */
    private RideService.ResultCallback rateCallback = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Code 999 takes this branch; -100 (a rate description only) has its own below. Only a
            // RateEstimate result updates the view here, and any other result type leaves it unchanged.
            if (result.getCode() == 999) {
                if (result instanceof RateEstimate) {
                    seeOtherRatesText.setVisibility(View.VISIBLE);
                    // Scrolls until the bottom of the estimate row is in view.
                    scrollView.smoothScrollTo(0, estimateRow.getBottom());
                    RateEstimate estimate = (RateEstimate) result;
                    // The pattern is the estimate's currency code, a space, the device locale's
                    // currency symbol and 0.00 digits, so code USD with symbol $ and a value of
                    // 12.5 gives USD $12.50.
                    DecimalFormat formatter = new DecimalFormat(estimate.getCurrencyCode() + " " + Currency.getInstance(
                            Locale.getDefault()).getSymbol() + "0.00");
                    // estimate or actual
                    switch (userSession.getRateDisplayMode()) {
                        case 1:
                            rateTitleText.setText(getResources().getString(R.string.estimated_total));
                            double total = estimate.getTotal();
                            rateValueText.setText(formatter.format(total));
                            break;

                        case 0:
                            rateTitleText.setText(getResources().getString(R.string.estimated_rate));
                            rateValueText.setText(formatter.format(estimate.getRate()));
                            break;

                        case 3:
                            rateTitleText.setText(getResources().getString(R.string.estimated_total));
                            rateValueText.setText(formatter.format(estimate.getTotal()));
                            if (isHourly) {
                                ratePerHourLayout.setVisibility(View.VISIBLE);
                                ratePerHourText.setText(formatter.format(estimate.getHourlyAmount()));
                                minimumTimeLayout.setVisibility(View.VISIBLE);
                                // The minimum minutes are split into hours and minutes: 150 gives
                                // "2 hours 30 mins", 45 gives " 45 mins" with a leading space, and
                                // 0 gives an empty text.
                                int totalMins = estimate.getMinimumMinutes();
                                int hrs = totalMins / 60;
                                int mins = totalMins % 60;
                                String text = (hrs > 0 ? hrs + " hours" : "") + (mins > 0 ? " " + mins + " mins" : "");
                                minimumTimeText.setText(text);
                            } else {
                                ratePerHourLayout.setVisibility(View.GONE);
                                minimumTimeLayout.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // A null note returns early and leaves rateDescriptionText as it was. An empty
                    // note hides the view.
                    if (estimate.getNote() == null) {
                        return;
                    }
                    String note = estimate.getNote();
                    if (!note.equals("")) {
                        rateDescriptionText.setText(note);
                    } else {
                        rateDescriptionText.setVisibility(View.GONE);
                    }
                }

            } else if (result.getCode() == -1000) {
                // this request doesnt apply
                rateValueText.setText(getString(R.string.estimated_rate_not_available));

            } else if (result.getCode() == -100) {
                // The -100 reply is cast to RateEstimate to read its rate text.
                RateEstimate estimate = (RateEstimate) result;
                // check for rate description
                if (estimate.getRateText() != null && !estimate.getRateText().isEmpty()) {
                    rateValueText.setText(estimate.getRateText());
                } else {
                    rateValueText.setText(getString(R.string.estimated_rate_not_available));
                }

                seeOtherRatesText.setVisibility(View.VISIBLE);
            } else {
                // Any other code shows the reply's message, or the not-available text when the
                // message is blank.
                if (result == null || result.getMessage() == null || result.getMessage().equals("")) {
                    rateValueText.setText(getResources().getString(R.string.rate_not_available));
                } else {
                    rateValueText.setText(result.getMessage());
                }
            }
        }
    };
    /**
     * Label drawn on the route midpoint marker. It is the first element of the parsed route
     * estimates.
     */
    String estimateText = "";
    /**
     * Route estimates from DirectionsJsonParser. When there are exactly three elements,
     * buildRequest and buildBookingRequest read elements 1 and 2 as Integer duration hours and
     * minutes.
     */
    ArrayList<Object> routeEstimates = new ArrayList<>();

    /**
     * Stores the vehicle name in the shared session manager, saves it, then sets the vehicle
     * there.
     */
    private void applyTripInfo(VehicleType vehicle) {
        // set the trip information and vehicle info
        AppUtils.sessionManager.vehicleName  = vehicle.getName();
        AppUtils.sessionManager.save();
        AppUtils.sessionManager.setVehicle(vehicle);
    }

    /**
     * A bookingInfo type of 0 means there is no extra block. A null bookingInfo also gives false.
     */
    private boolean hasTrip() {
        try {
            return bookingInfo.getType() != 0;
        } catch (NullPointerException e) {
            AppUtils.logException(e);
            return false;
        }
    }

    /**
     * Shows the passenger count row, filled with passengerCount, unless the passenger mode is 0.
     * Any exception leaves the row as it was.
     */
    private void showPassengerRow(LinearLayout passengerRow, TextView passengerTextLabel, EditText passengerNumberInput) {
        // get the number of displayable passengers
        try {
            int passengerMode = bookingInfo.getPassengerMode();
            if (passengerMode == 0) { // do not show passengers
                return;
            }
            passengerRow.setVisibility(View.VISIBLE);
            passengerNumberInput.setText(String.valueOf(passengerCount));
        } catch (Exception ex) { // do not display the row
            AppUtils.logException(ex);
        }
    }

    /**
     * Splits a free-text address into fields. Patterns are tried in a fixed order and the first
     * full match wins; text that matches none returns the blank address from AppUtils.newAddress.
     * A null argument throws from trim.
     */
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

        // Groups map in order to number, street, city, two-letter state and five-digit zip. The
        // number group may match nothing, because [0-9-/]* allows zero characters, but the space
        // after it is still required.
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
            model.setName(regex9_matcher.group(3).trim());
            model.setCity(regex9_matcher.group(4).trim());
            model.setState(regex9_matcher.group(5).trim());
            model.setZip(regex9_matcher.group(6).trim());
        }

        return model;
    }

    /**
     * Callback interface that receives a row view and the VehicleType it shows.
     */
    public interface OnItemActionListener {
        void onItemAction(
                View view,
                VehicleType option);
    }

    private LinearLayout addStopLayout = null;

    ArrayList<Object> extraObjects = new ArrayList<>();

    /**
     * Starts one polling timer if none is running. updateCurrentLocation runs at once and then
     * every 10 seconds on the timer thread.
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
     * Adds one addon value per extra field, copying the field's label, value and id. Each call
     * appends, so calling it repeatedly without clearing addonViews adds duplicates.
     */
    private void addRequiredFieldValue(ExtraCharge extra) {
        RideOption option = new RideOption();
        option.setLabel(extra.getLabel());
        option.setValue(extra.getValue());
        option.setId(extra.getId());
        addonViews.add(option);
    }

    /**
     * With permission, only the my-location button is hidden until updateCurrentLocation gets a
     * location. Without permission, the layer is turned off, the last location is forgotten and
     * permission is requested.
     */
    private void enableMyLocation() {
        if (googleMap == null) {
            return;
        }
        try {
            if (locationPermissionGranted) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                currentLocation = null;
                requestLocationPermission();
            }
        } catch (SecurityException e2) {
            Log.e("Exception: %s", e2.getMessage());
        }
    }

    /**
     * Fits the camera to the pickup, dropoff, stop and route-label markers with 150 px padding.
     * LatLngBounds.Builder.build throws IllegalStateException when no point was included. Passing
     * true also starts a new route download; ParseRouteTask passes false so that drawing a route
     * does not request another one.
     */
    private void fitMapToMarkers(boolean updateRoute) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pickupMarker != null) {
            builder.include(pickupMarker.getPosition());
        }
        if (dropoffMarker != null) {
            builder.include(dropoffMarker.getPosition());
        }
        for (Marker marker : stopMarkers) {
            builder.include(marker.getPosition());
        }
        if (destinationMarker != null) {
            builder.include(destinationMarker.getPosition());
        }
        int padding = 150;
        CameraUpdate cameraUpdateAll = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        if (updateRoute) {
            requestRouteDirections();
        }
        googleMap.animateCamera(cameraUpdateAll);
    }

    /**
     * Every vehicle type name from the session is joined with a trailing separator. For example,
     * "Sedan" and "SUV" become "Sedan|SUV|", and an empty list gives "". The result arrives in
     * nearbyVehiclesListener.
     */
    private void requestNearbyVehicles(Coordinate destinationCoordinate) {
        BookingRequest3 request = new BookingRequest3();
        request.setApiKey("YOUR_API_KEY");
        request.setToken(sessionToken);
        request.setLocation(destinationCoordinate);
        request.setVehicleTypes("");

        String typeNames = "";
        SessionManager manager = SessionManager.getInstance(getActivity());
        ArrayList<VehicleType> types = manager.getVehicleTypes();
        for (VehicleType type : types) {
            typeNames += (type.getName()) + "|";
        }
        request.setVehicleTypes(typeNames);
        apiClient.getVehiclesNearLocation(getActivity(), nearbyVehiclesListener, request);
    }

    /**
     * Writes each stop's text by location type: 0 gives a formatted street address, 1 gives
     * airport and flight, and anything else gives the default stop text. Each setStopText call may
     * start a rate request, so n stops can start up to n requests.
     */
    private void renderStops() {
        // location type: 0 = street address, 1 = airport
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getLocationType() == 0) {
                setStopText(
                        Address2.formatAddress(
                                stops.get(i).getBuildingNumber(), stops.get(i).getStreet(),
                                stops.get(i).getUnit(), stops.get(i).getCity(),
                                stops.get(i).getState(), stops.get(i).getPostalCode()), i);
            } else {
                if (stops.get(i).getLocationType() == 1) {
                    setStopText(AirportAddress.format(getActivity(),
                            stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(),
                            stops.get(i).getFlightNumber(), stops.get(i).getTerminal(),
                            stops.get(i).getFlightDate()), i);
                } else {
                    setStopText(userSession.getConfig().getDefaultStopText(), i);
                }
            }
        }
    }

    /**
     * Draws text centred on a mutable ARGB copy of a drawable and returns it for use as a marker
     * icon.
     */
    private Bitmap createMarkerBitmap(int bitmapRes, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bitmapRes).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        Context context = getContext();
        // Text starts at 11 dp and drops to 10 dp when it is at least as wide as the bitmap minus
        // 4 px.
        paint.setTextSize(dpToPx(context, 11));
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        Canvas canvas = new Canvas(bitmap);
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            paint.setTextSize(dpToPx(context, 10));
        }
        // Subtracting half of descent plus ascent centres the text vertically: with an ascent of
        // -30 and a descent of 8, the baseline sits 11 px below the middle. The x position is the
        // centre shifted 2 px to the left.
        canvas.drawText(text, canvas.getWidth() / 2 - 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);
        return bitmap;
    }

    /**
     * Builds a warning for an airport pickup or dropoff whose flight time is unknown, but only
     * when the flight tracking setting is non-empty. Two warnings are joined by a blank line, and
     * an empty result means there is nothing to warn about.
     */
    private String buildFlightWarning() {
        if (userSession.getConfig().getFlightTracking().isEmpty()) {
            return "";
        }
        String message = "";
        if (pickupStop.getLocationType() == 1) {
            if (pickupStop.getFlightTime() == null) {
                message += "Flight time for pickup is unknown." + "\n";
                message += "Flight info " + pickupStop.getAirlineCode() + "-" + pickupStop.getFlightNumber()
                        + " " + pickupStop.getFlightDate() + " may be invalid.";
            }
        }
        if (dropoffStop.getLocationType() == 1) {
            if (dropoffStop.getFlightTime() == null) {
                if (!message.isEmpty()) {
                    message += "\n\n";
                }

                message += "Flight time for dropoff is unknown." + "\n";
                message += "Flight info " + dropoffStop.getAirlineCode() + "-" + dropoffStop.getFlightNumber()
                        + " " + dropoffStop.getFlightDate() + " may be invalid.";
            }
        }
        return message;
    }

    /**
     * Removes the last stop from the map, the layout and the lists. Every current stop row is
     * removed, not only the last, because the rows sit together after the pickup row and the
     * caller rebuilds them. With three stops, three rows starting at pickupRowIndex + 1 are
     * removed, marker index 2 is removed if present, and stops keeps two entries.
     */
    private void removeLastStop() {
        int lastIndex = stops.size();
        if (lastIndex == 0) return;
        stopsLayout.removeViews(pickupRowIndex + 1, lastIndex);
        if (stopMarkers.size() > lastIndex - 1) {
            if (stopMarkers.get(lastIndex - 1) != null) {
                stopMarkers.get(lastIndex - 1).remove();
                stopMarkers.remove(lastIndex - 1);
            }
        }
        // Refitting also requests a new route without the removed marker.
        fitMapToMarkers(true);
        stopViews.clear();
        stops.remove(lastIndex - 1);
        stopCount--;
    }

    /**
     * Rounds to the nearest pixel: 11 dp at density 2.625 is 28.875, plus 0.5 gives 29.375, which
     * is cut to 29.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5F);
    }

    /**
     * If several types match currentRideType, selectedTypeIndex ends up at the last one. Every type
     * is added to the shared cache on each call, including repeats.
     */
    private void addVehicleTypesToList() {
        int index = 0;
        for (VehicleType vehicleType : vehicleTypes) {
            if (vehicleType.getName().equals(currentRideType)) {
                selectedTypeIndex = index;
            }
            AppUtils.typeAdapter.addItem(vehicleType);
            index++;
        }
    }

    /**
     * Creates the date picker on the given time with the date dialog layout. Its positive button
     * goes to dateTimeConfirmListener.
     */
    private PickerDialog createDatePicker(GregorianCalendar calendar) {
        PickerDialog dialog = new PickerDialog(getActivity(), calendar);
        dialog.setContentLayout(R.layout.date_dialog, dateTimeConfirmListener);
        return dialog;
    }

    /**
     * Asks the fused client for the last known location when permission is granted. A location
     * stops the polling, stores the shared coordinate, fetches user info, reverse-geocodes the
     * location into the pickup, and centres the map at zoom 15 with a marker. A failed task or no
     * location starts polling, which runs this method again every 10 seconds.
     */
    private void updateCurrentLocation() {
        try {
            if (locationPermissionGranted) {
                locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            currentLocation = task.getResult();
                            if (currentLocation != null) {
                                try {
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                        refreshTimer = null;
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                                // AppUtils.currentLocation is shared state. It is set before the
                                // request is built so the Coordinate below reads this same fix.
                                AppUtils.currentLocation = new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude());
                                RideField request = new RideField();
                                request.setApiKey("YOUR_API_KEY");
                                request.setSessionToken(sessionToken);
                                try {
                                    if (AppUtils.currentLocation != null) {
                                        Coordinate location = new Coordinate(
                                                AppUtils.currentLocation.latitude,
                                                AppUtils.currentLocation.longitude
                                        );
                                        request.coordinate = location;
                                    }
                                } catch (Exception e2) {
                                    AppUtils.logException(e2);
                                }
                                apiClient.getUserInfo(getActivity(), userInfoListener, request, false);
                                // lookupAddress hands the resolved address to
                                // rideSelectionCallback, which replaces the pickup.
                                lookupAddress(rideSelectionCallback);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude()), 15));
                                currentLocationMarker = googleMap.addMarker(new MarkerOptions().title("Current Location").icon(AppUtils.markerIcon(5002)).position(new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude())));
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        } else {
                            Log.d("BookRideFragment", "Current location is null. Using defaults.");
                            Log.e("BookRideFragment", "Exception: %s", task.getException());
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                        // Both branches reach this check. scheduleLocationPolling starts nothing
                        // when a timer is already running.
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
     * True when any extra field exists, whether or not it is required. A null list gives false.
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
     * Checks the pickup, the dropoff, then each stop in order, and alerts on the first one that is
     * null or has location type -1. Stops are named by their 1-based number.
     */
    private boolean validateStops() {
        if (pickupStop == null || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.enter_pickup_location), null);
            return false;
        } else if (dropoffStop == null || dropoffStop.getLocationType() == -1) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.enter_dropoff_location), null);
            return false;
        } else {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).getLocationType() == -1) {
                    AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                            getString(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pickup-only check, used before moving on to the dropoff step.
     */
    private boolean validatePickup() {
        if (pickupStop == null || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.enter_pickup_location), null);
            return false;
        }
        return true;
    }

    /**
     * The checks run in a fixed order, and the first failure shows one alert and returns false:
     * time text, passenger name, vehicle type, shared-ride airport rule, card details, locations,
     * wait time, required fields, then passenger count.
     */
    private boolean validateBooking() {
        if (bookRideTimeText.getText().toString().isEmpty()) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    "Please specify Pickup Date and Time.", null);
            return false;
        } else if (passengerNameView.getText().toString().trim().isEmpty()) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getActivity().getString(R.string.enter_passenger_name), null);
            return false;

        } else if (currentRideType == null || currentRideType.equals("")) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.new_res), null);
            return false;
        } else if (currentRideType.equals("Shuttle/Share")) {
            if (pickupStop.getLocationType() != 1
                    && dropoffStop.getLocationType() != 1) {
                AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                        getString(R.string.warning_shuttleshare_must_be_airport), null);
                return false;
            }
        }
        // The card checks apply only when the payment type is the credit card type.
        if (selectedPayment.getPaymentTypeId() == PaymentLabels.getCreditCardType(getActivity())) {
            if (selectedPayment.getCardNumber() == null || selectedPayment.getCardNumber().equals("")) {
                AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                        getString(R.string.enter_payment_info), null);
                return false;
            } else if (selectedPayment.getExpiryYear() < Calendar.getInstance().get(Calendar.YEAR)) {
                AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                        getString(R.string.credit_card_expired), null);
                return false;
            } else if (selectedPayment.getExpiryYear() == Calendar.getInstance().get(Calendar.YEAR)) {
                // Calendar.MONTH is 0-based, hence the + 1. In June of the current year, an expiry
                // month of 5 fails and 6 passes.
                if (selectedPayment.getExpiryMonth() < Calendar.getInstance().get(Calendar.MONTH) + 1) {
                    AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                            getString(R.string.credit_card_expired), null);
                    return false;
                }
            }
        }

        if (pickupStop == null
                || pickupStop.getLocationType() == -1) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.enter_pickup_location), null);
            return false;

        } else if (dropoffStop == null || dropoffStop.getLocationType() == -1) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    getString(R.string.enter_dropoff_location), null);
            return false;

        } else {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).getLocationType() == -1) {
                    AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                            getString(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
                    return false;
                }
            }
        }
        // The wait-time text is required even when its field is hidden.
        if (waitTimeInput.getText().toString().equals("")) {
            AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                    "Enter an Authorized Wait time", null);
            return false;
        }
        String errorMessage = "";
        if (extraFields != null) {
            // If no addon values exist at all, the alert's button reopens the other fields popup.
            // Otherwise only an option with a matching id and an empty or null value fails. A
            // required field with no matching option passes.
            for (ExtraCharge field : extraFields) {
                if (field.isRequired()) {
                    if (addonViews.isEmpty()) {
                        errorMessage = "Please fill in the required field: " + field.getLabel();
                        AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                                errorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        otherFieldsLayout.performClick();
                                    }
                                });
                        return false;
                    } else {
                        for (RideOption option : addonViews) {
                            if (field.getId().equals(option.getId())) {
                                try {
                                    if (option.getValue().equals("")) {
                                        errorMessage = "Please fill in the required field: " + field.getLabel();
                                        AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                                                errorMessage, null);
                                        return false;
                                    }
                                } catch (NullPointerException e) {
                                    errorMessage = "Please fill in the required field: " + field.getLabel();
                                    AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                                            errorMessage, null);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Passenger limits apply only to a nonzero service type. Outside Shuttle/Share, when the
        // vehicle has a nonzero limit, a Sedan with a limit of 4 rejects 5 with "must be from 1 to
        // 4". Otherwise the count is checked against minPassengers and maxPassengers.
        if (bookingInfo.getServiceType() != 0) {
            if (!currentRideType.equals("Shuttle/Share") && selectedVehicle.maxPassengers != 0) {
                if (passengerCount == 0 || passengerCount < minPassengers
                        || passengerCount > selectedVehicle.maxPassengers) {
                    AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                            "Number of Passengers for " + selectedVehicle.getName()
                                    + " must be from 1 to " + selectedVehicle.maxPassengers + ".",
                            null);
                    return false;
                }
            } else if (passengerCount == 0 || passengerCount < minPassengers
                    || passengerCount > maxPassengers) {
                AppUtils.showAlert(getActivity(), getString(R.string.new_res),
                        "Number of Passengers for " + selectedVehicle.getName()
                                + " must be from 1 to " + maxPassengers + ".",
                        null);
                return false;
            }
        }
        return true;
    }

    /**
     * Needs both the pickup and the dropoff marker. The stop markers and bookingInfo also go into
     * the URL, and the download result feeds ParseRouteTask.
     */
    private void requestRouteDirections() {
        if (pickupMarker != null && dropoffMarker != null) {
            String url = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(),
                    dropoffMarker.getPosition(), stopMarkers, bookingInfo);
            BookRideFragment.RouteFetchTask fetchTask = new BookRideFragment.RouteFetchTask();
            fetchTask.execute(url);
        }
    }

    /**
     * Sets the flag at once when fine location is already granted. Otherwise it shows the system
     * prompt with this request code and leaves the flag as it was.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Registers this fragment's listeners on the host so that picker and payment results reach
     * them. The casts throw ClassCastException if the host is any other activity type.
     */
    private void bindBookingActivity() {
        ((BookRideActivity) getActivity()).setStopListener(stopListener);
        ((BookRideActivity) getActivity()).setRideTypeListener(rideTypeChangeListener);
        ((BookRideActivity) getActivity()).setPaymentSelectedListener(paymentSelectedListener);
        ((BookRideActivity) getActivity()).setPaymentResultListener(paymentResultListener);
        ((BookRideActivity) getActivity()).setRideFieldsCallback(fieldsCallback);
    }

    private RelativeLayout relativeLayout = null;
    /**
     * Request code for the fine-location prompt.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Reset first, so any other request code, or a denial, leaves the flag false. Once the map
        // exists, enableMyLocation then asks again while the flag is false.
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

    /**
     * Reloads extra fields, addon values, vehicle types, payment methods and rate plans from the
     * session and saved state, then relabels the payment row.
     */
    protected void refreshFares() {
        extraFields.clear();
        addonViews.clear();

        extraFields.addAll(userSession.getExtraFields());

        for (ExtraCharge cp : extraFields) {
            addRequiredFieldValue(cp);
        }

        // AppUtils.saveVehicleSelection receives the session's list with the current ride type.
        vehicleTypes = userSession.getVehicleTypes();
        AppUtils.saveVehicleSelection(vehicleTypes, currentRideType);

        // When present, paymentMethods becomes the same list object as
        // AppUtils.savedPaymentMethods.
        if (AppUtils.savedPaymentMethods != null)
            paymentMethods = AppUtils.savedPaymentMethods;

        // If no entry is marked default, selectedPayment keeps the object it already points at.
        if (!paymentMethods.isEmpty())
            for (PaymentMethod pm : paymentMethods) {
                if (pm.isDefault()) {
                    selectedPayment = pm;
                    break;
                }
            }
        ratePlans.clear();
        ratePlans.addAll(userSession.getRatePlans());

        // Sorted by ascending price, so prices 30, 10 and 20 end up as 10, 20, 30.
        Collections.sort(ratePlans, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                RatePlan x1 = (RatePlan) o1;
                RatePlan x2 = (RatePlan) o2;

                return Float.compare(x1.getPrice(), x2.getPrice());
            }
        });

        // Same labelling rule as in paymentMethodsListener: when several plans match, the last one
        // wins.
        for (RatePlan rp : ratePlans) {

            if (rp.getPaymentTypeId() == selectedPayment.getPaymentTypeId()) {
                if (rp.isCustom()) {
                    if (!rp.getName().equalsIgnoreCase("Credit Card")) {
                        paymentText.setText(rp.getName());
                    } else {
                        paymentText.setText(AppUtils.cardTypeName(selectedPayment.getCardType()) + maskCardNumber(selectedPayment.getCardNumber()));
                    }
                } else {
                    paymentText.setText(PaymentLabels.getLabel(getActivity(), selectedPayment.getPaymentTypeId()));
                }
            }
        }
    }

    // Step 3 only advances to step 4, which shows the booking fields and the reserve button
    private void showStep(int step) {
        if (step == 3) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (4 > currentStep) {
                        currentStep = 4;
                        showStep(4);
                    }
                }
            });
        } else if (step == 4) {

            // Step 4 shows the stop list, the dropoff row and the details, relabels the button,
            // and sends list taps to the full type picker.
            stopsLayout.setVisibility(View.VISIBLE);
            dropoffLayout.setVisibility(View.VISIBLE);

            contentLayout.setVisibility(View.VISIBLE);

            confirmButton.setText(getActivity().getResources().getString(R.string.reserve));

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveRide();
                }
            });
            // From here on, a row tap opens VehicleTypeActivity instead of only changing the
            // selection.
            vehicleTypeList.setOnItemClickListener(vehicleItemListener);
        }
    }

    /**
     * Sets up an hour wheel from 0 to 23 and a four-slot minute wheel whose indexes 0 to 3 display
     * 0, 15, 30 and 45.
     */
    private void initTimePickers(final NumberPicker npHours, final NumberPicker npMins) {
        String[] dispText = new String[]{"0", "15", "30", "45"};

        npHours.setMinValue(0);
        npHours.setMaxValue(23);
        npHours.setWrapSelectorWheel(false);

        npMins.setMinValue(0);
        npMins.setMaxValue(3);

        npMins.setDisplayedValues(dispText);

        npMins.setWrapSelectorWheel(false);

        // hourlyDuration must be "H:MM", with minutes a multiple of 15 and hours 0 to 23. Then
        // "2:45" puts the pickers at 2 and 45 / 15 = 3. Other minute values fall between wheel
        // slots, and a string with no ':' throws here.
        if (!hourlyDuration.isEmpty()) {
            int leftNumberHrs = Integer.parseInt(hourlyDuration.split(":")[0]);
            int leftNumberMins = Integer.parseInt(hourlyDuration.split(":")[1]);

            npHours.setValue(leftNumberHrs);
            npMins.setValue(leftNumberMins / 15);
        }
    }

    /**
     * Opens the trip-type popup just below the hourly row. The two rows inside switch isHourly,
     * the radios and the summary together, and Done saves the chosen duration and refreshes the
     * rates and route.
     */
    public void showHourlyPopup(View hourlyButton) {
        View popupView = getLayoutInflater().inflate(R.layout.hourly_time_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        Button btnClosePopup = popupView.findViewById(R.id.btnPopupDone);
        LinearLayout llPointToPoint = popupView.findViewById(R.id.llPointToPoint);
        LinearLayout llHourly = popupView.findViewById(R.id.llHourly);
        LinearLayout llHourlyPickers = popupView.findViewById(R.id.llHourlyPickers);
        final NumberPicker npHours = popupView.findViewById(R.id.npHours);
        final NumberPicker npMins = popupView.findViewById(R.id.npMins);
        ImageView ivPointToPoint = popupView.findViewById(R.id.ivPointToPoint);
        ImageView ivHourly = popupView.findViewById(R.id.ivHourly);
        TextView pointToPointLabel = popupView.findViewById(R.id.tvPointToPointPopup);

        pointToPointLabel.setText(bookingInfo.pointToPointLabel);

        llPointToPoint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isHourly) {
                    isHourly = false;
                    updateSummaryText();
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
                updateSummaryText();
                pointToPointRadio.setChecked(false);
                hourlyRadio.setChecked(true);

                ivHourly.setImageResource(R.drawable.white_radio_active);
                ivPointToPoint.setImageResource(R.drawable.white_radio_not_active);
                llHourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        initTimePickers(npHours, npMins);

        // Clicking the current choice brings the popup's radio images and picker visibility into
        // line with isHourly.
        if (isHourly)
            llHourly.performClick();
        else
            llPointToPoint.performClick();

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String durationText = "";
                if (isHourly) {
                    // The minute text is read from the displayed values by index. Hours 2 with
                    // index 1 give hourlyDuration 2:15 and the label Hourly (2h 15m); hours 0 with
                    // index 2 give 0:30 and Hourly (30m); 0 and 0 give 0:00 and Hourly (0m).
                    durationText = npMins.getDisplayedValues()[npMins.getValue()];

                    BookRideFragment.this.hourlyDuration = npHours.getValue() + ":" + (durationText.equals("0") ? "00" : durationText);

                    String h = npHours.getValue() > 0 ? "" + npHours.getValue() + "h" : "";
                    String m = durationText.equals("0") ? "" : " " + durationText + "m";
                    if (h.isEmpty())
                        m = m.trim();
                    String hm = h + "" + m;

                    if (!hm.isEmpty())
                        hourlyLabel.setText("Hourly (" + h + "" + m + ")");
                    else hourlyLabel.setText("Hourly (0m)");

                }
                // Done refreshes the rate and vehicle rates whichever trip type is chosen; closing
                // the popup with an outside tap does not.
                overlayView.setVisibility(View.GONE);
                popupWindow.dismiss();
                updateRoute(true, false);
            }

        });
        popupWindow.setFocusable(true);
        int OFFSET_X = 0;
        int OFFSET_Y = 0;
        int[] location = new int[2];
        hourlyButton.getLocationOnScreen(location);
        // y is the button's screen top plus its height, so the popup's top sits just under the
        // button.
        popupWindow.showAtLocation(hourlyButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL, OFFSET_X, OFFSET_Y + location[1] + hourlyButton.getHeight());
        popupWindow.setOnDismissListener(dismissListener);
        // The overlay dims the screen behind the popup until dismissListener hides it.
        overlayView.setVisibility(View.VISIBLE);

    }

    /**
     * Open PopupWindow for other fields(Other fields, Notes fields)
     */
    public void showOtherFieldsPopup(View btnNext) {
        // Opens the popup for extra fields and general notes. Done copies the notes into
        // generalNotes and notes.
        View popupView = getLayoutInflater().inflate(R.layout.other_fields_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        Button btnClosePopup = popupView.findViewById(R.id.btnPopupDone);

        LinearLayout llProviderField = popupView.findViewById(R.id.llProviderField);
        llProviderField.setOnClickListener(preferencesClickListener);
        LinearLayout llGeneralNotesField = popupView.findViewById(R.id.llGeneralNotesField);
        TextView tvProviderFieldTitle = popupView.findViewById(R.id.tvProviderFieldTitle);

        TextView tvTitle = popupView.findViewById(R.id.tvTitle);
        final EditText etGeneralNotes = popupView.findViewById(R.id.etGeneralNotes);
        etGeneralNotes.setText(generalNotes);

        try {
            // General notes are shown only when the profile mode in the session settings is 1. A
            // failed read is logged.
            if (userSession.getSettings().getProfileMode() == 1) {
                llGeneralNotesField.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        if (extraFields != null && !extraFields.isEmpty())
            tvTitle.setText(getActivity().getResources().getString(R.string.other));
        if (bookingInfo.getProviderTitle() != null
                && !bookingInfo.getProviderTitle().isEmpty())
            tvProviderFieldTitle.setText(bookingInfo.getProviderTitle());

        // This also clears addonViews and refills it with the fields' default values each time the
        // popup opens.
        refreshOptionVisibility(llProviderField);

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Assigning both fields keeps the reopened popup and the booking notes the same.
                generalNotes = notes = etGeneralNotes.getText().toString();
                overlayView.setVisibility(View.GONE);
                popupWindow.dismiss();
            }

        });
        popupWindow.setFocusable(true);
        int OFFSET_X = 0;
        int OFFSET_Y = 0;
        int[] location = new int[2];
        btnNext.getLocationOnScreen(location);
        // The window's attribute height divided by 6 is the vertical offset from the centre; a
        // MATCH_PARENT height of -1 gives 0.
        int verticalOffset = getActivity().getWindow().getAttributes().height;
        verticalOffset = verticalOffset / 6;
        popupWindow.showAtLocation(rootView, Gravity.CENTER, OFFSET_X, verticalOffset);
        popupWindow.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the passenger popup below the tapped row. The count hint turns orange while the value
     * is empty, below minPassengers, or above the selected type's maxPassengers, and Done requires
     * both names.
     */
    public void showPassengerPopup(View btnNext) {
        View popupView = getLayoutInflater().inflate(R.layout.passenger_name_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        Button btnClosePopup = popupView.findViewById(R.id.btnPopupDone);
        final EditText etFirstName = popupView.findViewById(R.id.etPassengerFirstName);
        final EditText etLastName = popupView.findViewById(R.id.etPassengerLastName);
        LinearLayout llBookerProfile = popupView.findViewById(R.id.llBookerProfile);
        LinearLayout llNumberOfPassengers = popupView.findViewById(R.id.llNumberOfPassengers);
        TextView tvNumberOfPassengers = popupView.findViewById(R.id.tvNumberOfPassengers);
        final EditText etNumberOfPassengers = popupView.findViewById(R.id.etNumberOfPassengers);
        final TextView tvNumberOfPassengersHint = popupView.findViewById(R.id.tvNOPHint);

        etNumberOfPassengers.setText(String.valueOf(passengerCount));
        etNumberOfPassengers.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.length() > 0) {
                        // A value too large for int throws, which sets the hint back to grey.
                        int nop = Integer.parseInt(s.toString());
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

        MySpinner sBookerProfile = popupView.findViewById(R.id.spinnerBookerProfile);

        // The adapter is set twice, around setSelected. setSelection is called with animate false,
        // and the index comes from profilePosition, so it must fall within the adapter's range.
        sBookerProfile.setAdapter(profileAdapter);
        sBookerProfile.setSelected(false);
        sBookerProfile.setAdapter(profileAdapter);
        sBookerProfile.setSelection(profilePosition, false);
        // The selection listener receives this fragment and both name fields.
        sBookerProfile.setOnItemSelectedListener(new VehicleSelectionListener(this, etFirstName, etLastName));

        // The booker profile row is shown only for customer type 1, the only case in which
        // profileAdapter is built.
        if (AppUtils.customerType == 1) {
            llBookerProfile.setVisibility(View.VISIBLE);
        }

        // passengerName holds the last saved name as "first;last". A value with no ';' (the initial
        // "" or a cleared New Passenger) leaves both fields empty; the split keeps an empty last
        // name.
        if (!passengerName.contains(";")) {
            etFirstName.setText("");
            etLastName.setText("");
        } else {
            etFirstName.setText(passengerName.split(";", -1)[0]);
            etLastName.setText(passengerName.split(";", -1)[1]);
        }

        btnClosePopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each missing name shows its own alert and keeps the popup open.
                if (etFirstName.getText().toString().isEmpty()) {
                    AppUtils.showAlert(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
                } else if (etLastName.getText().toString().isEmpty()) {
                    AppUtils.showAlert(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
                } else {
                    String name = etFirstName.getText().toString() + " "
                            + etLastName.getText().toString();

                    passengerNameView.setText(name);
                    passengerName = etFirstName.getText().toString() + ";"
                            + etLastName.getText().toString();

                    String title = "";

                    // An empty count stores 0, which the label then shows as (0).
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

    private int hourlyMinutes = 0;

    /**
     * Shows the booking confirmation with the reservation number, passenger, time, addresses and
     * vehicle, taken from activeReservation and bookingRef, so both must already be set. Its OK
     * button may send an email and open the calendar, then moves to the next screen as described
     * at calendarEventHandled.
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
        TextView tvVehicleType = popupView.findViewById(R.id.tvConfirmationVehicleType);
        Button btnOk = popupView.findViewById(R.id.btnConfirmationOk);
        final CheckBox cbEmailConfirmation = popupView.findViewById(R.id.cbEmailConfirmation);
        final CheckBox cbAddToCalendar = popupView.findViewById(R.id.cbAddToCalendar);

        // OK button click
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The flag is raised before sending, so the OK handler below does not navigate
                    // while the email is pending.
                    if (cbEmailConfirmation.isChecked()) {
                        calendarEventHandled = true;
                        EmailRequest emailRequest = new EmailRequest();
                        emailRequest.apiKey = "YOUR_API_KEY";
                        emailRequest.token = sessionToken;
                        emailRequest.resNumber = activeReservation.getResNumber();
                        emailRequest.email = userSession.getPassenger().getEmail();
                        apiClient.sendEmailConfirmation(getActivity(), new ResultCallback() {
                            @Override
                            public void onResult(ApiResult emailResult) {
                                if (emailResult != null && (emailResult.getCode() == 999)) {
                                    AppUtils.showToast(getActivity(), "Email confirmation sent");
                                } else {
                                    AppUtils.showToast(getActivity(), "Email confirmation failed");
                                }

                                calendarEventHandled = false;

                                // The email reply navigates only when no calendar editor is
                                // pending; otherwise onActivityResult does it.
                                if (!awaitingCalendar) {
                                    Intent resIntent;
                                    // A reservation with an assigned driver opens the driver map
                                    // with its number; otherwise the active rides list opens. The
                                    // host is then finished.
                                    if (activeReservation.isDriverAssigned()) {
                                        resIntent = new Intent(getActivity(),
                                                LocateMyDriverOnMapActivity.class);
                                        resIntent.putExtra("RES_NO", activeReservation.getResNumber());
                                    } else {
                                        resIntent = new Intent(getActivity(), MyActiveRidesActivity.class);
                                    }
                                    startActivity(resIntent);
                                    getActivity().finish();
                                }

                            }
                        }, emailRequest);

                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                try {
                    if (cbAddToCalendar.isChecked()) {
                        awaitingCalendar = true;
                        // Event length in seconds: hourly rides use their minutes times 60, and
                        // other rides use their estimate but at least 3600. An estimate of 1800
                        // seconds becomes 3600, so the end is the start plus 3,600,000 ms.
                        long duration;
                        if (bookingRef.getBooking().getRideType() == 1) {
                            duration = bookingRef.getBooking().getHourlyMinutes() * 60;
                        } else {
                            duration = Math.max(bookingRef.getBooking().getEstimatedSeconds(), 3600);
                        }
                        Intent calIntent = new Intent(Intent.ACTION_EDIT);
                        calIntent.setType("vnd.android.cursor.item/event");
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                bookingRef.getBooking().getPickupDate().getTime());
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                bookingRef.getBooking().getPickupDate().getTime() + (duration * 1000));
                        calIntent.putExtra(CalendarContract.Events.TITLE,
                                userSession.getCompanyName() + " - Res#" + activeReservation.getResNumber());
                        // Started from the fragment, so the result returns to this fragment's
                        // onActivityResult with code 1111.
                        startActivityForResult(calIntent, 1111);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                popup.dismiss();
                overlayView.setVisibility(View.GONE);

                // Navigates at once only when neither an email nor a calendar result is pending.
                if (!awaitingCalendar && !calendarEventHandled) {
                    Intent resIntent;
                    if (activeReservation.isDriverAssigned()) {
                        resIntent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                        resIntent.putExtra("RES_NO", activeReservation.getResNumber());
                    } else {
                        resIntent = new Intent(getActivity(), MyActiveRidesActivity.class);
                    }
                    startActivity(resIntent);
                    getActivity().finish();
                }
            }
        });

        // Set data on views
        tvResNumber.setText(activeReservation.getResNumber());

        tvPassengerName.setText(bookingRef.getBooking().getFirstName() + " " + bookingRef.getBooking().getLastName());

        // Format time as month, day, year and 12-hour time
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

        // The pickup time comes from the booked details, not from pickupTime.
        tvPickupTime.setText(sdf.format(bookingRef.getBooking().getPickupDate()));

        // Combine addresses into one string for pickup and dropoff
        Address2 address = bookingRef.getBooking().getPickupAddress();
        String pickupStr = Address2.formatAddress(address.getLandmarkName(), address.getBuildingNumber(), address.getStreet(), address.getCity(), address.getState(),
                address.getPostalCode(), address.getAddress());
        tvPickupLocation.setText(pickupStr);

        address = bookingRef.getBooking().getDropoffAddress();
        String dropoffStr = Address2.formatAddress(address.getLandmarkName(), address.getBuildingNumber(), address.getStreet(),
                address.getCity(), address.getState(), address.getPostalCode(), address.getAddress());
        tvDropoffLocation.setText(dropoffStr);

        // The vehicle name is looked up in vehicleTypes by the booked type id.
        tvVehicleType.setText(AppUtils.getVehicleTypeName(vehicleTypes, bookingRef.getBooking().getVehicleTypeId()));

        popup.setFocusable(true);
        // Show popup near the parent view (anchor)
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Show popup centered on the parent view
        popup.showAtLocation(parent, Gravity.CENTER, 0,
                getActivity().getWindow().getAttributes().height / 2);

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

        // Fills the vehicle details popup for one type; onActivityCreated passes this method to
        // the vehicle adapter as a method reference. Counts of 0 or less hide their icon and text.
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
        // The image bytes are decoded. Bytes that cannot be decoded leave the image view as it
        // was, and no bytes hide it.
        if (type.image != null && type.image.length != 0) {
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(type.image, 0, type.image.length);
            if (imageBitmap != null) {
                ivVehicle.setVisibility(View.VISIBLE);
                int imageHeight = imageBitmap.getHeight();
                int imageWidth = imageBitmap.getWidth();
                // Scaling to the bitmap's own width and height gives a bitmap of the same size.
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
                getActivity().getWindow().getAttributes().height / 6);
        popup.setOnDismissListener(dismissListener);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the visible pickup time. validateBooking checks this text, not pickupTime.
     */
    protected void setStatusText(String text) {
        bookRideTimeText.setText(text);
    }

    /**
     * Shows the dropoff text, then refreshes the rate and vehicle rates unless the pickup text is
     * blank or this text is the default stop text.
     */
    protected void setDropoffText(String text) {
        dropoffText.setText(text);
        if (!pickupText.getText().toString().trim().isEmpty() && !text.equals(userSession.getConfig().getDefaultStopText())) {
            updateRoute(true, true);
        }
    }

    /**
     * Labels the payment row with the card type name and the masked number of selectedPayment, so
     * cardType should describe that card.
     */
    protected void setPriceText(int cardType) {
        paymentText.setText(AppUtils.cardTypeName(cardType) + maskCardNumber(selectedPayment.getCardNumber()));
    }

    /**
     * Shows the pickup text, asks for nearby vehicles in on-demand mode, and refreshes the rates
     * when the dropoff text holds more than the blank placeholder.
     */
    protected void setPickupText(String text) {
        pickupText.setText(text);
        try {
            if (loadingRides) {
                requestNearbyVehicles(pickupStop.getCoordinate());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        if (!dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
            updateRoute(true, false);
        }
    }

    /**
     * index is the 0-based stop index and must be below stopViews.size(). The rates refresh when
     * both the pickup and dropoff texts hold more than the blank placeholder.
     */
    protected void setStopText(String text, final int index) {
        stopViews.get(index).setText(text);
        if (!pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty()
                && !dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
            updateRoute(true, false);
        }
    }

    /**
     * Requests the rate for the current type when both ends are chosen, and with updateVehicles
     * also the rates for all types. Each buildRequest call also rewrites the summary text.
     */
    protected void updateRoute(boolean updateVehicles, boolean preFill) {

        AppSettings request = buildRequest();
        if ((pickupStop.getLocationType() != -1) && (dropoffStop.getLocationType() != -1)) {
            apiClient.getRate(getActivity(), rateCallback, request);
        }
        if (updateVehicles) {
            // getRates writes each type's id into its request, so it gets one of its own.
            request = buildRequest();
            apiClient.getRates(getActivity(), request, new ResultCallback() {
                @Override
                public void onResult(ApiResult r) {
                    // The reply only highlights the selected type again, by name.
                    AppUtils.typeAdapter.selectedId = selectedVehicle.getName();
                    AppUtils.typeAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Converts H:MM to minutes, capped at one day: 2:30 gives 150 and 25:00 would give 1440. An
     * empty duration gives 0.
     */
    protected void parseTimeInput() {
        int hr = 0, min = 0;
        if (!hourlyDuration.isEmpty()) {
            hr = Integer.parseInt(hourlyDuration.split(":")[0]);
            min = Integer.parseInt(hourlyDuration.split(":")[1]);
        }
        int hmInt = hr * 60 + min;
        if (hourlyMinutes != hmInt) {
            hourlyMinutes = hmInt > 24 * 60 ? 24 * 60 : hmInt;
        }
    }

    /**
     * Opens the location picker for the row id. Pickup uses map type 1100 and request 1001,
     * dropoff uses 1101 and 1002, the add-stop icon uses 1003 with blank fields, and any other id
     * means an existing stop whose 1-based number is viewId. The host activity receives the
     * results.
     */
    public void openLocationPicker(int layoutId, int viewId, TextView stopView) {
        Intent intent = new Intent();
        if (layoutId == R.id.llPickupLocation) {
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1100);
            intent.putExtra("LANDMARK_NAME_ON_MAP", pickupStop.getLandmarkName());
            intent.putExtra("TYPE_ADDRESS_ON_MAP", pickupStop.getLocationType());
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
            // Only the pickup and dropoff pickers receive the Shuttle/Share flag.
            intent.putExtra("Shuttle/Share", cashPayment);
            intent.putExtra("COUNTRY_CODE", pickupStop.getCountryCode());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(intent, 1001);
        } else if (layoutId == R.id.llDropoffLocation) {
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1101);
            intent.putExtra("LANDMARK_NAME_ON_MAP", dropoffStop.getLandmarkName());
            intent.putExtra("TYPE_ADDRESS_ON_MAP", dropoffStop.getLocationType());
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
            getActivity().startActivityForResult(intent, 1002);
        } else if (layoutId == R.id.ivAddStop) {
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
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
            getActivity().startActivityForResult(intent, 1003);
        } else {
            // Existing stop rows are numbered from 1
            viewId = viewId - 1;
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(viewId).getLocationType());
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
            // STOP_ID is the 1-based stop number that stopClickListener set.
            intent.putExtra("STOP_ID", BookingState.locationIndex);
            intent.putExtra("NOTES", stops.get(viewId).getNotes());
            intent.putExtra("MEET_POINT", stops.get(viewId).getMeetPoint());
            intent.putExtra("COORDINATE", stops.get(viewId).getCoordinate());
            intent.putExtra("COUNTRY_CODE", stops.get(viewId).getCountryCode());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(intent, 1003);
        }
    }

    boolean bookingConfirmed = false;
    private String statusMessage = "";

    /**
     * Finishes setup after onCreateView. It binds listeners on the host, reads the token, starts
     * requests, sets defaults for time, passenger, payment and vehicle, reads the intent extras,
     * builds the vehicle list and rate plans, and builds the booker profile list.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onActivityCreated( Bundle
            savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);
        getActivity()
                .setTitle(R.string.book_ride);

        // Binding comes first, so location and payment results that arrive later reach this
        // fragment's listeners.
        bindBookingActivity();
        // The preferences file name is PREFS_FILE followed by the app name string.
        String SP_FILE = "PREFS_FILE" + getString(R.string.app_name);
        sessionToken = getActivity().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
                        .getString("SESSION_TOKEN", "");
        paymentMethods = new ArrayList<>();

        // The password screen opens on top, and setup continues underneath it.
        if ( AppUtils.mustChangePassword )
        {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
        }
        // The payment reply goes to paymentMethodsListener, which needs selectedPayment and
        // ratePlans to label the row.
        apiClient.getUserPaymentMethods(getActivity(), paymentMethodsListener, "YOUR_API_KEY", sessionToken, true);
        // The upcoming-ride request carries the customer type and token; its reply goes to
        // upcomingRideListener.
        RideRequest paymentRequest = new RideRequest();
        paymentRequest.setApiKey("YOUR_API_KEY");
        paymentRequest.setCustomerType(AppUtils.customerType);
        paymentRequest.setSessionToken(sessionToken);

        apiClient.getUpcomingRideDetail(getActivity(), upcomingRideListener, paymentRequest, "YOUR_API_KEY", sessionToken);

        Calendar defaultDate = Calendar.getInstance();
        // The default pickup is now plus the session lead minutes, with seconds dropped.
        pickupTime = getEarliestPickupTime(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH), defaultDate.get(Calendar.HOUR_OF_DAY), defaultDate.get(Calendar.MINUTE));

        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        String timestamp = dateFormat.format(pickupTime.getTime());

        setStatusText(timestamp);

        // The name view and the stored first;last name both come from the signed-in passenger.
        passengerProfile = userSession.getPassenger();
        passengerNameView.setText(passengerProfile.getFirstName() + " " + passengerProfile.getLastName());


        passengerName = passengerProfile.getFirstName() + ";" + passengerProfile.getLastName();

        selectedPayment = new PaymentMethod();
        // Defaults that stay until the payment reply or the rate plans set real values.
        selectedPayment.setPaymentTypeId(PaymentLabels.defaultPaymentTypeId(getActivity()));
        selectedPayment.setAccountId( 0 );
        selectedPayment.setDefault(false);
        selectedPayment.setCardType(
                AppUtils
                        .cardTypeFromName("AmericanExpress") );
        selectedPayment.setCardNumber("");
        selectedPayment.setHolderName("");
        selectedPayment.setTokenId( 0 );
        selectedPayment.setTokenKey( 0 );
        selectedPayment.setNickname("");

        String defaultVehicleType = userSession.getDefaultVehicleType();

        vehicleTypes = userSession.getVehicleTypes();

        try
        {
            // If the sort fails, the order stays as loaded.
            AppUtils.sortVehicleTypes(vehicleTypes);
        } catch ( Exception ignored )
        {
        }
        this.currentRideType = defaultVehicleType;

        try
        {
            // With no session default, the first type's id is used. An empty list is caught and
            // leaves the type unset.
            if ( defaultVehicleType == null || defaultVehicleType.isEmpty() )
            {
                currentRideType = vehicleTypes.get(0)
                        .getId();
            }
        } catch ( Exception ignored )
        {
        }

        // A failed lookup is replaced by an empty type, so the later name and maxPassengers reads
        // have an object.
        selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
        // An empty VehicleType stands in so the maxPassengers check and the later getId and getName
        // calls still have an object to work on.
        if ( selectedVehicle == null )
        {
            selectedVehicle = new VehicleType();
        }
        if ( selectedVehicle.maxPassengers != 0 )
        {
            maxPassengers = selectedVehicle.maxPassengers;
        }


        String selectedId = "";
        selectedId = AppUtils.findVehicleTypeId(vehicleTypes, currentRideType);

        // Blank addresses, so later code can read location types; the extras may replace them.
        pickupStop = AppUtils.newAddress();

        dropoffStop = AppUtils.newAddress();


        try
        {
            asapMode = userSession.getAsapMode();
        } catch ( Exception exx )
        {
            asapMode = 0;
        }
        // ASAP mode removes the date tap and marks the time text.
        if ( asapMode == 1 )
        {
            bookRideTimeLayout.setOnClickListener(null);
            infoIcon.setVisibility(View.GONE);
            bookRideTimeText.setText(dateFormat.format(
                    pickupTime.getTime()) + " (ASAP)");

        }

        try
        {
            // Rate display modes: 0 shows the estimated rate, 1 the estimated total, 3 the
            // estimated total plus tripTypeLayout, and 2 hides the estimate rows (see below).
            switch ( userSession.getRateDisplayMode() )
            {
                case 0:
                {
                    rateTitleText.setText(getResources().getString(R.string.estimated_rate));
                    updateSummaryText();
                    break;
                }
                case 1:
                {
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    updateSummaryText();

                    break;
                }
                case 2:
                {
                    break;
                }
                case 3:
                {
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    tripTypeLayout.setVisibility(View.VISIBLE);
                    updateSummaryText();
                    break;
                }
            }
        } catch ( Exception e )
        {
            AppUtils.logException(e);
        }
        if ( userSession.getRateDisplayMode() == 2 )
        {
            estimateRow.setVisibility(View.GONE);
            fareLayout.setVisibility(View.GONE);
        }

        try
        {
            final Intent thisIntent = getActivity().getIntent();
            Bundle incomingExtras = thisIntent.getExtras();
            try
            {
                // Missing extras make incomingExtras null. Each guarded access then logs and moves
                // on, and an unguarded one ends the whole block through the outer catch.
                if ( incomingExtras.containsKey("isRideOnDemand") )
                {
                    loadingRides = true;
                }
            } catch ( Exception eee2 )
            {
                AppUtils.logException(eee2);
            }

            String pickupAddressText = "";

            // 1. pickup parsing
            try
            {
                pickupAddressText = incomingExtras.getString("addressString");
            } catch ( Exception exx )
            {
                AppUtils.logException(exx);

            }

            // 1.1 pickup
            try
            {
                // Both lookups read the same extra. The second one overwrites the result of the
                // first, and if either cast fails, or the extra is missing, the pickup is parsed
                // from the address string instead.
                pickupStop = (Address2) incomingExtras.get("pickupLocation");
            } catch ( Exception e )
            {
                pickupStop = parseAddress(pickupAddressText);
            }
            try
            {
                pickupStop = (Address2) incomingExtras.getSerializable("pickupLocation");
                if ( pickupStop == null && pickupAddressText != null )
                {
                    pickupStop = parseAddress(pickupAddressText);
                }
            } catch ( Exception exxxx )
            {
                pickupStop = parseAddress(pickupAddressText);
            }

            // The raw address string is shown even when pickupStop came from the extras.
            if ( pickupAddressText != null )
            {
                pickupText.setText(pickupAddressText);
            }

            // 3. dropoff parsing
            String dropoffAddress = incomingExtras.getString("addressDropoffString");


            // 3.1 dropoff
            try
            {

                // A dropoff Address2 in the extras replaces the blank dropoff. A failed cast falls
                // back to parsing dropoffAddress.
                if ( incomingExtras.get("dropoffLocation") != null )
                {
                    dropoffStop = (Address2) incomingExtras.get("dropoffLocation");
                }
            } catch ( Exception ignored )
            {
                if ( dropoffStop != null )
                {
                    dropoffStop = parseAddress(dropoffAddress);
                }

            }

            // share trip
            boolean shareTrip = incomingExtras.getBoolean("Shuttle/Share");
            // A shared trip turns on cash payment and takes the counts from the extras.
            if ( shareTrip )
            {
                cashPayment = true;
                // we have adult and children
                adultCount = incomingExtras.getInt("ADULTS");
                childCount = incomingExtras.getInt("CHILDREN");
                bagCount = incomingExtras.getInt("BAGS");

            }

            // As with the pickup, the raw dropoff string is shown whether or not an Address2 came
            // with it.
            if ( dropoffAddress != null )
            {
                dropoffText.setText(dropoffAddress);
            }

            try
            {
                // The code from the extras is resolved against the known types, and
                // selectedVehicle, maxPassengers and selectedId follow from it.
                String vehicleCode = incomingExtras.getString("vehicleType");
                currentRideType =
                        AppUtils.resolveVehicleType(vehicleTypes,
                                vehicleCode);
                if ( currentRideType == "" )
                {
                    currentRideType = vehicleCode;
                }

                selectedVehicle =
                        AppUtils.findVehicleType(vehicleTypes,
                                currentRideType);
                // An unknown code still yields an empty type, so the later name reads do not see
                // null.
                if ( selectedVehicle == null )
                {
                    selectedVehicle = new VehicleType();
                }
                if ( selectedVehicle.maxPassengers != 0 )
                {
                    maxPassengers = selectedVehicle.maxPassengers;
                }


                selectedId = AppUtils.findVehicleTypeId(vehicleTypes, currentRideType);
            } catch ( Exception e )
            {
                AppUtils.logException(e);
            }

            // Bundle.getString returns null when the key is absent, so notes can become null here.
            notes = incomingExtras.getString("vehicleNum");

            // update the pickup time from the ETA of the selected vehicle type
            try
            {
                if ( incomingExtras.containsKey("listVehicleEtaItems") )
                {
                    etaItems =
                            (ArrayList<VehicleEta>) incomingExtras.
                                    getSerializable("listVehicleEtaItems");

                    if ( etaItems != null && !etaItems.isEmpty() )
                    {
                        for ( VehicleEta eta : etaItems )
                        {
                            if ( selectedVehicle.getName().equals(
                                    eta.getId()) )
                            {
                                updatePickupTime(eta);
                                break;
                            }
                        }
                    }
                }

            } catch ( Exception aa )
            {
                AppUtils.logException(aa);
            }



        } catch ( Exception ee )
        {
            AppUtils.logException(ee);
        }


        // The adapter is kept in a static field, so it outlives this fragment and is shared with
        // any other code that reads AppUtils.typeAdapter.
        AppUtils.typeAdapter =
                new WorkflowVehicleTypeAdapter(
                        getActivity(),
                        this::showVehicleInfoPopup,
                        selectedId,
                        buildRequest(),
                        etaItems);


        // Adds every type to the new adapter and finds the index to scroll to.
        addVehicleTypesToList();

        vehicleTypeList.setAdapter(AppUtils.typeAdapter);
        vehicleTypeList.setOnItemClickListener(onVehicleSelected);
        vehicleTypeList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
        vehicleTypeList.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        vehicleTypeList.setDividerHeight(1);
        vehicleTypeList.setSelection(
                selectedTypeIndex);

        AppUtils.typeAdapter.selectedId = selectedId;

        AppUtils.typeAdapter.notifyDataSetChanged();

        // The session booking settings replace the placeholder from onCreateView, and most of the
        // later steps read them.
        bookingInfo = userSession.getBookingSettings();

        try
        {
            pointToPointText.setText(
                    bookingInfo.pointToPointLabel);

        } catch ( Exception ee )
        {
            AppUtils.logException(ee);
        }


        // Passenger mode 0 hides the passenger hint.
        if ( bookingInfo.getPassengerMode() != 0 )
        {
            passengersText.setVisibility(View.VISIBLE);
            String passengerText = getString(R.string.number_of_passengers);
            passengersText.setText(
                    passengerText + " (" + passengerCount + ")");
        }
        else
        {
            passengersText.setVisibility(View.GONE);
        }


        // saved extra fields
        extraFields.addAll(userSession.getExtraFields());

        // The hint becomes the provider title or the default label, then the field labels, then
        // Notes when the notes mode is 1. Fields A and B give "Title (A, B, ), Notes"; no fields
        // with notes mode 1 give just "Notes".
        if ( extraFields != null && !extraFields.isEmpty() )
        {
            otherLabelText.setText(getActivity().getResources()
                                    .getString(R.string.other));
            // A null or empty title falls back to the default label.
            if ( bookingInfo.getProviderTitle() != null && !bookingInfo.getProviderTitle().isEmpty() )
            {
                detailsSummary = bookingInfo.getProviderTitle();
            }
            else
            {
                detailsSummary = getString(R.string.provider_field);
            }


            detailsSummary += " (";
        }

        // addonViews is reset and filled with one value per field.
        addonViews.clear();
        for ( ExtraCharge field : extraFields )
        {
            detailsSummary += field.getLabel() + ", ";
            addRequiredFieldValue(field);
        }
        if ( !detailsSummary.isEmpty() )
        {
            detailsSummary +=
                    "), ";
        }

        if ( userSession.getBookingSettings().getNotesMode() == 1 )
        {
            detailsSummary += "Notes";
        }

        otherHintText.setText(detailsSummary);

        // list of ratePlans
        ratePlans.addAll(userSession.getRatePlans());
        showExtraFields();


        Collections.sort(ratePlans, new Comparator()
        {
            @Override
            public int compare(
                    Object o1,
                    Object o2)
            {

                final RatePlan x = (RatePlan) o1;
                final RatePlan y = (RatePlan) o2;

                // The sort orders are unboxed and compared as floats.
                return Float
                        .compare(Integer.valueOf(x.getSortOrder()), Integer.valueOf(y.getSortOrder()));
            }
        });


        try
        {
            // The first plan in sort order sets the initial payment type. An empty list is logged,
            // and the default type stays.
            selectedPayment.setPaymentTypeId(ratePlans.get(0).getPaymentTypeId());
        } catch ( IndexOutOfBoundsException ex )
        {
            AppUtils.logException(ex);

        }


        // Customer type 1 gets a booker profile list: self in blue, then New Passenger in red,
        // then the saved companions in black.
        if ( AppUtils.customerType == 1 )
        {
            minuteOffset = 2;
            profileLines = new ArrayList<>();

            int selfColor = Color.parseColor("#236B8E");
            int newPassengerColor = Color.parseColor("#8B3A3A");

            // the signed-in passenger first, then an entry for a new passenger, then saved companions
            String selfName =
                    userSession.getPassenger().getFirstName() +
                            " " + userSession.getPassenger()
                                     .getLastName() + " (Self)";
            SpannableString selfLine =
                    new SpannableString(
                            selfName);
            selfLine
                    .setSpan(new ForegroundColorSpan(selfColor), 0, selfName.length(),
                            0);
            SpannableString newPassengerLine = new SpannableString("New Passenger");
            newPassengerLine.setSpan(new ForegroundColorSpan(newPassengerColor), 0, "New Passenger".length(),
                    0);

            profileLines.add(selfLine);
            profileLines.add(newPassengerLine);

            // lastCompanionIndex ends up as the index of the last companion, or 0 when there are
            // none. getView uses it to choose which rows to recolour.
            int lastCompanionIndex = 0;

            if ( AppUtils.companions != null &&
                    AppUtils.companions
                            .size() > 0 )
            {
                int companionColor = getResources().getColor(R.color.black);
                for ( int i = 0; i < AppUtils.companions
                        .size(); i++ )
                {
                    Companion companion =
                            AppUtils.companions.get(i);
                    String companionName = companion.getFirstName() + " " + companion.getLastName();
                    SpannableString companionLine = new SpannableString(
                            companionName);
                    companionLine.setSpan(
                            new ForegroundColorSpan(companionColor), 0,
                            companionName.length(), 0);

                    profileLines.add(companionLine);
                    lastCompanionIndex = i;
                }

            }


            // Copied into a final local so the getView override can use it.
            final int lastCompanion = lastCompanionIndex;
            profileAdapter =
                    new ArrayAdapter<SpannableString>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            profileLines)
                    {
                        @NonNull
                        @Override
                        public View getView(
                                int position,
                                View convertView,
                                @NonNull
                                ViewGroup parent)
                        {
                            View view =
                                    super.getView(position, convertView,
                                            parent);

                            // set the individual text color
                            TextView text =
                                    view
                                            .findViewById(android.R.id.text1);
                            // Example: with three companions, lastCompanionIndex is 2, so row 3 is
                            // drawn blue and row 4 red. With no companions, rows 1 and 2 are
                            // recoloured instead. Row 0 is always drawn black.
                            if ( position == lastCompanion + 1 )
                            {
                                text.setTextColor(Color.parseColor("#236B8E"));
                            }

                            if ( position == lastCompanion + 2 )
                            {
                                text.setTextColor(Color.parseColor("#8B3A3A"));
                            }

                            // change color for 0 index
                            if ( position == 0 )
                            {
                                text.setTextColor(Color.BLACK);
                            }

                            return view;
                        }
                    };

        }


        try
        {
            if ( bookingInfo.getRideTimeSettings().getMode() == 1 && bookingInfo.getRideTimeSettings().getStartTime() != null &&
                    !bookingInfo.getRideTimeSettings().getStartTime()
                            .isEmpty() )
            {
                if ( bookingInfo.getRideTimeSettings().getEndTime() != null &&
                        !bookingInfo.getRideTimeSettings().getEndTime()
                                .isEmpty() )
                {
                }
            }
        } catch ( Exception ee )
        {
            AppUtils.logException(ee);
        }


    }

    /**
     * Handles only the calendar result, code 1111, which showConfirmationPopup started from this
     * fragment; other results only reach the superclass.
     */
    @Override
    public void onActivityResult( int requestCode,
                                  int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == 1111 )
        {
            awaitingCalendar = false;
            Log.e("Calendar Event",
                    "Calendar Event return");
            // If the email reply is still pending, that reply navigates instead when it arrives.
            if ( !calendarEventHandled )
            {
                Intent intent = null;
                if ( activeReservation.isDriverAssigned() )
                {
                    intent =
                            new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                    intent.putExtra("RES_NO", activeReservation.getResNumber());
                }
                else
                {
                    intent = new Intent(getActivity(), MyActiveRidesActivity.class);
                }

                startActivity(intent);
                getActivity().finish();

            }

        }
    }

    /**
     * Adds one clickable row per stop. Each row is inserted just after pickupRowIndex, in order, so
     * pickupRowIndex must be the position in stopsLayout after which the stops belong.
     */
    public void addStopViews()
    {
        // add stops, if available
        if ( stops.size() > 0 )
        {
            for ( int i = 0; i < stops.size(); i++ )
            {
                // Each stop row gets an id equal to its stop index, which stopClickListener reads
                // back.
                LinearLayout.LayoutParams marginRowParameters =
                        new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                marginRowParameters.setMargins(0, 1, 0, 0);

                LinearLayout stopLayout =
                        new LinearLayout(getActivity());
                stopLayout.setLayoutParams(marginRowParameters);
                // These rows use a minimum height of 40 px, where addStopListener uses 48.
                stopLayout.setMinimumHeight(40);
                stopLayout.setBackgroundResource(
                        R.drawable.white_button_press);
                stopLayout.setOrientation(LinearLayout.HORIZONTAL);
                stopLayout.setId(i);
                stopLayout.setPadding(
                        5, 6,
                        0, 6);
                stopLayout.setBaselineAligned(true);
                stopLayout.setOnClickListener(stopClickListener);

                LinearLayout.LayoutParams textParameters =
                        new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                textParameters.weight = 1;

                LinearLayout textLayout =
                        new LinearLayout(getActivity());
                textLayout.setLayoutParams(textParameters);
                textLayout.setOrientation(LinearLayout.VERTICAL);
                textLayout.setId(i);

                LinearLayout.LayoutParams labelParameters =
                        new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                labelParameters.setMargins(
                        5, 4,
                        16, 0);

                TextView stopNumber = new TextView(getActivity());
                stopNumber.setLayoutParams(labelParameters);
                stopNumber.setGravity(Gravity.CENTER_VERTICAL);
                stopNumber.setText("Stop #" + (i + 1));
                stopNumber.setTextAppearance(getActivity(), R.style.StopStyle);
                stopNumber.setTextColor(Color.parseColor("#333333"));
                stopNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(
                                R.dimen.default_text_size));
                stopNumber.setId(i);

                // location text
                TextView textLocation =
                        new TextView(getActivity());
                textLocation.setLayoutParams(labelParameters);
                textLocation.setGravity(Gravity.CENTER_VERTICAL);

                textLocation.setTextColor(
                        getResources().getColor(
                                R.color.purple));
                textLocation.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources()
                                .getDimension(
                                        R.dimen.text_size_location_data));
                textLocation.setId(i);

                textLayout.addView(stopNumber);
                textLayout.addView(textLocation);

                LinearLayout.LayoutParams arrowParameters =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                arrowParameters.gravity = Gravity.CENTER_VERTICAL;
                arrowParameters.weight = 0;

                ImageView rightArrow =
                        new ImageView(getActivity());
                rightArrow.setLayoutParams(arrowParameters);


                int layoutSize = getResources()
                                    .getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;

                int padding = 7;
                // right padding of the arrow depends on the screen size
                int rightPadding = 0;

                if ( layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE )
                {
                    rightPadding = 45;
                }
                else if ( layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE )
                {
                    rightPadding = 23;
                }
                else
                {
                    rightPadding = 68;
                }

                rightArrow.setPadding(0, padding, rightPadding, padding);
                rightArrow.setImageResource(R.drawable.arrow);
                rightArrow.setBaselineAlignBottom(true);


                stopLayout.addView(textLayout);
                stopLayout.addView(rightArrow);

                // set the stop
                BookingState.locationIndex = i;

                stopViews.add(
                        textLocation);

                // add to UI
                stopsLayout.addView(stopLayout, pickupRowIndex + 1 + i);

            }
        }
    }

    /**
     * Hides the container unless some extra field applies to the selected payment type; payment
     * type 0 always keeps it hidden. It also rebuilds addonViews from the fields' default values.
     */
    public void refreshOptionVisibility( LinearLayout container )
    {
        container.setVisibility(View.GONE);
        if ( extraFields.size() > 0 )
        {
            addonViews.clear();
            for ( ExtraCharge field : extraFields )
            {
                addRequiredFieldValue(field);
                String paymentIds = field.getPaymentTypeIds();
                if ( selectedPayment.getPaymentTypeId() != 0 )
                {
                    // A null id list applies to every type. Otherwise the type id must appear as
                    // text in the list, so ids 3,5 with type 5 show the row.
                    if ( paymentIds == null ||
                            paymentIds.contains(selectedPayment.getPaymentTypeId() + "") )
                    {

                        container.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
        else
        {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a booking-state reply: passenger name, payment methods, extra fields, default
     * payment, rate plans and the payment label. It writes the sorted plans into
     * AppUtils.currentBookingResult, which must already be set.
     */
    protected void onRideStateUpdated( BookingResult response )
    {
        // 1. change passenger info
        passengerNameView.setText(response.getPassenger()
                                          .getFirstName() +
                " " + response.getPassenger().getLastName());
        passengerName =
                response.getPassenger().getFirstName() + ";" + response
                        .getPassenger().getLastName();
        // The reply's list object replaces paymentMethods.
        paymentMethods = response.getPaymentMethods();

        // 2. extra fields
        extraFields.clear();
        extraFields.addAll(response.getExtraFields());


        // update required fields
        for ( ExtraCharge field : extraFields )
        {
            // Values are appended to addonViews without clearing it first.
            addRequiredFieldValue(field);
        }

        // pick the default payment method
        if ( !paymentMethods.isEmpty() )
        {
            for ( PaymentMethod paymentMethod : paymentMethods )
            {
                if ( paymentMethod.isDefault() )
                {
                    selectedPayment = paymentMethod;
                    break;
                }

            }
        }

        ratePlans.clear();
        ratePlans.addAll(response.getRatePlans());
        Collections.sort(ratePlans, new Comparator()
        {
            @Override
            public int compare(
                    Object o1,
                    Object o2)
            {

                final RatePlan x = (RatePlan) o1;
                final RatePlan y = (RatePlan) o2;

                return Float
                        .compare(x.getSortOrder(), y.getSortOrder());
            }
        });

        // The sorted plans are written back to the shared result that rideRatesResultListener
        // stored.
        AppUtils.currentBookingResult.setRatePlans(ratePlans);

        // show the label of the selected payment method
        for ( RatePlan ratePlan : ratePlans )
        {
            if ( ratePlan.getPaymentTypeId() == selectedPayment.getPaymentTypeId() )
            {
                if ( ratePlan.isCustom() )
                {
                    if ( !ratePlan.getName()
                            .equalsIgnoreCase(
                                    "Credit Card") )
                    {
                        paymentText.setText(ratePlan.getName());
                    }
                    else
                    {
                        String paymentText =
                                AppUtils.cardTypeName(selectedPayment.getCardType()) +
                                        maskCardNumber(
                                                selectedPayment.getCardNumber());
                        this.paymentText.setText(paymentText);
                    }
                }
                else
                {
                    String methodName = PaymentLabels.getLabel(getActivity(), selectedPayment.getPaymentTypeId());
                    paymentText.setText(methodName);
                }
            }
        }
    }

    LinearLayout summaryLayout;
    AppSettings appSettings = null;
    private String customerId = null;
    public String promoCode = "";
    public int paymentType = 0;
    LinearLayout optionsLayout = null;
    int luggageCount = 1;
    int childSeatCount = 0;
    int infantSeatCount = 0;
    /**
     * A guest booking sends customer id 1 instead of customerId.
     */
    boolean guestBooking = false;
    String rangeText = "";

    /**
     * Builds the booking that bookRide sends, from the fields and views. The name comes from
     * passengerNameView split on spaces: "A B" gives both names, "A B C" gives A and B, and a
     * single word leaves the last name unset after logging.
     */
    public BookingHolder buildBookingRequest() {
        BookingHolder bookingHolder = new BookingHolder();
        bookingHolder.setApiKey("YOUR_API_KEY");
        bookingHolder.setUserToken(this.sessionToken);
        BookingDetails bookingDetails = new BookingDetails();
        bookingDetails.setFirstName(this.passengerNameView.getText().toString().trim().split(" ")[0]);
        try {
            bookingDetails.setLastName(this.passengerNameView.getText().toString().trim().split(" ")[1]);
        } catch (Exception e2) {
            AppUtils.logException(e2);
        }
        if (this.guestBooking) {
            bookingDetails.setCustomerId("1");
        } else {
            bookingDetails.setCustomerId(this.customerId);
        }
        // pickupTime, passengerNameView, selectedVehicle, waitTimeInput and scheduleSwitch must be
        // non-null before this call. A null in any of them throws out of the method.
        bookingDetails.setPickupDate(this.pickupTime.getTime());
        bookingDetails.setPickup(this.pickupStop);
        bookingDetails.setDropoff(this.dropoffStop);
        bookingDetails.setStops(this.stops);
        bookingDetails.setVehicleId(this.selectedVehicle.getId());
        bookingDetails.setVehicleName(this.selectedVehicle.getName());
        bookingDetails.setVehicleDescription(this.selectedVehicle.getDescription());
        bookingDetails.setVehicleImage(this.selectedVehicle.getImageUrl());
        bookingDetails.setVehicleCapacity(this.selectedVehicle.maxPassengers);
        bookingDetails.setExtraAmount("0");
        bookingDetails.setVehicleLuggageCapacity(this.selectedVehicle.maxBags);
        bookingDetails.setRideOptions(this.addonViews);
        bookingDetails.setPassengerCount(this.passengerCount);
        bookingDetails.setVehicleRate(this.selectedVehicle.getRate());
        bookingDetails.setLuggageCount(this.luggageCount);
        bookingDetails.setChildSeatCount(this.childSeatCount);
        bookingDetails.setInfantSeatCount(this.infantSeatCount);
        bookingDetails.setGuestBooking(this.guestBooking);
        // A non-empty rangeText needs at least two comma-separated parts containing digits;
        // otherwise parseInt or the index throws out of this method.
        if (!this.rangeText.isEmpty()) {
            // Both parts are parsed as numbers, the values are not used further
            String[] split = this.rangeText.split(",");
            String replaceAll = split[0].replaceAll("\\D", "");
            String replaceAll2 = split[1].replaceAll("\\D", "");
            Integer.parseInt(replaceAll);
            Integer.parseInt(replaceAll2);
        }
        if (this.routeEstimates != null && this.routeEstimates.size() == 3) {
            bookingDetails.setDurationHours((Integer) this.routeEstimates.get(1));
            bookingDetails.setDurationMinutes((Integer) this.routeEstimates.get(2));
        }
        try {
            // The promo code is sent only when appSettings exists and has promos enabled. A null
            // appSettings is logged.
            if (this.appSettings.isPromoEnabled()) {
                bookingDetails.setPromoCode(this.promoCode);
            }
        } catch (Exception e3) {
            AppUtils.logException(e3);
        }
        // The wait time is sent only when its field is shown and non-empty. Non-numeric text would
        // throw from Integer.valueOf.
        if (this.waitTimeInput.isShown() && !this.waitTimeInput.getText().toString().equals("")) {
            bookingDetails.setQuantity(Integer.valueOf(this.waitTimeInput.getText().toString()));
        }
        if (this.scheduleSwitch.isShown()) {
            bookingDetails.setOptionEnabled(this.scheduleSwitch.isChecked());
        }
        // paymentType mirrors the payment type that is sent.
        this.paymentType = this.selectedPayment.getPaymentTypeId();
        bookingDetails.setPaymentType(this.paymentType);
        if (CommonUtils.currentAccount != null) {
            bookingDetails.setAccountId(CommonUtils.currentAccount.getId());
        }
        try {
            // The hourly duration is sent in minutes, so 2:30 gives 150. A malformed duration is
            // logged after the ride has already been marked hourly, and no duration is set.
            if (this.isHourly) {
                bookingDetails.setHourly(1);
                bookingDetails.setHourlyConfirmed(1);
                // "hours:minutes" converted to minutes
                bookingDetails.setHourlyDuration((Integer.parseInt(this.hourlyDuration.split(":")[0]) * 60) + 0 + Integer.parseInt(this.hourlyDuration.split(":")[1]));
            } else {
                bookingDetails.setHourlyDuration(0);
                bookingDetails.setHourly(0);
                bookingDetails.setHourlyConfirmed(0);
            }
        } catch (Exception e4) {
            AppUtils.logException(e4);
        }
        bookingDetails.setNotes(this.notes);
        bookingHolder.setDetails(bookingDetails);
        return bookingHolder;
    }

    /**
     * Reverse-geocodes currentLocation on the thread pool and passes the first address to the
     * callback on the main thread. The callback is skipped when no address is found.
     */
    public void lookupAddress(final MyMapActivity.RideSelectionCallback rideSelectionCallback) {
        new AsyncTask<Void, Void, List<Address>>() {
            private String addressText = "";

            @Override
            protected List<Address> doInBackground(Void... voids) {
                Geocoder geocoder = new Geocoder(BookRideFragment.this.getActivity());
                List<Address> list = null;
                try {
                    if (BookRideFragment.this.currentLocation != null) {
                        list = geocoder.getFromLocation(BookRideFragment.this.currentLocation.getLatitude(),
                                BookRideFragment.this.currentLocation.getLongitude(), 1);
                        // The platform Geocoder can return null or an empty list. In either case
                        // the lookup falls back to AppUtils.reverseGeocode.
                        if (list == null || list.size() == 0) {
                            list = AppUtils.reverseGeocode(BookRideFragment.this.currentLocation.getLatitude(),
                                    BookRideFragment.this.currentLocation.getLongitude(), "", 0);
                        }
                    }
                } catch (Exception e) {
                    // Lookup failure: return what was found so far
                }
                return list;
            }

            @Override
            public void onPostExecute(List<Address> list) {
                Address address;
                Coordinate coordinate = new Coordinate();
                Address2 resolvedAddress = AppUtils.newAddress();
                if (list == null || list.size() <= 0) {
                    address = null;
                } else {
                    Address address2 = list.get(0);
                    LatLng latLng = new LatLng(address2.getLatitude(), address2.getLongitude());
                    coordinate.setLatitude(latLng.latitude);
                    coordinate.setLongitude(latLng.longitude);
                    address = address2;
                }
                if (rideSelectionCallback != null && address != null) {
                    this.addressText = CommonUtils.formatAddress(address);
                    CommonUtils.fillAddress(resolvedAddress, address);
                    try {
                        // If the formatted text is blank, it is built from number, street,
                        // locality, area, postal code and country code. A failure there keeps the
                        // blank text.
                        if (this.addressText.trim().equals("")) {
                            this.addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + " " + address.getCountryCode();
                        }
                    } catch (Exception e) {
                    }
                    rideSelectionCallback.onAddressResolved(resolvedAddress, this.addressText, coordinate);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Stores the map, caps the zoom at 15, checks permission, starts the location lookup, and
     * places markers for any pickup or dropoff coordinates already known.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        map.setMaxZoomPreference(15.0f);
        this.googleMap.setMinZoomPreference(0.0f);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // requestLocationPermission runs first so enableMyLocation sees the flag when permission
        // was already granted.
        requestLocationPermission();
        enableMyLocation();
        updateCurrentLocation();
        try {
            if (this.pickupMarker != null) {
                this.pickupMarker.remove();
            }
            // A null pickupStop throws here, and that is caught and logged. The dropoff marker
            // is handled in its own try, so it is still attempted.
            if (this.pickupStop.getCoordinate() != null) {
                this.pickupMarker = this.googleMap.addMarker(new MarkerOptions().title("Pickup").icon(AppUtils.markerIcon(5000)).position(new LatLng(this.pickupStop.getCoordinate().getLatitude(), this.pickupStop.getCoordinate().getLongitude())));
            }
        } catch (Exception e2) {
            AppUtils.logException(e2);
        }
        try {
            if (this.dropoffMarker != null) {
                this.dropoffMarker.remove();
            }
            if (this.dropoffStop.getCoordinate() != null) {
                this.dropoffMarker = this.googleMap.addMarker(new MarkerOptions().title("Dropoff").icon(AppUtils.markerIcon(5001)).position(new LatLng(this.dropoffStop.getCoordinate().getLatitude(), this.dropoffStop.getCoordinate().getLongitude())));
            }
        } catch (Exception e3) {
            AppUtils.logException(e3);
        }
    }

    ImageButton menuButton;
    private LinearLayout pickupAddressLayout;
    LinearLayout pointToPointLayout;
    private TextView rateDisclaimerText;
    private LinearLayout passengerNameLayout;

    /**
     * Inflates the layout, finds the views and wires their listeners. It relies on the host's
     * support action bar having a custom view inside a Toolbar, and on a map child fragment with
     * the id map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = RideService.getInstance();
        userSession = SessionManager.getInstance(getActivity());
        rootView = inflater.inflate(R.layout.book_ride_workflow, null);
        AppUtils.selectedMenuIndex = 0;

        AppUtils.applyTypeface(rootView, getActivity()); AppUtils.applyTheme(rootView, getActivity());
        MyMapActivity.resetMap();
        View customView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        Toolbar toolbar = (Toolbar) customView.getParent();
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        // android.R.id.list is the vehicle type list.
        vehicleTypeList = rootView.findViewById(android.R.id.list);
        upcomingRideLayout = rootView.findViewById(R.id.rlUpcomingTripDetails);
        tripsLabelsLayout = rootView.findViewById(R.id.llTripsLabels);
        upcomingTitle = rootView.findViewById(R.id.tvUpcomingTripsLabel);
        nextTripDateTime = rootView.findViewById(R.id.tvNextTripDateTime);
        upcomingDivider = rootView.findViewById(R.id.vUpcomingTripsDivider);
        nextTripLocations = rootView.findViewById(R.id.tvNextTripLocations);
        noUpcomingText = rootView.findViewById(R.id.tvNoneUpcomingTrips);
        upcomingCountText = rootView.findViewById(R.id.tvNumberOfUpcomingTrips);
        upcomingCountText.setOnClickListener(activeRidesClickListener);
        menuLogoLayout = rootView.findViewById(R.id.llMenuLogo);
        // The menu logo opens the company info screen and closes the drawer.
        menuLogoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
                drawerLayout.closeDrawers();

            }
        });
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        menuList = rootView.findViewById(R.id.lst_menu_items);
        AppUtils.MenuAdapter menuAdapter = new AppUtils.MenuAdapter(getActivity(), AppUtils.menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.openMenuItem(getActivity(), position, drawerLayout);

            }
        });
        Places.getGeoDataClient(getActivity(), null);
        Places.getPlaceDetectionClient(getActivity(), null);
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, with this fragment as the callback.
        mapFragment.getMapAsync(this);
        passengerNameView = rootView.findViewById(R.id.tvPassengerName);
        estimateRow = rootView.findViewById(R.id.llRateInfo);
        fareLayout = rootView.findViewById(R.id.llRateDisclaimer);
        bookRideTimeLayout = rootView.findViewById(R.id.llBookRideTime);
        bookRideTimeLayout.setOnClickListener(dateClickListener);
        bookRideTimeText = rootView.findViewById(R.id.tvBookRideTimeData);
        menuButton = customView.findViewById(R.id.btnMenu);
        // The menu button opens the drawer when it is closed and closes it otherwise.
        menuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(!drawerLayout.isDrawerOpen(GravityCompat.START))
                {
                    drawerLayout.openDrawer(GravityCompat.START);
                }else{
                    drawerLayout.closeDrawers();
                }


            }
        });
        confirmButton = rootView.findViewById(R.id.btnRequestPickup);
        confirmButton.setOnClickListener(nextStepListener);
        paymentLayout = rootView.findViewById(R.id.llPaymentInfo);
        paymentLayout.setOnClickListener(paymentClickListener);
        paymentText = rootView.findViewById(R.id.tvPaymentInfoData);
        pointToPointText = rootView.findViewById(R.id.tvPointToPointRadioLabel);
        pickupAddressLayout = rootView.findViewById(R.id.llPickupLocation);
        pickupAddressLayout.setOnClickListener(locationClickListener);
        pickupText = rootView.findViewById(R.id.tvPickupLocationData);
        dropoffLayout = rootView.findViewById(R.id.llDropoffLocation);
        dropoffLayout.setOnClickListener(locationClickListener);
        dropoffText = rootView.findViewById(R.id.tvDropoffLocationData);
        rateValueText = rootView.findViewById(R.id.tvRate);
        rateTitleText = rootView.findViewById(R.id.tvRateTitle);
        rateDescriptionText = rootView.findViewById(R.id.tvRateRideDescription);
        rateDisclaimerText = rootView.findViewById(R.id.tvRateDisclaimer);
        addStopIcon = rootView.findViewById(R.id.ivAddStop);
        addStopIcon.setOnClickListener(addStopListener);
        // stops and stopViews start empty each time the view is created.
        stops = new ArrayList<Address2>();
        stopViews = new ArrayList<TextView>();
        removeStopButton = rootView.findViewById(R.id.btn);
        removeStopButton.setOnClickListener(removeStopListener);

        passengerNameLayout = rootView.findViewById(R.id.llPassengerName);
        passengerNameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showPassengerPopup(v);

            }
        });
        // A placeholder, so listeners that read bookingInfo before onActivityCreated find an
        // object.
        bookingInfo = new BookingRequest();
        extraFields = new ArrayList<ExtraCharge>();
        extraLayout = rootView.findViewById(R.id.llAuthorizedWaitTime);
        extraLabelView = rootView.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        waitTimeInput = rootView.findViewById(R.id.etAuthorizedWaitTimeDataInteger);

        clearIcon = rootView.findViewById(R.id.ivXIcon);
        clearIcon.setOnClickListener(clearWaitTimeListener);
        infoIcon = rootView.findViewById(R.id.ivInfoIcon);
        infoIcon.setOnClickListener(infoClickListener);

        scheduleSwitch = rootView.findViewById(R.id.switchAuthorizedWaitTimeData);
        dividerView = rootView.findViewById(R.id.vAuthorizedWaitDivider);
        checkIcon = rootView.findViewById(R.id.imageView4);

        // addonViews and ratePlans are created once here and later cleared and refilled in place.
        addonViews = new ArrayList<RideOption>();

        ratePlans = new ArrayList<RatePlan>();
        scrollView = rootView.findViewById(R.id.scrollView1);
        this.ratePerHourLayout = rootView.findViewById(R.id.rlRatePerHour);
        contentLayout = rootView.findViewById(R.id.llRideInfo);
        stopsLayout = rootView.findViewById(R.id.llNewResDetails);
        // pickupRowIndex starts as the position of the pickup row inside the stop container. It is
        // -1 if that row is not a direct child.
        pickupRowIndex = stopsLayout.indexOfChild(pickupAddressLayout);
        overlayView = rootView.findViewById(R.id.vPopupMask);
        ratePerHourText = rootView.findViewById(R.id.tvRatePerHourPrice);
        minimumTimeLayout = rootView.findViewById(R.id.rlMinimumTime);
        minimumTimeText = rootView.findViewById(R.id.tvMinimumTime);
        passengersText = rootView.findViewById(R.id.tvNumberOfPassengersHint);
        otherHintText = rootView.findViewById(R.id.tvOtherHint);
        otherLabelText = rootView.findViewById(R.id.tvOtherLabel);

        providerPhone = customView.findViewById(R.id.tvProviderPhoneNumber);
        // Header phone label from the session provider. Tapping it calls the support number.
        providerPhone.setText(userSession.getProvider().getPhoneLabel());
        providerPhone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.callProvider(getActivity(), userSession.getSupportPhone(), userSession.getCompanyName());
            }
        });
        seeOtherRatesText = rootView.findViewById(R.id.tvSeeOtherRates);
        seeOtherRatesText.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                // See other rates needs every location chosen before it opens the type picker.
                if (validateStops()) {
                    vehicleTypeClickListener.onClick(seeOtherRatesText);
                }
            }
        });
        tripTypeLayout = rootView.findViewById(R.id.llTripType);
        otherFieldsLayout = rootView.findViewById(R.id.llOtherFields);
        otherFieldsLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showOtherFieldsPopup(v);

            }
        });
        pointToPointLayout = rootView.findViewById(R.id.llPointToPoint);
        pointToPointRadio = rootView.findViewById(R.id.rbPointToPoint);
        // isHourly is false at this point on a new fragment, so point-to-point starts checked.
        if(!isHourly){
            pointToPointRadio.setChecked(true);
        }
        hourlyLayout = rootView.findViewById(R.id.llHourly);
        hourlyLayout.setOnClickListener(hourlyClickListener);
        hourlyRadio = rootView.findViewById(R.id.rbHourly);
        hourlyLabel = rootView.findViewById(R.id.tvHourly);
        pointToPointLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching back to point-to-point resets the hourly label and refreshes the
                // rates; hourlyDuration is kept.
                if(isHourly) {
                    isHourly = false;
                    updateSummaryText();
                    pointToPointRadio.setChecked(true);
                    hourlyRadio.setChecked(false);
                    hourlyLabel.setText("Hourly");
                    updateRoute(true,false);
                }

            }
        });
        return rootView;
    }

    /**
     * Clears seconds and milliseconds, sets the given time and adds the lead minutes, so 23:50
     * with 30 lead minutes rolls over to 00:20 on the next day.
     */
    public GregorianCalendar getEarliestPickupTime(int year, int month, int day, int hour, int minute) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        calendar.add(Calendar.MINUTE, userSession.getPickupLeadMinutes());

        return calendar;
    }

    /**
     * Stops the polling, sets the refresh flag in AppUtils, and passes vehicleTypes to
     * AppUtils.clearList.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        AppUtils.refreshNeeded = true;
        AppUtils.clearList(vehicleTypes);
    }

    /**
     * Converts a 1-based month and a 12-hour clock into a calendar with seconds cleared. 12 PM
     * gives hour 12, 12 AM gives hour 0 and 7 PM gives hour 19, and month 3 becomes index 2.
     */
    public GregorianCalendar buildDateTime(int year, int month, int day, int hour, int minute, int amPm) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(GregorianCalendar.YEAR, year);
        calendar.set(GregorianCalendar.MONTH, month - 1);
        calendar.set(GregorianCalendar.DAY_OF_MONTH, day);

        // amPm 1 means PM, any other value AM
        if (amPm == Calendar.PM)
            calendar.set(GregorianCalendar.HOUR_OF_DAY, (hour == 12) ? hour : hour + 12);
        else
            calendar.set(GregorianCalendar.HOUR_OF_DAY, (hour == 12) ? 0 : hour);

        calendar.set(GregorianCalendar.MINUTE, minute);
        return calendar;
    }

    /**
     * Builds the rate request shared by updateRoute, the type pickers and the vehicle adapter. The
     * session token goes into the card token field.
     */
    public  AppSettings buildRequest() {
        AppSettings request = new AppSettings();
        request.setApiKey("YOUR_API_KEY");
        request.setCardToken(sessionToken);
        request.getConfig().setRateDisplayMode(userSession.getRateDisplayMode());

        BookingDetails details = new BookingDetails();
        details.setVehicleId(currentRideType);
        details.setRequestDate(new Date());
        details.setPickup(pickupStop);
        details.setDropoff(dropoffStop);
        details.setStops(stops);
        details.setAdults(adultCount);
        details.setChildren(childCount);
        details.setBags(bagCount);
        details.setCashPayment(cashPayment);
        if(isHourly) {
            details.setHourly(1);
            int i1 = 0;
            // An empty hourlyDuration leaves the hourly duration at 0. Text whose part before the
            // first ':' is not an integer makes parseInt throw NumberFormatException out of
            // buildRequest.
            if(!hourlyDuration.isEmpty()){
                i1+=(Integer.parseInt(hourlyDuration.split(":")[0])*60);
                i1=i1+Integer.parseInt(hourlyDuration.split(":")[1]);
            }

            details.setHourlyDuration(i1);
        }else{
            details.setHourlyDuration(0);
            details.setHourly(0);}
        if(routeEstimates!=null && routeEstimates.size()==3){
            details.setDurationHours((Integer)routeEstimates.get(1));
            details.setDurationMinutes((Integer)routeEstimates.get(2));
        }

        // Every request build also rewrites the summary text in the dropoff row.
        updateSummaryText();
        request.setDetails(details);
        return request;
    }

    @Override
    public String toString() {
        return "BookRideFragment";
    }

    /**
     * Validates, then sends the booking. When there is a flight warning, the user confirms first
     * and the booking is validated again before sending; buildFlightWarning runs twice on that
     * path.
     */
    public void saveRide() {
        if ( validateBooking() ) {
            if (buildFlightWarning().isEmpty()) {
                bookingRef = buildBookingRequest();
                apiClient.bookRide(getActivity() ,bookingResultListener, bookingRef);
            } else {
                AppUtils.showConfirmDialog(getActivity(), "New Res", buildFlightWarning(), "Save Anyway", "Dont Save",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                if (validateBooking()) {
                                    bookingRef = buildBookingRequest();
                                    apiClient.bookRide(getActivity(), bookingResultListener, bookingRef);
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                            }
                        });

            }

        }
    }

    public ArrayList<String> seenKeys;

    /**
     * Keeps the last four characters behind a space and three asterisks, so 1234567890 gives "
     * ***7890". Shorter or empty strings come back unchanged, and a null is logged and returned.
     */
    public String maskCardNumber(String cardString) {
        try {
            String mask = "";
            if (!cardString.equals("")) {
                int length = cardString.length();
                if (length >= 4) {
                    mask = "***";
                    cardString = " "+mask + cardString.substring(length - 4);
                }
            }
            return cardString;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return cardString;
        }
    }

    /**
     * Parses the directions JSON into routes of lat/lng points and into route estimates, then
     * draws them on the map.
     */
    private class ParseRouteTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJsonParser parser = new DirectionsJsonParser();
                routes = parser.parseRoutes(jObject);
                // routeEstimates and estimateText are written on the background thread and read
                // later on the main thread.
                routeEstimates = parser.parseEstimates(jObject);
                estimateText = (String)routeEstimates.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {

            // The old line is removed even when parsing failed, and a null result is treated as no
            // routes.
            if (routeLine != null) {
                routeLine.remove();
            }

            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;

            if (result == null) {
                result = new ArrayList<>();
            }

            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();

                // Fetching i'th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i'th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(10);
                lineOptions.color(Color.BLUE);

                int idx = 0;
                int length = points.size();
                // Both branches come to length / 2 in integer terms: 6 points put the label at
                // index 3, and 7 points also put it at index 3.
                if (length % 2 == 0) {
                    idx = length / 2;
                } else {
                    idx = (int) Math.floor(length / 2);
                }
                LatLng textLocation = points.get(idx);

                // There is one label marker at a time, and each route replaces the previous one.
                if (destinationMarker != null)
                    destinationMarker.remove();

                MarkerOptions options = new MarkerOptions()
                        .position(textLocation).icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.map_overlay, estimateText))).zIndex(10f);
                destinationMarker = googleMap.addMarker(options);

            }

            // Drawing polyline in the Google Map for the last route
            if(lineOptions != null) {
                routeLine = googleMap.addPolyline(lineOptions);
            }

            // False, so the refit does not request another route.
            fitMapToMarkers(false);


        }
    }


    /**
     * Turns nearby vehicles into per-type ETAs off the main thread, then applies them on the main
     * thread. The current location is reverse-geocoded, and each vehicle's travel time to that
     * place, plus the session ETA offset, becomes its etaMinutes.
     */
    @SuppressLint("StaticFieldLeak")
    public void showRideOptions(List<VehicleEta> vehicleEtas) {

        new AsyncTask<List<VehicleEta>, Void, List<MapLocation>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<MapLocation> doInBackground(List<VehicleEta>... results) {
                List<MapLocation> locations = null;
                List<Address> pickupAddresses = null;

                Geocoder geocoder;
                geocoder = new Geocoder(getActivity());
                try {
                    locations = new ArrayList<MapLocation>();
                    List<VehicleEta> etaList = vehicleEtas;
                    // Nothing is computed while currentLocation is null.
                    if ((currentLocation != null) && (!currentLocation.equals(new Location("")))) {
                        try {
                            if (currentLocation != null) {
                                pickupAddresses = geocoder.getFromLocation(
                                        currentLocation.getLatitude(),
                                        currentLocation.getLongitude(), 1);
                            }
                        } catch (Exception em) {
                            pickupAddresses = AppUtils.reverseGeocode(
                                    currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), "", 0);
                        }

                        if (pickupAddresses == null || pickupAddresses.size() == 0) {
                            // Fall back to the alternative address lookup
                            pickupAddresses = AppUtils.reverseGeocode(
                                    currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), "", 0);
                        }

                        if (pickupAddresses != null && pickupAddresses.size() > 0) {
                            double lat = pickupAddresses.get(0).getLatitude();
                            double lng = pickupAddresses.get(0).getLongitude();
                            locations.add(new MapLocation(lat, lng,
                                    5002, getResources().getString(R.string.your_location),
                                    getResources().getString(R.string.your_location)));
                        }

                        etaItems = new ArrayList<>();
                        seenKeys = new ArrayList<>();

                        if (etaList != null && etaList.size() > 0) {
                            int nCount = 0;
                            for (VehicleEta eta : etaList) {
                                // Only the first 15 entries are looked at, and entries with zero
                                // coordinates count toward that limit.
                                if (nCount >= 15)
                                    continue;

                                nCount++;
                                try {
                                    if (eta.getLocation().getLatitude() != 0 && eta.getLocation().getLongitude() != 0) {
                                        double latitude = eta.getLocation().getLatitude();
                                        double longitude = eta.getLocation().getLongitude();
                                        List<VehicleEta> items = new ArrayList<VehicleEta>();

                                        String key = AppUtils.lookupDisplayName(userSession.getTypeAliases(), eta.getId());

                                        if (key == "")
                                            key = eta.getId();

                                        AppUtils.TravelInfo travelInfo = AppUtils.getTravelInfo(getActivity(),
                                                latitude, longitude,
                                                pickupAddresses.get(0).getLatitude(), pickupAddresses.get(0).getLongitude(), 1);
                                        String durationDest = travelInfo.durationText;

                                        locations.add(new MapLocation(latitude, longitude,
                                                5003, key, eta.getName() + " / ETA: " + durationDest));

                                        // Seconds become whole minutes before the offset is added:
                                        // 1500 s with an offset of 3 gives 28.
                                        double minDuration = (int)(travelInfo.durationSeconds / 60) + userSession.getEtaOffset();
                                        eta.etaMinutes = minDuration;

                                        String durationText = "";
                                        // Text form: 125 minutes gives "2 hours 5 mins " and 61
                                        // gives "1 hour 1 min ", both with a trailing space.
                                        int h = (int)(minDuration / 60);
                                        if (h > 0) {
                                            durationText = durationText + h;
                                            if (h > 1) {
                                                durationText = durationText + " hours ";
                                            } else {
                                                durationText = durationText + " hour ";
                                            }
                                        }
                                        int min = (int)(minDuration % 60);
                                        if (min > 0) {
                                            durationText = durationText + min;
                                            if (min > 1) {
                                                durationText = durationText + " mins ";
                                            } else {
                                                durationText = durationText + " min ";
                                            }
                                        }

                                        eta.eta = durationText;

                                        // seenKeys and etaItems stay aligned by index. A faster
                                        // duplicate removes the old item and its key and appends
                                        // both again, so indexOf(key) still finds the matching
                                        // item.
                                        if (!seenKeys.contains(key)) {
                                            seenKeys.add(key);
                                            etaItems.add(eta);
                                        } else {
                                            VehicleEta existing = etaItems.get(seenKeys.indexOf(key));

                                            if (eta.etaMinutes < existing.etaMinutes) {
                                                etaItems.remove(existing);
                                                etaItems.add(eta);
                                                seenKeys.remove(key);
                                                seenKeys.add(key);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // Sorted fastest first.
                            Collections.sort(etaItems, new Comparator<VehicleEta>() {
                                public int compare(VehicleEta o1, VehicleEta o2) {
                                    return Double.compare(o1.etaMinutes, o2.etaMinutes);
                                }
                            });

                        }

                    }
                } catch (Exception e) {
                }
                return locations;
            }
            @Override
            protected void onPostExecute(List<MapLocation> result) {
                // Now update the etaItems to the pickup list
                if (etaItems != null && !etaItems.isEmpty()) {
                    if (selectedVehicle != null && selectedVehicle.getName() != null) {

                        AppUtils.typeAdapter.etas = etaItems;
                        for (VehicleEta eta : etaItems) {
                            if (selectedVehicle.getName().equals(eta.getId())) {
                                updatePickupTime(eta);
                                break;
                            }
                        }
                    }
                }
                // The adapter is redrawn even when no ETAs were found.
                AppUtils.typeAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vehicleEtas);
    }


    /**
     * The book action calls saveRide and then falls through into default, so the superclass method
     * is also called. The home item toggles the drawer and returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.tornelix.westbend_taxi.R.id.menu_bookRide:
                saveRide();
            default:
                break;
            case android.R.id.home:
                if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.openDrawer(GravityCompat.START);
                else
                    drawerLayout.closeDrawers();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
