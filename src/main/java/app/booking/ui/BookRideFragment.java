package app.booking.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.booking.data.PaymentLabels;
import app.booking.model.ActiveRide;
import app.booking.model.Address2;
import app.booking.model.ApiResult;
import app.booking.model.AppSettings;
import app.booking.model.BookingDetails;
import app.booking.model.BookingHolder;
import app.booking.model.BookingRequest;
import app.booking.model.BookingResult;
import app.booking.model.Coordinate;
import app.booking.model.ExtraCharge;
import app.booking.model.PaymentListResult;
import app.booking.model.PaymentMethod;
import app.booking.model.RateDescription;
import app.booking.model.RatePlan;
import app.booking.model.RideFieldLabel;
import app.booking.model.RideInfo;
import app.booking.model.RideOption;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.PickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    private View.OnClickListener activeRidesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            m().startActivity(new Intent (m(), MyActiveRidesActivity.class));
        }
    };
    LinearLayout hourlyLayout;
    TextView hourlyLabel;
    RadioButton hourlyRadio;
    LinearLayout menuLogoLayout;
    ListView menuList;
    LinearLayout contentLayout;
    LinearLayout stopsLayout;
    RadioButton pointToPointRadio;
    TextView distanceText;
    TextView passengersText;
    TextView detailsText;
    TextView providerPhone;
    TextView durationText;
    View overlayView;
    LinearLayout carTypeLayout;
    RelativeLayout upcomingRideLayout;
    TextView upcomingTitle;
    LinearLayout tripsLabelsLayout;
    TextView upcomingCountText;
    TextView nextTripDateTime;
    TextView nextTripLocations;
    TextView noUpcomingText;
    View upcomingDivider;
    LinearLayout fareLayout;
    ImageButton locateButton;
    private DrawerLayout drawerLayout;
    public ArrayList<String> itemNames;
    BookingDetails bookingDetails;
    PaymentMethod selectedPayment;

    int currentStep = 1;

    private ArrayList<VehicleEta> etaItems;


    private View rootView = null;

    private TextView passengerNameView = null;
    private PickerDialog dateTimePicker = null;

    SessionManager userSession = null;
    RideService apiClient = null;

    String cardToken = null;

    private ActiveRide addressForm = null;

    private LinearLayout bookRideTimeLayout = null;
    private TextView bookRideTimeText = null;

    private String currentRideType = null;

    private Button confirmButton = null;

    private LinearLayout bookingFormLayout = null;
    TextView paymentText = null;
    private TextView pickupAddressText = null;
    private LinearLayout pickupLayout = null;
    private TextView pickupText = null;
    private LinearLayout dropoffLayout = null;
    private LinearLayout estimateRow = null;
    private LinearLayout stopsRow = null;
    private TextView dropoffText = null;
    private TextView distanceValueText = null;
    private TextView durationValueText = null;
    private TextView promoText = null;
    private TextView noteView = null;

    private Address2 pickupStop = null;
    private Address2 dropoffStop = null;
    private GregorianCalendar pickupTime = null;

    private ArrayList<VehicleType> vehicleTypes = null;

    private int lastClickedId = 0;

    private ArrayList<PaymentMethod> paymentMethods = null;
    private int selectedPaymentIndex = 0;
    private boolean paymentLoaded = false;

    private ImageView addStopIcon = null;
    private LinearLayout estimateLayout = null;

    private int pendingRequest = 0;

    private List<Address2> stops = null;
    private ArrayList<TextView> stopViews = null;

    public BookingRequest bookingInfo = null;

    public ArrayList<ExtraCharge> extraFields = null;
    public ArrayList<RideOption> addonViews = null;

    public LinearLayout extraLayout = null;
    public TextView extraLabelView = null;
    public ImageView arrowIcon = null;
    public ImageView checkIcon = null;

    private ImageView arrowIcon2 = null;


    public EditText waitTimeInput = null;
    public Switch scheduleSwitch = null;
    public View dividerView = null;

    public int asapMode = 0;

    public String notes = "";

    ArrayList<RatePlan> ratePlans = null;

    int minPassengers = 1;

    int maxPassengers = 99;


    ArrayList<SpannableString> summaryLines = null;
    private ArrayAdapter<SpannableString> summaryAdapter = null;

    private ScrollView scrollView = null;

    public int minuteOffset = 0;

    private boolean isHourly = false;

    private RelativeLayout mainLayout = null;

    private TextView gpsText = null;
    private RelativeLayout cancelLayout = null;

    private TextView cancelText = null;


    ArrayList<Marker> stopMarkers = new ArrayList<>(); // List of all markers on map.

    LinearLayout extraLayout2 = null;

    private VehicleType selectedVehicle;

    String detailsSummary = "";

    private boolean loadingRides = false;

    ListView addressList = null;

    private int nearestStopIndex = 0;


    private AdapterView.OnItemClickListener onVehicleSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The tapped row is read back from the shared adapter, so the position indexes
            // AppUtils.vehicleTypeAdapter and not vehicleTypes.
            VehicleType vehicleType = AppUtils.vehicleTypeAdapter.getItem(position);
            currentRideType = vehicleType.getId();
            // The adapter marks its selection by type id, while currentRideType keeps the vehicle
            // id; both must change together or the highlighted row and the booked type drift
            // apart.
            AppUtils.vehicleTypeAdapter.selectedTypeId=vehicleType.getTypeId();
            try {
                // Any lookup failure is swallowed, which leaves maxPassengers as it was. A
                // capacity of 0 is read as "no limit given" and also keeps the old maximum, for
                // example 99.
                selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
                if (selectedVehicle.capacity!=0)
                    maxPassengers=selectedVehicle.capacity;
            } catch (Exception ex) {
            }
            // ETAs are only pushed to the adapter and applied to the pickup time when some exist;
            // with none, the previous pickup time stays.
            if(etaItems!= null && !etaItems.isEmpty()){
                AppUtils.vehicleTypeAdapter.etaItems = etaItems;
                // Only the first ETA entry of the selected vehicle type is applied.
                for(VehicleEta vEta : etaItems){
                    // If the lookup above failed, selectedVehicle may be stale or null here, and a
                    // null throws outside the try block.
                    if(selectedVehicle.getTypeId().equals(vEta.getTypeId())){
                        updatePickupTime(vEta);
                        break;
                    }
                }
            }
            // The adapter is refreshed in every case, so a new selection shows even when there are
            // no ETAs.
            AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
        }
    };

    boolean firstTimeSet = true;

    boolean locationPermissionGranted = false;

    public int currentStop;

    public static Button bookButton;

    Timer refreshTimer;
    Location currentLocation;

    private GoogleMap googleMap;

    com.google.android.gms.location.b_2 locationClient;


    Marker pickupMarker;
    private Marker currentLocationMarker;


    Marker dropoffMarker;
    Marker destinationMarker;
    com.google.android.gms.maps.model.h routeLine;



    BookingHolder bookingRef;

    private MyMapActivity.RideSelectionCallback rideSelectionCallback = new MyMapActivity.RideSelectionCallback() {
        @Override
        public void onRideSelected(Address2 stop, String key, Coordinate coordinate) {
            try {

                if (pickupMarker != null) {
                    // Only one pickup marker is kept: the old one is removed before a new one is
                    // added, so repeated selections do not stack pins.
                    pickupMarker.d();
                }


                pickupMarker = googleMap.addMarker(new MarkerOptions()
                        .D("Pickup")
                        .v(AppUtils.getMarkerIcon(5000))
                        .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                // Refits the camera so the new pickup and the other markers stay in view. A map
                // error is logged and the address is still stored below, so the form updates even
                // if the map does not.
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            pickupStop = stop;
            setPickupText(key);
        }
    };

    private RideService.ResultCallback eventListener2 = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // 999 marks a successful call throughout this fragment; any other code, or another
            // result type, is ignored here.
            if (result.getCode() == 999) {
                if (result instanceof RateDescription) {
                    RateDescription rateInfo = (RateDescription) result;
                    showRideOptions(rateInfo.getEtaItems());
                }
            }
        }
    };

    int passengerCount = 1;

    boolean autoRefresh = true;

    int etaOffset = 0;

    String lastError = "";

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            overlayView.setVisibility(View.GONE);
        }
    };

    private RideService.ResultCallback rideRatesResultListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // Returns early when the fragment is detached, since the dialogs below need a host
            // activity.
            if(m()==null) return;

            if (result.getCode() == 999) {
                if (result instanceof BookingResult) {

                    BookingResult bookingResult = (BookingResult) result;
                    // The result is also kept in a shared static so other screens can read the
                    // last booking outcome.
                    AppUtils.lastBookingResult = bookingResult;

                    onRideStateUpdated(bookingResult);

                }
            } else if (result.getCode() != -1){
                // A non-empty message gets a titled dialog; otherwise showMessage is called with
                // the null or empty message.
                if(result.getMessage()!=null && !result.getMessage().isEmpty()) {
                    String dialogTitle = N(R.string.new_res);
                    AppUtils.showDialog(m(), dialogTitle, result.getMessage(), null);
                } else
                  AppUtils.showMessage(m(), result.getMessage());
            }
        }
    };

    String durationText2 = "";

    private MyPaymentMethodsActivity.PaymentResultCallback paymentResultListener = new MyPaymentMethodsActivity.PaymentResultCallback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads payment methods only when the payment screen says its data changed; a
                // plain back press keeps the current list.
                Boolean updatePaymentData = data.getBooleanExtra("update_data", false);
                if(updatePaymentData==true){
                    apiClient.getUserPaymentMethods(m(),paymentMethodsListener, "YOUR_API_KEY", cardToken ,true);

                }
            }
        }
    };

    private RideService.ResultCallback paymentMethodsListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
           if(m()==null) return;
            // The list is created lazily and is never cleared here, so a reload adds the returned
            // methods to the entries already held.
            if (paymentMethods == null) {
                paymentMethods = new ArrayList<PaymentMethod>();
            }
            if (result.getCode() == 999) {
                if (result instanceof PaymentListResult) {
                    PaymentListResult response = (PaymentListResult) result;

                    if(response.getPaymentMethods().size()>0){
                        paymentMethods.addAll(response.getPaymentMethods());
                    }

                }else{
                    PaymentMethod method = AppUtils.getDefaultPaymentMethod();
                    paymentMethods.add(method);
                }

                if(paymentMethods!=null && paymentMethods.size()>0 ){
                    // The first method flagged as default wins. With none flagged,
                    // selectedPaymentIndex keeps its earlier value, which starts at 0 and so picks
                    // the first entry.
                    for(int i=0;i<paymentMethods.size();i++){
                        if(paymentMethods.get(i).isDefault()==true){
                            selectedPaymentIndex = i;
                            break;
                        }
                    }
                    paymentLoaded = true;
                    // Fields are copied one by one into the existing selectedPayment, so
                    // references to that object held elsewhere, such as
                    // AppUtils.selectedPaymentMethod, see the new values.
                    selectedPayment.setPaymentTypeId(paymentMethods.get(selectedPaymentIndex).getPaymentTypeId());
                    selectedPayment.setDescription(paymentMethods.get(selectedPaymentIndex).getDescription());
                    selectedPayment.setDefault(paymentMethods.get(selectedPaymentIndex).isDefault());
                    selectedPayment.setCardType(paymentMethods.get(selectedPaymentIndex).getCardType());
                    selectedPayment.setCardNumber(paymentMethods.get(selectedPaymentIndex).getCardNumber());
                    selectedPayment.setExpiry(paymentMethods.get(selectedPaymentIndex).getExpiry());
                    selectedPayment.setToken(paymentMethods.get(selectedPaymentIndex).getToken());
                    selectedPayment.setId(paymentMethods.get(selectedPaymentIndex).getId());
                    selectedPayment.setZipCode(paymentMethods.get(selectedPaymentIndex).getZipCode());

                }

                if(paymentLoaded){
                    // Every rate plan matching the payment type sets the label, so when several
                    // match, the last one shown wins.
                    for (RatePlan plan: ratePlans){
                        if(plan.getPaymentTypeId()==selectedPayment.getPaymentTypeId())
                        {
                            if(plan.isCustom()){

                                // Custom plans show their own name, except "Credit Card" (any
                                // case), which shows the card type followed by the masked number.
                                if(!plan.getName().equalsIgnoreCase("Credit Card"))
                                    paymentText.setText(plan.getName());
                                else
                                    paymentText.setText(AppUtils.getCardTypeLabel(selectedPayment.getCardType())+maskCardNumber(selectedPayment.getCardNumber()));
                            }
                            else
                                paymentText.setText(PaymentLabels.getLabel(m(), selectedPayment.getPaymentTypeId()));
                        }
                    }
                }
            } else if (result.getCode() != -1) {
                String error;
                    // A blank or whitespace-only message is replaced by a generic error text.
                    if(result.getMessage()!=null && result.getMessage().trim().length()!=0){
                        error = result.getMessage();
                    } else {
                        error = "An error occured";
                    }
                    String msg = error;
                    String dialogTitle = N(R.string.new_res);
                    AppUtils.showDialog(m(), dialogTitle, msg, null);

            }
        }
    };

    int upcomingCount = 0;

    private RideService.ResultCallback upcomingRideListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            if(m()==null) return;
            // This call treats both 999 and 0 as success.
            if(result.getCode()==999 || result.getCode()==0){
                if(result instanceof RideFieldLabel){
                    RideFieldLabel properties = (RideFieldLabel)result;
                    RideInfo rideInfo = properties.getRideInfo();
                    // The upcoming-ride card is shown only when a trip id is present; otherwise it
                    // is hidden but keeps its space (INVISIBLE).
                    if(rideInfo!=null && rideInfo.getTripId()!=null && !rideInfo.getTripId().isEmpty()) {
                        upcomingRideLayout.setVisibility(View.VISIBLE);

                        upcomingRideLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(m(), RideDetailsActivity.class);
                                intent.putExtra("RES_NO", properties.getReservationNo());
                                m().startActivity(intent);
                            }
                        });

                        noUpcomingText.setVisibility(View.GONE);
                        upcomingDivider.setVisibility(View.VISIBLE);

                        // Pattern output example: "Mar 05 at 3:07 PM". Month names follow the
                        // default locale.
                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd 'at' h:mm a");

                        nextTripDateTime.setText(dateFormat2.format(rideInfo.getPickupDate()));
                        String pickup2 = "";
                        // Pickup type 0 shows the street address; any other type shows the place
                        // name.
                        if(rideInfo.getPickup().getType()==0){
                            pickup2 = rideInfo.getPickup().getAddress();
                        } else{
                            pickup2 = rideInfo.getPickup().getPlaceName();
                        }

                        String dropoff2 = "";

                        // Dropoff type 3 uses the session's default stop name. Types other than 0,
                        // 1 and 3 leave the dropoff part empty, giving text such as "Airport to ".
                        switch (rideInfo.getDropoff().getType()){
                            case 0:
                                dropoff2 = rideInfo.getDropoff().getAddress();
                                break;
                            case 1:
                                dropoff2 = rideInfo.getDropoff().getPlaceName();
                                break;
                            case 3:
                                dropoff2 = userSession.getDefaultStop().getName();
                                break;
                            default:
                                break;
                        }

                        nextTripLocations.setText(pickup2 + " to " + dropoff2);

                    } else {
                        upcomingRideLayout.setVisibility(View.INVISIBLE);
                        upcomingDivider.setVisibility(View.INVISIBLE);
                    }
                    // The count is read even when no single next ride came back, so the header can
                    // show trips while the card is hidden.
                    upcomingCount = properties.getUpcomingCount();
                    if(upcomingCount > 0){
                        upcomingCountText.setVisibility(View.VISIBLE);
                        upcomingCountText.setText("(" + upcomingCount + ")");
                        noUpcomingText.setVisibility(View.GONE);
                        upcomingTitle.setTextColor(m().getResources().getColor(R.color.dark_red));
                        tripsLabelsLayout.setBackground(m().getResources().getDrawable(R.drawable.white_button_press));
                        upcomingTitle.setOnClickListener(activeRidesClickListener);
                        // Chooses the plural title only for more than one trip; the count itself
                        // is still shown in parentheses, for example "(3)".
                        if(upcomingCount > 1){
                            upcomingTitle.setText(m().getResources().getString(R.string.upcoming_trips));
                        } else {
                            upcomingTitle.setText(m().getResources().getString(R.string.upcoming_trip));
                        }
                    } else {
                        noUpcomingText.setVisibility(View.VISIBLE);
                        upcomingCountText.setVisibility(View.GONE);
                        upcomingTitle.setTextColor(m().getResources().getColor(R.color.black));
                        // With no upcoming trips the title stops being clickable and loses its
                        // pressed-state background.
                        upcomingTitle.setOnClickListener(null);
                        tripsLabelsLayout.setBackground(null);

                        upcomingTitle.setText(m().getResources().getString(R.string.upcoming_trip));
                    }



                }

            } else {
                String propError = "Failed - Result Null";
                if (result != null) {
                    propError =  "Failed - " + result.getCode() + " | " + result.getMessage();
                }
                Log.e("GetUpcomingRideDetail", propError);
            }
        }
    };


    private class RouteFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings){
            // A failed download returns an empty string, and that is still passed on to the parse
            // task.
            String data = "";
            try{
                data = AppUtils.fetchData(strings[0]);
                Log.d("Background Task data", data);
            } catch (Exception e){
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Parsing runs as a second task started from the main thread once the download is
            // done, so the two steps never overlap.
            new ParseRouteTask().execute(result);
        }

    }

    private String generalNotes = "";

    private View.OnClickListener cashClickListener = new View.OnClickListener() {
        public void onClick (View v) {
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            // Chooses hourly mode before opening its popup, so the popup sees isHourly already
            // set.
            isHourly = true;
            showHourlyPopup(v);

        }
    };

    private View.OnClickListener clearPromoListener = new View.OnClickListener() {
        public void onClick (View v) {
            waitTimeInput.setText("");
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String dialogTitle = N(R.string.new_res);
            AppUtils.showDialog(m(), dialogTitle, bookingInfo.getMessage(), null);
        }
    };


    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dateTimePicker = createDatePicker(pickupTime);
            dateTimePicker.show();

        }
    };

    private View.OnClickListener preferencesClickListener = new View.OnClickListener() {
        public void onClick (View v) {
            AppUtils.selectedPaymentMethod = selectedPayment;
            Intent intent = new Intent(m(), ProviderRideFieldActivity.class);
            Bundle b = new Bundle();

            b.putSerializable("isOnlyViewRide", false);
            b.putSerializable("isFromBookRide", true);

            // The add-on list is sent only when it is not empty; the screen then gets no "prfList"
            // extra. addonViews must be non-null here.
            if(!addonViews.isEmpty()){
                b.putSerializable("prfList", addonViews);
            }


            intent.putExtras(b);
            // Request code 2106 identifies the ride-field result. It is started from m(), so the
            // result goes to the host activity and not to this fragment.
            m().startActivityForResult(intent, 2106);
        }
    };


    private View.OnClickListener nextStepListener = new View.OnClickListener() {
        public void onClick (View v) {
            // Moves to step 2 only after a valid pickup, then opens the dropoff picker by
            // simulating a tap on its row.
            if (validatePickup()) {
                currentStep = 2;
                dropoffLayout.performClick();
            }
        }
    };


    private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(m(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", currentRideType);
            AppSettings request2 = buildRequest();
            // ETAs are attached only when present, so the vehicle screen must handle the extra
            // being absent.
            if (etaItems!= null && !etaItems.isEmpty()) {
                intent.putExtra("listVehicleEtaItems", etaItems);
            }
            intent.putExtra("GetRateInput", request2);
            // Request code 2105 marks the vehicle-type result; the same intent and code are built
            // in vehicleItemListener below.
            m().startActivityForResult(intent, 2105);
        }
    };


    AdapterView.OnItemClickListener vehicleItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(m(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", currentRideType);
            AppSettings request2 = buildRequest();
            if (etaItems!= null && !etaItems.isEmpty()) {
                intent.putExtra("listVehicleEtaItems", etaItems);
            }
            intent.putExtra("GetRateInput", request2);
            m().startActivityForResult(intent, 2105);
        }


    };

}
