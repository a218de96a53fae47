package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.booking.core.model.Address2;
import app.booking.core.model.AppSettings;
import app.booking.core.model.BookingDetails;
import app.booking.core.model.BookingHolder;
import app.booking.core.model.BookingRequest;
import app.booking.core.model.ExtraCharge;
import app.booking.core.model.RatePlan;
import app.booking.core.model.RideOption;
import app.booking.core.model.VehicleType;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    /**
     * This button is static, so it is shared by every instance. Each onCreateView replaces it with
     * the current view's button.
     */
    public static Button bookButton;
    ListView menuList;
    private TextView pickupAddressText;
    TextView detailsEditText;
    TextView otherLabelText;
    TextView seeOtherRatesText;
    private TextView distanceView;
    private TextView durationView;
    private TextView dropoffText;
    private TextView pickupText;
    ImageButton menuButton;
    LinearLayout menuLogoLayout;
    TextView providerPhone;
    View upcomingDivider;
    Timer refreshTimer;
    TextView upcomingTitle;
    TextView noUpcomingText;
    TextView upcomingCountText;
    RelativeLayout upcomingRideLayout;
    LinearLayout tripsLabelsLayout;
    private Button confirmButton;
    TextView passengersText;
    TextView nextTripDateTime;
    TextView nextTripLocations;
    private LinearLayout pickupAddressLayout;
    private LinearLayout dropoffLayout;
    RadioButton hourlyRadio;
    private TextView bookRideTimeText;
    ListView addressList;
    private String currentRideType;
    private ArrayList<VehicleType> vehicleTypes;
    private List<Address2> stops;
    LinearLayout dropoffLayout2;
    private DrawerLayout drawerLayout;
    LinearLayout pointToPointLayout;
    private ImageView addStopIcon;
    LinearLayout stopLayout;
    private Address2 pickupStop;
    private Address2 dropoffStop;
    private GregorianCalendar pickupTime;
    private View rootView;
    private ArrayList<TextView> stopViews;
    TextView paymentText;
    private LinearLayout bookRideTimeLayout;
    private TextView promoText;
    String cardToken;
    View overlayView;
    TextView hourlyLabel;
    private TextView noteText;
    com.google.android.gms.location.b_2 locationClient;
    private LinearLayout estimateLayout;
    RadioButton pointToPointRadio;
    private TextView passengerNameView;
    private LinearLayout passengerNameLayout;
    private LinearLayout bookingFormLayout;
    LinearLayout hourlyLayout;
    LinearLayout carTypeLayout;
    LinearLayout rideInfoLayout;

    private LinearLayout fareLayout;

    public int currentStop;
    BookingHolder bookingRef;
    public BookingRequest bookingInfo;
    public ArrayList<ExtraCharge> extraFields;
    public ArrayList<RideOption> addonViews;
    public LinearLayout extraLayout;
    public TextView extraLabelView;
    public ImageView arrowIcon;
    public ImageView arrowIcon2;
    private ImageView imageView4;
    public EditText waitTimeInput;
    public Switch scheduleSwitch;
    public View dividerView;
    ArrayList<RatePlan> ratePlans;
    private ScrollView scrollView;
    private boolean isHourly;
    private RelativeLayout ratePerHourLayout;
    private TextView gpsText;
    private RelativeLayout cancelLayout;
    private TextView cancelText;
    String durationText = "";

    SessionManager userSession ;
    RideService apiClient2 ;
    public static interface OnItemActionListener {
         public void onItemAction(View view, VehicleType item);
     }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        super.i0(savedInstanceState);
        apiClient2 = RideService.getInstance();
        userSession = SessionManager.getInstance(m());
        // The layout is inflated without a parent, so the root layout params are not applied until
        // the fragment system attaches it.
        rootView = inflator.inflate(R.layout.book_ride_workflow, null);
        AppUtils.selectedMenuIndex = 0;

        AppUtils.initLayout(rootView, m());
        MyMapActivity.resetMap();
        View mCustomView = ((AppCompatActivity) m()).E().j();
        Toolbar parent = (Toolbar) mCustomView.getParent();
        // Toolbar padding and content insets are zeroed so the custom action bar view spans the
        // full width.
        parent.setPadding(0, 0, 0, 0);
        parent.H(0, 0);

        addressList = (ListView) rootView.findViewById(android.R.id.list);
        upcomingRideLayout = (RelativeLayout) rootView.findViewById(R.id.rlUpcomingTripDetails);
        tripsLabelsLayout = (LinearLayout) rootView.findViewById(R.id.llTripsLabels);
        upcomingTitle = (TextView) rootView.findViewById(R.id.tvUpcomingTripsLabel);
        nextTripDateTime = (TextView) rootView.findViewById(R.id.tvNextTripDateTime);
        upcomingDivider = rootView.findViewById(R.id.vUpcomingTripsDivider);
        nextTripLocations = (TextView) rootView.findViewById(R.id.tvNextTripLocations);
        noUpcomingText = (TextView) rootView.findViewById(R.id.tvNoneUpcomingTrips);
        upcomingCountText = (TextView) rootView.findViewById(R.id.tvNumberOfUpcomingTrips);
        upcomingCountText.setOnClickListener(activeRidesClickListener);
        menuLogoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
        menuLogoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawer is closed after launching company info, so it is shut when the user
                // comes back.
                startActivity(new Intent(m(), CompanyInfoActivity.class));
                drawerLayout.f();

            }
        });
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
        AppUtils.MenuAdapter menuAdapter = new AppUtils.MenuAdapter(m(), AppUtils.menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.openMenuItem(m(), position, drawerLayout);

            }
        });
        com.google.android.gms.location.f.c_2.a(m(), null);
        com.google.android.gms.location.f.c_2.b(m(), null);
        locationClient = com.google.android.gms.location.e_2.a(m());
        SupportMapFragment mapFragment = (SupportMapFragment) s().d(R.id.map);
        // The map arrives asynchronously through onMapReady. Nothing in onCreateView may assume
        // the map is ready.
        mapFragment.getMapAsync(this);
        passengerNameView = (TextView) rootView.findViewById(R.id.tvPassengerName);
        estimateLayout = (LinearLayout) rootView.findViewById(R.id.llRateInfo);
        fareLayout = (LinearLayout) rootView.findViewById(R.id.llRateDisclaimer);
        bookRideTimeLayout = (LinearLayout) rootView.findViewById(R.id.llBookRideTime);
        bookRideTimeLayout.setOnClickListener(dateClickListener);
        bookRideTimeText = (TextView) rootView.findViewById(R.id.tvBookRideTimeData);
        menuButton = (ImageButton) mCustomView.findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // A single button toggles the drawer, opening it from the start edge when closed
                // and closing it otherwise.
                if(!drawerLayout.C(GravityCompat.START))
                {
                    drawerLayout.H(GravityCompat.START);
                }else{
                    drawerLayout.f();
                }


            }
        });
        confirmButton = (Button) rootView.findViewById(R.id.btnRequestPickup);
        confirmButton.setOnClickListener(nextStepListener);
        bookingFormLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentInfo);
        bookingFormLayout.setOnClickListener(paymentClickListener);
        paymentText = (TextView) rootView.findViewById(R.id.tvPaymentInfoData);
        pickupAddressText = (TextView) rootView.findViewById(R.id.tvPointToPointRadioLabel);
        pickupAddressLayout = (LinearLayout) rootView.findViewById(R.id.llPickupLocation);
        pickupAddressLayout.setOnClickListener(locationClickListener);
        pickupText = (TextView) rootView.findViewById(R.id.tvPickupLocationData);
        dropoffLayout = (LinearLayout) rootView.findViewById(R.id.llDropoffLocation);
        dropoffLayout.setOnClickListener(locationClickListener);
        dropoffText = (TextView) rootView.findViewById(R.id.tvDropoffLocationData);
        distanceView = (TextView) rootView.findViewById(R.id.tvRate);
        durationView = (TextView) rootView.findViewById(R.id.tvRateTitle);
        promoText = (TextView) rootView.findViewById(R.id.tvRateRideDescription);
        noteText = (TextView) rootView.findViewById(R.id.tvRateDisclaimer);
        addStopIcon = (ImageView) rootView.findViewById(R.id.ivAddStop);
        addStopIcon.setOnClickListener(addStopListener);
        stops = new ArrayList<Address2>();
        stopViews = new ArrayList<TextView>();
        bookButton = (Button) rootView.findViewById(R.id.btn);
        bookButton.setOnClickListener(resetClickListener);

        final LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.llMain);
        passengerNameLayout = (LinearLayout) rootView.findViewById(R.id.llPassengerName);
        passengerNameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showPassengerPopup(v);

            }
        });
        bookingInfo = new BookingRequest();
        extraFields = new ArrayList<ExtraCharge>();
        extraLayout = (LinearLayout) rootView.findViewById(R.id.llAuthorizedWaitTime);
        extraLabelView = (TextView) rootView.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        waitTimeInput = (EditText) rootView.findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        LinearLayout mapLayout = (LinearLayout) rootView.findViewById(R.id.llMap);

        arrowIcon = (ImageView) rootView.findViewById(R.id.ivXIcon);
        arrowIcon.setOnClickListener(clearPromoListener);
        arrowIcon2 = (ImageView) rootView.findViewById(R.id.ivInfoIcon);
        arrowIcon2.setOnClickListener(addClickListener);

        scheduleSwitch = (Switch) rootView.findViewById(R.id.switchAuthorizedWaitTimeData);
        dividerView = rootView.findViewById(R.id.vAuthorizedWaitDivider);
        imageView4 = (ImageView) rootView.findViewById(R.id.imageView4);

        addonViews = new ArrayList<RideOption>();

        ratePlans = new ArrayList<RatePlan>();
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        ratePerHourLayout = (RelativeLayout) rootView.findViewById(R.id.rlRatePerHour);
        rideInfoLayout = (LinearLayout) rootView.findViewById(R.id.llRideInfo);
        stopLayout = (LinearLayout) rootView.findViewById(R.id.llNewResDetails);
        // currentStop starts as the position of the pickup row inside the stop container. It is -1
        // if that row is not a direct child.
        currentStop = stopLayout.indexOfChild(pickupAddressLayout);
        overlayView = (View) rootView.findViewById(R.id.vPopupMask);
        gpsText = (TextView) rootView.findViewById(R.id.tvRatePerHourPrice);
        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rlMinimumTime);
        cancelText = (TextView) rootView.findViewById(R.id.tvMinimumTime);
        passengersText = (TextView) rootView.findViewById(R.id.tvNumberOfPassengersHint);
        detailsEditText = (TextView) rootView.findViewById(R.id.tvOtherHint);
        otherLabelText = (TextView) rootView.findViewById(R.id.tvOtherLabel);

        providerPhone = (TextView) mCustomView.findViewById(R.id.tvProviderPhoneNumber);
        providerPhone.setText(userSession.getProvider().getPhoneLabel());
        providerPhone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.callProvider(m(), userSession.getProviderPhone(), userSession.getProviderName());
            }
        });
        seeOtherRatesText = (TextView) rootView.findViewById(R.id.tvSeeOtherRates);
        seeOtherRatesText.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                // The rate list opens only after the stops validate, so it is never shown for an
                // incomplete route.
                if (validateStops()) {
                    vehicleTypeClickListener.onClick(seeOtherRatesText);
                }
            }
        });
        dropoffLayout2 = (LinearLayout) rootView.findViewById(R.id.llTripType);
        carTypeLayout = (LinearLayout) rootView.findViewById(R.id.llOtherFields);
        carTypeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showOtherFieldsPopup(v);

            }
        });
        pointToPointLayout = (LinearLayout) rootView.findViewById(R.id.llPointToPoint);
        pointToPointRadio = (RadioButton) rootView.findViewById(R.id.rbPointToPoint);
        // isHourly is false on a new instance, so point-to-point starts checked.
        if(!isHourly){
            pointToPointRadio.setChecked(true);
        }
        hourlyLayout = (LinearLayout) rootView.findViewById(R.id.llHourly);
        hourlyLayout.setOnClickListener(cashClickListener);
        hourlyRadio = (RadioButton) rootView.findViewById(R.id.rbHourly);
        hourlyLabel = (TextView) rootView.findViewById(R.id.tvHourly);
        pointToPointLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a switch away from hourly does anything, so repeated taps on point-to-point
                // leave the form and route alone.
                if(isHourly) {
                    isHourly = false;
                    updateSummaryText();
                    pointToPointRadio.setChecked(true);
                    hourlyRadio.setChecked(false);
                    hourlyLabel.setText("Hourly");
                    // The summary is updated before the radios and label change, and the route is
                    // refreshed last.
                    updateRoute(true,false);
                }

            }
        });
        return rootView;
    }
    private android.view.View.OnClickListener clearPromoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the input only empties the text; any value already copied elsewhere is
            // untouched.
            waitTimeInput.setText("");
        }
    };
    private android.view.View.OnClickListener addClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.showInfoDialog(m(), N(R.string.new_res), bookingInfo.getInfoText(), null);
        }
    };
    private android.view.View.OnClickListener dateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            dateTimePicker = createDatePicker(pickupTime);
            dateTimePicker.show();
        }
    };
    /**
     * isHourly is set before the popup opens, so anything the popup triggers already sees hourly
     * mode.
     */
    private OnClickListener cashClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            isHourly = true;
            showHourlyPopup(v);

        }
    };
    /**
     * currentStep is set before performClick so the location handler sees step 2 when the dropoff
     * row fires. Nothing happens if the pickup does not validate.
     */
    private android.view.View.OnClickListener nextStepListener = new OnClickListener() {

        public void onClick(View view) {
            if(validatePickup()){
                currentStep=2;
                dropoffLayout.performClick();
            }
        }
    };

    /**
     * One adult, no children and no bags are the defaults sent when the user changes nothing.
     */
    int adultCount=1, childCount=0, bagCount=0;
    boolean cashPayment = false;

    /**
     * Order matters here: the last stop is removed first, then the stop views are rebuilt from the
     * shortened list, then they are rendered.
     */
    public View.OnClickListener resetClickListener = new OnClickListener() {

        public void onClick(View arg0) {
            removeLastStop();
            addStopViews();
            renderStops();


        }
    };

    private View.OnClickListener activeRidesClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            m().startActivity(new Intent(m(), MyActiveRidesActivity.class));
        }
    };

    ArrayList<Object> pendingItems = new ArrayList<>();

    /**
     * Unlike buildDateTime, month goes to the calendar unchanged here, so callers must pass it
     * zero-based. The session lead minutes are added on top, so 10:50 plus a 30-minute lead gives
     * 11:20. The add() call rolls over into the next hour, day or year as needed.
     */
    public GregorianCalendar getEarliestPickupTime(int year, int month, int day, int hour, int minute) {
        GregorianCalendar calendar = new GregorianCalendar();
        // clear() drops the current time-of-day, seconds and milliseconds from the fresh calendar,
        // so the result lands exactly on a minute.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        calendar.add(Calendar.MINUTE, userSession.getPickupLeadMinutes());

        return calendar;
    }

    /**
     * The timer is cancelled and nulled, so a later pass through here skips the cancel. The
     * refresh flag is set and the vehicle types are cleared, so the next screen reloads them
     * instead of reusing stale data.
     */
    @Override
    public void n0() {
        super.n0();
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
     * Turns 1-based month and 12-hour clock input into a calendar. For example, hour 12 with amPm
     * 1 stays 12 (noon), 12 AM becomes 0, and 3 PM becomes 15. Fields not set here stay cleared,
     * so seconds and milliseconds are zero.
     */
    public GregorianCalendar buildDateTime(int year, int month, int day, int hour, int minute, int amPm) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(GregorianCalendar.YEAR, year);
        // Calendar months are zero-based, so input month 3 becomes MARCH (2).
        calendar.set(GregorianCalendar.MONTH, month - 1);
        calendar.set(GregorianCalendar.DAY_OF_MONTH, day);

        // amPm 1 means PM, any other value AM
        if (amPm == 1)
            calendar.set(GregorianCalendar.HOUR_OF_DAY, (hour == 12) ? hour : hour + 12);
        else
            calendar.set(GregorianCalendar.HOUR_OF_DAY, (hour == 12) ? 0 : hour);

        calendar.set(GregorianCalendar.MINUTE, minute);
        return calendar;
    }

    public  AppSettings buildRequest() {
        AppSettings request = new AppSettings();
        request.setApiKey("YOUR_API_KEY");
        request.setCardToken(cardToken);

        BookingDetails details = new BookingDetails();
        details.setRideType(currentRideType);
        details.setRequestDate(new Date());
        details.setPickup(pickupStop);
        details.setDropoff(dropoffStop);
        details.setStops(stops);
        details.setAdults(adultCount);
        details.setChildren(childCount);
        details.setBags(bagCount);
        details.setCashPayment(cashPayment);
        // The server side receives the ride mode as 1 for hourly and 0 for point-to-point, and
        // point-to-point always sends a duration of 0.
        if(isHourly) {
            details.setIsHourly(1);
            int i1 = 0;
            // An empty durationText leaves the hourly duration at 0. Text whose part before the
            // first ':' is not an integer makes parseInt throw NumberFormatException out of
            // buildRequest.
            if(!durationText.isEmpty()){
                i1+=(Integer.parseInt(durationText.split(":")[0])*60);
                i1=i1+Integer.parseInt(durationText.split(":")[0]);
            }

            details.setHourlyDuration(i1);
        }else{
            details.setHourlyDuration(0);
            details.setIsHourly(0);}
        // The pending values are read only when the list holds exactly three entries. Index 0 is
        // never used here. Entries 1 and 2 must be Integer objects, or the casts throw
        // ClassCastException.
        if(pendingItems!=null && pendingItems.size()==3){
            details.setPendingItemOne((Integer)pendingItems.get(1));
            details.setPendingItemTwo((Integer)pendingItems.get(2));
        }

        // Building the request also refreshes the summary text, so calling this method has a
        // visible UI side effect.
        updateSummaryText();
        request.setDetails(details);
        return request;
    }

    @Override
    public String toString() {
        return "BookRideFragment";
    }

    /**
     * The booking is sent only after validation passes. When buildFlightWarning returns text, the
     * user must confirm first through the dialog. The booking request is built only at the moment
     * of sending, so it reflects the form as it is then.
     */
    public void saveRide() {
        long duration = (this.pickupTime.getTime().getTime() - System.currentTimeMillis()) / 1000 / 60;

        if ( validateBooking() ) {
            if (buildFlightWarning().isEmpty()) {
                bookingRef = buildBookingRequest();
                apiClient2.bookRide(m() ,bookingResultListener, bookingRef);
            } else {
                // The Dont Save button only dismisses the dialog and leaves the form as it is.
                AppUtils.showConfirmDialog(m(), "New Res", buildFlightWarning(), "Save Anyway", "Dont Save",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // Validation runs again because the form can change while the
                                // dialog is open.
                                if (validateBooking()) {
                                    bookingRef = buildBookingRequest();
                                    apiClient2.bookRide(m(), bookingResultListener, bookingRef);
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
}
