/*
 * Robolectric tests that drive the ride-booking screen against a test booking server and check
 * what it shows, sends and stores. setUp starts the servers, signs in through the RideService
 * singleton, and builds a GoogleMap over a Mockito delegate that records each polyline drawn. Each
 * test then calls open(), which starts BookRideActivity, waits for the payment and upcoming-trip
 * rows and for AppUtils.loading to clear, and hands the fragment the test map. Child screens are
 * mostly not run: helpers click a row so the screen starts an activity, then answer that intent
 * with receiveResult. tearDown stops the servers and resets the AppUtils statics.
 */
package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.booking.ui.BookRideFragment;
import app.booking.model.ApiResult;
import app.booking.data.PaymentLabels;
import app.booking.model.Coordinate;
import app.booking.model.LoginRequest;
import app.booking.model.RateEstimate;
import app.booking.model.RideOption;
import app.booking.model.VehicleEta;

import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.DirectionsJsonParser;
import com.tornelix.gw.utils.RideService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import stubs.server.BookingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** Booking a ride on the booking screen (BookRideFragment in BookRideActivity) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookRideTest {

    private static final String STATION = "Westbend Central Station, 1 Station Square, Westbend";
    private static final String MALL = "Riverside Mall, 450 River Road, Westbend";
    /**
     * The pickup-time row is parsed with this pattern in minutesAhead, so the row's text must
     * match it or parse throws ParseException.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

    /**
     * The server handle from setUp; tests read back stored rides and the e-mails it sent.
     */
    private BookingServer server;
    private BookRideActivity screen;
    private BookRideFragment form;
    /**
     * Each PolylineOptions the fragment adds, in order and never cleared, so the last entry is the
     * route drawn most recently.
     */
    private final List<PolylineOptions> lines = new ArrayList<>();
    /**
     * Built once in setUp and handed to every open(), so reopening the screen keeps adding to the
     * same lines list.
     */
    private GoogleMap map;

    /**
     * Ann signed in on this device (PIN login): the sign-in brings the provider's settings (totals with hourly terms,
     * a 30-minute pickup lead, a required provider field, two rate plans, three vehicle types) and her linked profile.
     */
    @Before
    public void setUp() throws Exception {
        // The servers come up before the login activity, so the sign-in below has something to
        // answer it.
        server = AppRun.servers();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The RideService singleton outlives each test, so its sessionManager field is nulled
        // before this sign-in.
        ReflectionHelpers.setField(RideService.getInstance(), "sessionManager", null);
        LoginRequest request = new LoginRequest();
        request.setReferenceNumber("WB-1001");
        request.setPin("1234");
        // A one-element array lets the callback lambda store the reply, since a lambda can only
        // capture effectively final locals.
        ApiResult[] out = new ApiResult[1];
        RideService.getInstance().loginWithDeviceIdCheckProfile(login, r -> out[0] = r, request);
        // The test goes on only once a reply with code 999 has arrived within the 10000 limit; any
        // other reply code fails setUp.
        assertTrue(AppRun.await(() -> out[0] != null && out[0].getCode() == 999, 10000));
        map = map();
    }

    /** Changes the provider's settings that the sign-in stored. */
    private static void vary(String from, String to) {
        Context context = RuntimeEnvironment.getApplication();
        // The settings JSON text sits under the SETTINGS key of the file named "PREFS_FILE" plus
        // the app name string.
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Fails when the text to change is absent, so a replace that would change nothing cannot
        // pass unnoticed.
        assertTrue(prefs.getString("SETTINGS", "").contains(from));
        // replace changes every occurrence; commit() writes synchronously, so the change is in
        // place before open() reads the settings.
        prefs.edit().putString("SETTINGS", prefs.getString("SETTINGS", "").replace(from, to)).commit();
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
        // These AppUtils fields are static and live for the whole test process, so values one test
        // leaves would carry into the next.
        AppUtils.customerType = 0;
        AppUtils.companions = new ArrayList<>();
        AppUtils.typeAdapter = null;
        AppUtils.selectedMenuIndex = 0;
        // A rate load still running when the test ends never reports back to the next test's looper.
        AppUtils.loading = false;
    }

    /** A GoogleMap over a mocked delegate: markers report their position, polylines are kept. */
    private GoogleMap map() throws Exception {
        // Both factories need their static delegates set before the fragment makes markers or
        // camera moves; RETURNS_MOCKS makes unstubbed calls return mocks instead of null.
        BitmapDescriptorFactory.zza(mock(zzi.class, RETURNS_MOCKS));
        CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate.class, RETURNS_MOCKS));
        IGoogleMapDelegate delegate = mock(IGoogleMapDelegate.class, RETURNS_MOCKS);
        // Each added marker is a fresh mock that answers zzi with the options' position and zzk
        // with their snippet.
        when(delegate.addMarker(any())).thenAnswer(call -> {
            zzx marker = mock(zzx.class);
            when(marker.zzi()).thenReturn(call.<MarkerOptions>getArgument(0).getPosition());
            when(marker.zzk()).thenReturn(call.<MarkerOptions>getArgument(0).getSnippet());
            return marker;
        });
        // Polylines are recorded here and answered with a plain mock, so tests can read each
        // route's points.
        when(delegate.addPolyline(any())).thenAnswer(call -> {
            lines.add(call.getArgument(0));
            return mock(zzad.class);
        });
        return new GoogleMap(delegate);
    }

    /** Opens the booking screen and waits for the stored payment method and the upcoming trips. */
    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume; the intent may be null for a
        // plain open.
        screen = Robolectric.buildActivity(BookRideActivity.class, intent).setup().get();
        // The two rows fill only after server replies arrive, and loading must be false so no rate
        // load is still running when the test acts.
        assertTrue(AppRun.await(() -> text(R.id.tvPaymentInfoData).length() > 0
                && text(R.id.tvNumberOfUpcomingTrips).length() > 0 && !AppUtils.loading, 10000));
        // The booking fragment sits directly in android.R.id.content.
        form = (BookRideFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment gets the test's map directly, so everything it draws ends up in the
        // recorded mock calls.
        form.onMapReady(map);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The estimate's figure (the list rows hold views of the same id). */
    private String rate() {
        // List rows hold views with the id tvRate too, so the lookup starts from llRateInfo, or a
        // row's figure could be returned instead.
        return ((TextView) screen.findViewById(R.id.llRateInfo).findViewById(R.id.tvRate)).getText().toString();
    }

    /** The window shown last (the popup that is open). */
    private static View popup() {
        // WindowManagerGlobal keeps the root view of each added window in mViews in the order they
        // were added; with no windows, get throws IndexOutOfBoundsException.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return views.get(views.size() - 1);
    }

    /** Taps the row, types in the location picker and chooses the suggestion; the result goes back to the screen. */
    private void pick(int row, String typed, String choice) {
        // Unlike place, this runs the real picker activity, including its suggestion lookup
        // against the server.
        screen.findViewById(row).performClick();
        Activity picker = AppRun.openNext(screen);
        AutoCompleteTextView address = picker.findViewById(R.id.actvAddress);
        address.setText(typed);
        // Suggestions come from the server asynchronously, so the adapter is polled until it has
        // rows.
        assertTrue(AppRun.await(() -> address.getAdapter().getCount() > 0, 10000));
        // filter false sets the text without starting a new suggestion lookup.
        address.setText(choice, false);
        picker.findViewById(R.id.btnDone).performClick();
        // Robolectric does not pass a finished activity's result back on its own, so the picker's
        // code and intent are handed to the screen here.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The location picker's answer for the row (pickup 1001, dropoff 1002, stop 1003) as the screen is handed it. */
    private void place(int row, String address, double lat, double lng) {
        // The click makes the screen start the picker; its started intent is then answered with a
        // result built here, skipping the picker screen.
        screen.findViewById(row).performClick();
        Intent result = new Intent().putExtra("TYPE_ADDRESS_ON_MAP", 0).putExtra("STREET_ON_MAP", address)
                .putExtra("NOTES", "").putExtra("COORDINATE", new Coordinate(lat, lng));
        // getNextStartedActivity also removes that intent from the queue, so the next call sees
        // only later starts.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    private void pickupAndDropoff() {
        // The pickup goes first; with a pickup but no dropoff, the request button starts the
        // location picker whose result sets the dropoff.
        place(R.id.llPickupLocation, STATION, 39.9612, -82.9988);
        place(R.id.btnRequestPickup, MALL, 39.94, -83.02);
        // The estimate shows USD only after the rate reply for the new route has been applied.
        assertTrue(AppRun.await(() -> rate().startsWith("USD"), 10000));
    }

    /** The intent as another activity receives it: written to a parcel and read back, extras copied. */
    private static Intent parceled(Intent intent) {
        // Round-tripping through a Parcel gives the receiver new objects read back from the bytes,
        // so the screen gets what a real result delivery would give it.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start from the beginning of the parcel, which the write left positioned at
        // its end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string means the latest alert was dismissed or never shown again.
        // getLatestAlertDialog returns null if no alert was ever created, so alert() needs an
        // earlier alert in the test.
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    private long minutesAhead(String time) throws Exception {
        // The difference is rounded to whole minutes: 29.6 minutes gives 30. The row shows minutes
        // only, so callers compare with a delta of 1.
        return Math.round((TIME.parse(time).getTime() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void bookRideFromTheScreen() throws Exception {
        open(null);
        assertEquals("Visa ***4242", text(R.id.tvPaymentInfoData));
        // The trip time is formatted in the default time zone, so the expected text holds wherever
        // the test runs; XXX reads the -04:00 offset.
        String next = new SimpleDateFormat("MMM dd 'at' h:mm a").format(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse("2031-06-02T08:30:00-04:00"));
        // AppRun.texts joins a view tree's texts with " | ", as the expected strings here show.
        assertEquals("Upcoming Trip | (1) | " + next + " | 200 Harbor Street to 450 River Road",
                AppRun.texts(screen.findViewById(R.id.llTripsLabels)) + " | " + AppRun.texts(screen.findViewById(R.id.rlUpcomingTripDetails)));
        pick(R.id.llPickupLocation, "station", STATION);
        pick(R.id.btnRequestPickup, "mall", MALL);
        // The route is drawn from the pickup; the estimate and every type's rate are shown.
        assertTrue(AppRun.await(() -> !lines.isEmpty() && rate().startsWith("USD"), 10000));
        // The first point of the first polyline drawn is the pickup coordinate passed back by
        // pick.
        LatLng start = lines.get(0).getPoints().get(0);
        assertEquals("39.9612 -82.9988", start.latitude + " " + start.longitude);
        assertEquals("Estimated Total USD $10.35", text(R.id.tvRateTitle) + " " + rate());
        assertEquals("Sedan | 4 | USD $9.50 | SUV | 6 | USD $13.50 | Van | 7 | USD $17.00", AppRun.texts(screen.findViewById(android.R.id.list)));

        // The ride is for Ann's linked profile, chosen in the passenger popup.
        screen.findViewById(R.id.llPassengerName).performClick();
        View passenger = popup();
        ((Spinner) passenger.findViewById(R.id.spinnerBookerProfile)).setSelection(2);
        assertTrue(AppRun.await(() -> "Ben Carter".equals(((TextView) passenger.findViewById(R.id.etPassengerFirstName)).getText()
                + " " + ((TextView) passenger.findViewById(R.id.etPassengerLastName)).getText()), 10000));
        passenger.findViewById(R.id.btnPopupDone).performClick();
        AppRun.show(screen, "book-ride");

        // Read before booking, so the confirmation can be checked against the time the screen
        // showed.
        String pickupTime = text(R.id.tvBookRideTimeData);
        screen.findViewById(R.id.btnRequestPickup).performClick();
        // The confirmation popup is recognized by its OK button, which the other popups lack.
        assertTrue(AppRun.await(() -> popup().findViewById(R.id.btnConfirmationOk) != null, 10000));
        View confirmation = popup();
        assertEquals("Reservation Confirmed | Reservation # | WB1000 | Passenger name | Ben Carter | Pickup date and time | "
                + pickupTime + " | Pickup location | " + STATION + " | Dropoff location | " + MALL + " | Vehicle Type | Sedan | "
                + "E-mail me a confirmation | Add to my calendar | OK", AppRun.texts(confirmation));
        ((CheckBox) confirmation.findViewById(R.id.cbEmailConfirmation)).setChecked(true);
        confirmation.findViewById(R.id.btnConfirmationOk).performClick();
        // OK finishes the screen and starts the next activity with the reservation number.
        assertTrue(AppRun.await(screen::isFinishing, 10000));
        assertEquals("Email confirmation sent", ShadowToast.getTextOfLatestToast());
        assertEquals("WB1000", shadowOf(screen).getNextStartedActivity().getStringExtra("RES_NO"));
        // The ride goes with the payment shown: the Visa card (the credit card payment type).
        assertEquals(PaymentLabels.getCreditCardType(screen), server.getRide("WB1000").get("paymentType").getAsInt());
        assertEquals(1, server.getOutbox().size());
        // The first argument is the failure message, so a mismatch prints the e-mail; the dots in
        // the address are escaped for the regex.
        assertTrue(server.getOutbox().get(0), server.getOutbox().get(0).matches(
                "ann\\.carter@example\\.com: Booking confirmation WB1000: .* from " + STATION + " to " + MALL));

        // The stand-in holds the ride: opened again, the screen shows it as the next of two upcoming trips.
        open(null);
        // The count now includes the trip just booked, so it shows 2 where the first open showed
        // 1.
        assertEquals("(2) " + STATION + " to " + MALL, text(R.id.tvNumberOfUpcomingTrips) + " " + text(R.id.tvNextTripLocations));
    }

    /** The payment row lists Ann's payment methods, her card chosen; Cash chosen there is shown and the booking goes as cash. */
    @Test
    public void paymentChosenOnThePaymentRowGoesWithTheBooking() throws Exception {
        // Turns the Cost center field from required to optional, so that check does not stop this
        // booking.
        vary("\"required\":true", "\"required\":false");
        open(null);
        // The payment methods screen (from the menu) reports changed data: the list is loaded again, not added to.
        AppUtils.openMenuItem(screen, 4, screen.findViewById(R.id.drawer_layout));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("update_data", true));
        // The fragment's private list has two methods; had the reload appended to it, the size
        // would be 4.
        assertTrue(AppRun.await(() -> ReflectionHelpers.<List<?>>getField(form, "paymentMethods").size() == 2, 10000));
        pickupAndDropoff();
        screen.findViewById(R.id.llPaymentInfo).performClick();
        Activity payment = AppRun.openNext(screen);
        RadioGroup methods = payment.findViewById(R.id.rgPaymentMethods);
        assertTrue(AppRun.await(() -> methods.getChildCount() == 2, 10000));
        // Row 1, the card, is checked when the screen opens; row 0 is Cash.
        assertEquals("Cash | Visa ending 4242 | true", AppRun.texts(methods) + " | " + ((RadioButton) methods.getChildAt(1)).isChecked());
        methods.getChildAt(0).performClick();
        // Choosing Cash hides the card fields.
        assertEquals(View.GONE, payment.findViewById(R.id.llCardFields).getVisibility());
        payment.findViewById(R.id.btnSave).performClick();
        // The result goes through parceled() so the payment extras are read back as a receiving
        // activity would read them.
        shadowOf(screen).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), parceled(shadowOf(payment).getResultIntent()));
        assertEquals("Cash", text(R.id.tvPaymentInfoData));
        screen.findViewById(R.id.btnRequestPickup).performClick();
        assertTrue(AppRun.await(() -> popup().findViewById(R.id.btnConfirmationOk) != null, 10000));
        // With Cash chosen the stored payment type is 1, not the credit-card type the first test
        // checks.
        assertEquals(1, server.getRide("WB1000").get("paymentType").getAsInt());
    }

    /** Stops, notes, provider fields, passengers and hourly mode: what the booking sends, the summary and the fare shown. */
    @Test
    public void formFieldsGoIntoTheBookingWithSummaryAndFare() throws Exception {
        open(null);
        pickupAndDropoff();
        screen.findViewById(R.id.ivAddStop).performClick();
        // The stop result has no TYPE_ADDRESS_ON_MAP extra; stop, notes and coordinate are enough
        // for the screen.
        Intent stop = new Intent().putExtra("STREET_ON_MAP", "Westbend General Hospital").putExtra("NOTES", "Wait 5 min")
                .putExtra("COORDINATE", new Coordinate(39.972, -83.015));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, stop);
        // The route through the stop has 22 points, the count the directions reply gives in
        // routeParsedFromTheDirectionsReply.
        assertTrue(AppRun.await(() -> lines.size() > 1 && lines.get(lines.size() - 1).getPoints().size() == 22, 10000));

        screen.findViewById(R.id.llOtherFields).performClick();
        View other = popup();
        ((EditText) other.findViewById(R.id.etGeneralNotes)).setText("Ring twice");
        other.findViewById(R.id.llProviderField).performClick();
        Activity fields = AppRun.openNext(screen);
        ((EditText) ((ViewGroup) fields.findViewById(R.id.llFields)).getChildAt(1)).setText("100");
        fields.findViewById(R.id.btnSave).performClick();
        // Parceled like the payment result, so the field list arrives as a receiving activity
        // would read it.
        shadowOf(screen).receiveResult(fields.getIntent(), shadowOf(fields).getResultCode(), parceled(shadowOf(fields).getResultIntent()));
        other.findViewById(R.id.btnPopupDone).performClick();

        screen.findViewById(R.id.llPassengerName).performClick();
        View passenger = popup();
        ((EditText) passenger.findViewById(R.id.etNumberOfPassengers)).setText("3");
        passenger.findViewById(R.id.btnPopupDone).performClick();

        screen.findViewById(R.id.llHourly).performClick();
        View hourly = popup();
        ((NumberPicker) hourly.findViewById(R.id.npHours)).setValue(2);
        ((NumberPicker) hourly.findViewById(R.id.npMins)).setValue(2);
        hourly.findViewById(R.id.btnPopupDone).performClick();
        assertTrue(AppRun.await(() -> text(R.id.tvMinimumTime).length() > 0, 10000));
        // replaceFirst drops the first " | " segment of the details text, so only the stop,
        // summary and route are compared.
        assertEquals("Hourly (2h 30m) | Stop #1 | Westbend General Hospital | Sedan  |  2 hours 30 mins  |  " + STATION + " to " + MALL,
                text(R.id.tvHourly) + " | " + AppRun.texts(screen.findViewById(R.id.llNewResDetails)).replaceFirst(".*?\\| ", ""));
        // 2.5 hours at 45.00 an hour and the 1.50 booking fee; the hourly rate and the 2-hour minimum.
        assertEquals("Estimated Total | USD $114.00 | USD $45.00 | 2 hours", AppRun.texts(screen.findViewById(R.id.llRateInfo)));
        assertEquals("Number of Passengers (3)", text(R.id.tvNumberOfPassengersHint));

        // buildBookingRequest is called directly, so what would be sent is checked without
        // booking.
        String sent = new Gson().toJson(form.buildBookingRequest().getBooking());
        // Each fragment must appear verbatim, so key order inside a fragment matters; the general
        // notes close the booking object, while the stop's notes sit inside stopAddresses.
        for (String part : new String[]{"\"stopAddresses\":[{\"locationType\":0,", "\"address\":\"Westbend General Hospital\"",
                "\"notes\":\"Wait 5 min\"", "\"rideOptions\":[{\"id\":\"costCenter\",\"label\":\"Cost center\",\"value\":\"100\"}]",
                "\"passengerCount\":3", "\"hourly\":1", "\"hourlyMinutes\":150", "\"notes\":\"Ring twice\"}"}) {
            assertTrue(part + " in " + sent, sent.contains(part));
        }
    }

    /** Each check stops the booking with its message, in the order the screen checks them. */
    @Test
    public void validationStopsTheBookingWithItsMessage() throws Exception {
        open(null);
        screen.findViewById(R.id.btnRequestPickup).performClick();
        // The pickup is checked first, before any location has been set.
        assertEquals("Please enter a Pickup Location.", alert());
        pickupAndDropoff();

        // A stop added but not chosen, then removed.
        screen.findViewById(R.id.ivAddStop).performClick();
        // The picker intent is taken off the queue and never answered, so Stop #1 stays empty.
        shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.btnRequestPickup).performClick();
        assertEquals("Please enter a Stop Location for Stop #1", alert());
        // R.id.btn removes the last stop, taking the empty stop away before the next check.
        screen.findViewById(R.id.btn).performClick();

        screen.findViewById(R.id.btnRequestPickup).performClick();
        assertEquals("Please fill in the required field: Cost center", alert());
        screen.findViewById(R.id.llOtherFields).performClick();
        popup().findViewById(R.id.llProviderField).performClick();
        // Gson's default lenient parsing accepts the single quotes.
        RideOption filled = new Gson().fromJson("{'id':'costCenter','value':'200'}", RideOption.class);
        // The result carries the field list under prfList as an ArrayList.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("prfList", new ArrayList<>(Arrays.asList(filled))));
        popup().findViewById(R.id.btnPopupDone).performClick();

        screen.findViewById(R.id.llPassengerName).performClick();
        ((EditText) popup().findViewById(R.id.etNumberOfPassengers)).setText("5");
        popup().findViewById(R.id.btnPopupDone).performClick();
        screen.findViewById(R.id.btnRequestPickup).performClick();
        // 5 passengers is outside the 1 to 4 allowed for Sedan, the type chosen when the screen
        // opens.
        assertEquals("Number of Passengers for Sedan must be from 1 to 4.", alert());

        // A card that expired last month (Calendar's months count from 0).
        screen.findViewById(R.id.llPaymentInfo).performClick();
        Calendar now = Calendar.getInstance();
        // The expiry month is Calendar.MONTH, which counts from 0, so in March it is 2, meaning
        // February of this year.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("PAYMENT_METHOD_TYPE", PaymentLabels.getCreditCardType(screen)).putExtra("CREDIT_CARD_NUMBER", "4111111111111111")
                .putExtra("CREDIT_CARD_EXP_MONTH", now.get(Calendar.MONTH)).putExtra("CREDIT_CARD_EXP_YEAR", now.get(Calendar.YEAR)));
        screen.findViewById(R.id.btnRequestPickup).performClick();
        assertEquals("The credit card has expired.", alert());
        // No check let a booking through, so the server sent no e-mail.
        assertEquals("[]", server.getOutbox().toString());
    }

    /**
     * The pickup time: the lead time at open, then a vehicle's ETA: the first one sets it, a later ETA moves it
     * forward with a notice, an earlier one leaves it.
     */
    @Test
    public void etaMovesThePickupTime() throws Exception {
        open(null);
        // With no ETA, the pickup time is the settings' 30-minute lead, within one minute.
        assertEquals(30, minutesAhead(text(R.id.tvBookRideTimeData)), 1);

        // The ETAs come in the order Sedan, Van, SUV; the list below still shows Sedan, SUV, Van.
        ArrayList<VehicleEta> etas = new Gson().fromJson("[{'id':'Sedan','name':'Car 12','eta':'5 mins ','etaMinutes':5},"
                + "{'id':'Van','name':'Van 8','eta':'1 hour 10 mins ','etaMinutes':70},"
                + "{'id':'SUV','name':'SUV 3','eta':'40 mins ','etaMinutes':40}]", new TypeToken<ArrayList<VehicleEta>>() {}.getType());
        Intent intent = new Intent().putExtra("pickupLocation", AppUtils.newAddress()).putExtra("vehicleType", "Sedan")
                .putExtra("listVehicleEtaItems", etas);
        // Opening with a pickup, a vehicle type and ETAs makes the Sedan's 5 minutes the pickup
        // lead.
        open(intent);
        assertEquals(5, minutesAhead(text(R.id.tvBookRideTimeData)), 1);
        assertEquals("Sedan | 4 | ETA 5 mins  | SUV | 6 | ETA 40 mins  | Van | 7",
                AppRun.texts(screen.findViewById(android.R.id.list)));
        pickupAndDropoff();

        String before = text(R.id.tvBookRideTimeData);
        // Vehicle id 3 is the Van, list row 2; its 70-minute ETA is later than the current pickup,
        // so the time moves with a notice.
        choose("3");
        assertEquals(70, minutesAhead(text(R.id.tvBookRideTimeData)), 1);
        SimpleDateFormat at = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
        assertEquals("Pickup Time was changed from " + at.format(TIME.parse(before)) + " to "
                + at.format(TIME.parse(text(R.id.tvBookRideTimeData))) + " because the ETA for Van 8 is 1 hour 10 mins .", alert());
        // The chosen type is marked in the list.
        ListView list = screen.findViewById(android.R.id.list);
        // Row 2 is the Van, the type just chosen.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.vActivated).getVisibility());

        // Dismissed so alert() gives an empty string unless a new alert is shown.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String moved = text(R.id.tvBookRideTimeData);
        // Vehicle id 2 is the SUV; its 40 minutes is earlier than the 70 already set, so the time
        // stays and no alert appears.
        choose("2");
        assertEquals(moved, text(R.id.tvBookRideTimeData));
        assertEquals("", alert());
    }

    /** Rates one type at a time (account code 0): the estimate is the chosen type's fare after every dropoff change. */
    @Test
    public void estimateIsTheChosenTypesOnEveryDropoffChange() throws Exception {
        // Setting the account code to 0 makes the screen rate only the chosen type.
        vary("\"code\":1", "\"code\":0");
        open(null);
        pickupAndDropoff();
        choose("3");
        ListView list = screen.findViewById(android.R.id.list);
        // Six dropoffs in a row each must give a new estimate equal to the Van row's figure.
        for (int i = 1; i <= 6; i++) {
            String before = rate();
            // Each dropoff sits 0.02 degrees further north, from 40.02 to 40.12, so every change
            // alters the route and the fare.
            place(R.id.llDropoffLocation, "Dropoff " + i, 40.0 + 0.02 * i, -82.9988);
            // loading must be false, so the figure compared is the reply for this dropoff and not
            // a load still running.
            assertTrue("change " + i + ": " + rate() + " for " + AppRun.texts(list.getChildAt(2)), AppRun.await(() -> !AppUtils.loading
                    && !rate().equals(before) && AppRun.texts(list.getChildAt(2)).equals("Van | 7 | " + rate()), 10000));
        }
    }

    /**
     * A stop picked again, twice, keeps its place: the route runs through the current stops in their order.
     * Remove Last Stop then removes Stop #2 (with no stops it does nothing).
     */
    @Test
    public void editedStopKeepsItsPlaceInTheRoute() throws Exception {
        open(null);
        // Clicked before any stop exists, Remove Last Stop changes nothing.
        screen.findViewById(R.id.btn).performClick();
        pickupAndDropoff();
        LatLng[] at = {new LatLng(39.972, -83.015), new LatLng(39.985, -82.975), new LatLng(39.966, -83.003),
                new LatLng(39.952, -83.008)};
        for (int i = 0; i < 4; i++) {
            // Stops #1 and #2 are added; then Stop #1's row (view id 0) is picked again, twice.
            screen.findViewById(i < 2 ? R.id.ivAddStop : 0).performClick();
            Intent stop = new Intent().putExtra("STREET_ON_MAP", "Stop " + i).putExtra("NOTES", "")
                    .putExtra("COORDINATE", new Coordinate(at[i].latitude, at[i].longitude));
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, stop);
        }
        // The route is redrawn asynchronously; it is current once it passes through at[3].
        assertTrue(AppRun.await(() -> lines.get(lines.size() - 1).getPoints().contains(at[3]), 10000));
        List<LatLng> route = lines.get(lines.size() - 1).getPoints();
        // at[2] is gone from the route (index -1), and at[3] comes before at[1], so the edited
        // Stop #1 still precedes Stop #2.
        assertEquals("-1 true", route.indexOf(at[2]) + " " + (route.indexOf(at[3]) < route.indexOf(at[1])));
        screen.findViewById(R.id.btn).performClick();
        // After the removal the route keeps Stop #1 (at[3]) and no longer passes Stop #2 (at[1]).
        assertTrue(AppRun.await(() -> lines.get(lines.size() - 1).getPoints().contains(at[3])
                && !lines.get(lines.size() - 1).getPoints().contains(at[1]), 10000));
    }

    /** A rate reply of -100 has no fare, only its description, which the estimate shows. */
    @Test
    public void rateWithoutFareShowsItsDescription() {
        open(null);
        // The fragment's private rate callback is called directly with a -100 reply, with no
        // request to the server.
        RideService.ResultCallback rates = ReflectionHelpers.getField(form, "rateCallback");
        rates.onResult(new Gson().fromJson("{'code':-100,'rateText':'Quoted on request'}", RateEstimate.class));
        assertEquals("Quoted on request", rate());
    }

    /** The form opens from an address extra without a pickup location (the address is parsed), under settings with no extra fields. */
    @Test
    public void formOpensFromAnAddressExtraAndSettingsWithoutExtraFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // The pattern matches the first extraFields array, which must hold no ']' inside, and
        // replaces it with null.
        prefs.edit().putString("SETTINGS", prefs.getString("SETTINGS", "").replaceFirst("\"extraFields\":\\[[^\\]]*\\]", "\"extraFields\":null")).commit();
        // Only an address string is passed; the screen splits it into number and street for the
        // pickup.
        open(new Intent().putExtra("addressString", "12 Elm Street, Westbend, OH 43215"));
        String sent = new Gson().toJson(form.buildBookingRequest().getBooking());
        assertTrue(sent, sent.contains("\"number\":\"12\",\"street\":\"Elm Street\""));
    }

    /** The passenger popup opens for a passenger with no last name, and again after New Passenger was chosen and not saved. */
    @Test
    public void passengerPopupOpensWithoutALastName() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // The assert guards the replace below, which would otherwise change nothing unnoticed.
        assertTrue(prefs.getString("PROFILE", "").contains("\"lastName\":\"Carter\""));
        prefs.edit().putString("PROFILE", prefs.getString("PROFILE", "").replace("\"lastName\":\"Carter\"", "\"lastName\":\"\"")).commit();
        open(null);
        screen.findViewById(R.id.llPassengerName).performClick();
        View passenger = popup();
        assertEquals("Ann", ((TextView) passenger.findViewById(R.id.etPassengerFirstName)).getText().toString());
        ((Spinner) passenger.findViewById(R.id.spinnerBookerProfile)).setSelection(1);
        // The spinner's selection callback runs on the main looper, so the looper is run before
        // the popup is opened again.
        AppRun.idleFor(200);
        screen.findViewById(R.id.llPassengerName).performClick();
        View again = popup();
        // The reopened popup still shows New Passenger's empty name fields.
        assertEquals("", AppRun.texts(again.findViewById(R.id.etPassengerFirstName)) + AppRun.texts(again.findViewById(R.id.etPassengerLastName)));
        // Back to the user's own details.
        ((Spinner) again.findViewById(R.id.spinnerBookerProfile)).setSelection(0);
        AppRun.idleFor(200);
        assertEquals("Ann", ((TextView) again.findViewById(R.id.etPassengerFirstName)).getText().toString());
    }

    /** The vehicle type chooser (request 2105) started from the list, answered with this type. */
    private void choose(String vehicleId) {
        ListView list = screen.findViewById(android.R.id.list);
        // Clicking any row starts the chooser; row 0 is used, and the chosen type comes only from
        // the answer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("VEHICLE_ID", vehicleId));
        // Gives the screen time to apply the type and any new pickup time before the caller
        // checks.
        AppRun.idleFor(300);
    }

    /** The stand-in's directions through a stop, and a long one: the route's points and its estimate. */
    @Test
    public void routeParsedFromTheDirectionsReply() throws Exception {
        // The marker comes from the mocked delegate built in map(), so its position is the one
        // given in the options.
        Marker stop = map.addMarker(new MarkerOptions().position(new LatLng(39.972, -83.015)));
        DirectionsJsonParser parser = new DirectionsJsonParser();
        // downloadUrl fetches the directions reply from the server on the test thread, so no wait
        // is needed.
        JSONObject near = new JSONObject(AppUtils.downloadUrl(AppUtils.buildDirectionsUrl(new LatLng(39.9612, -82.9988),
                new LatLng(39.94, -83.02), new ArrayList<>(Arrays.asList(stop)), null)));
        List<List<HashMap<String, String>>> routes = parser.parseRoutes(near);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> points = routes.get(0);
        assertEquals(22, points.size());
        // Point 0 is the pickup, point 10 the stop and point 21, the last, the dropoff.
        assertEquals("39.9612 -82.9988 | 39.972 -83.015 | 39.94 -83.02", points.get(0).get("lat") + " " + points.get(0).get("lng")
                + " | " + points.get(10).get("lat") + " " + points.get(10).get("lng")
                + " | " + points.get(21).get("lat") + " " + points.get(21).get("lng"));
        // The estimates are distance text, duration text, then whole hours and minutes: 8 mins
        // gives 0 and 8.
        assertEquals("[3.4 mi, 8 mins, 0, 8]", parser.parseEstimates(near).toString());

        JSONObject far = new JSONObject(AppUtils.downloadUrl(AppUtils.buildDirectionsUrl(new LatLng(39.9612, -82.9988),
                new LatLng(40.9612, -82.9988), null, null)));
        // One degree north gives 69.1 miles, and 2 hours 47 mins splits into 2 and 47.
        assertEquals("[69.1 mi, 2 hours 47 mins, 2, 47]", parser.parseEstimates(far).toString());
    }

    /** -300 offers another pickup time and books at it when accepted; another failure shows its message. */
    @Test
    public void bookingReplyCodes() throws Exception {
        // Turns the Cost center field optional so only the pickup time decides the reply.
        vary("\"required\":true", "\"required\":false");
        open(null);
        pickupAndDropoff();
        screen.findViewById(R.id.llBookRideTime).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String day = new SimpleDateFormat("MMM dd, yyyy").format(yesterday.getTime());
        // The row is checked by its date only, since the time part is not set here.
        assertTrue(AppRun.await(() -> text(R.id.tvBookRideTimeData).startsWith(day), 2000));

        screen.findViewById(R.id.btnRequestPickup).performClick();
        // The server's -300 reply shows this question with another pickup time.
        assertTrue(AppRun.await(() -> alert().contains("is not available.  Do you want to book for"), 10000));
        assertTrue(alert().startsWith("The requested pickup time of\n"));
        // Accepting books again at the offered time, which the row and the confirmation then show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.await(() -> popup().findViewById(R.id.btnConfirmationOk) != null, 10000));
        long ahead = minutesAhead(text(R.id.tvBookRideTimeData));
        assertTrue(ahead + " minutes", ahead >= 15 && ahead <= 21);
        assertEquals("WB1000 " + text(R.id.tvBookRideTimeData), ((TextView) popup().findViewById(R.id.tvConfirmationResNumber)).getText()
                + " " + ((TextView) popup().findViewById(R.id.tvConfirmationPickupTime)).getText());

        // Booked again with a booking server that no longer knows the session: 103.
        AppRun.servers();
        screen.findViewById(R.id.btnRequestPickup).performClick();
        assertTrue(AppRun.await(() -> alert().equals("Invalid or expired session token"), 10000));
        assertEquals("New Reservation", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /** The drawer menu and the screen's links open their screens. */
    @Test
    public void menuAndLinksOpenTheirScreens() throws Exception {
        open(null);
        // The menu button lives in the action bar's custom view, not in the activity layout.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.btnMenu).performClick();
        // The drawer slides in as frames are drawn.
        for (int frame = 0; frame < 3; frame++) {
            // Each 400 ms of idle time lets the drawer animation move on before the frame is
            // shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            AppRun.show(screen, "book-ride-menu");
        }
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        ListView menu = screen.findViewById(R.id.lst_menu_items);
        // Row 0 is never clicked, so opened[0] stays null in the expected list.
        String[] opened = new String[menu.getCount()];
        for (int i = 1; i < menu.getCount(); i++) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            // Each click starts one activity, and getNextStartedActivity takes it off the queue
            // before the next row.
            opened[i] = shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName();
        }
        assertEquals("[null, .FindACarActivity, .MyActiveRidesActivity, .LocateMyDriverOnMapActivity, .MyPaymentMethodsActivity, "
                + ".ChangePasswordActivity, .CompanyInfoActivity]", Arrays.toString(opened).replace("com.tornelix.gw.activity", ""));
        screen.findViewById(R.id.rlUpcomingTripDetails).performClick();
        // The upcoming-trip row opens that trip's details with its reservation number.
        assertEquals("WB901", shadowOf(screen).getNextStartedActivity().getStringExtra("RES_NO"));
    }
}
