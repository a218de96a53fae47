/*
 * Runs RideService requests under Robolectric against the BookingServer that AppRun starts for
 * each test, and checks that each callback gets a result of the expected class and code. Each test
 * signs in with a reference number and PIN to get a session token, then works through one area:
 * sign-in, account, rides, payments, locations, rates or reference data. It checks the returned
 * objects and also what the service leaves in the app's SharedPreferences, in SessionManager and
 * in the static AppUtils fields. Calls made with empty request objects check the failure path: the
 * exact result class, a numeric code and a non-empty message.
 */
package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import app.booking.model.*;
import app.booking.core.model.*;
import app.core.common.model.*;

import com.google.gson.Gson;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.RideService.ResultCallback;
import com.tornelix.gw.utils.SessionManager;

import app.vehicle.adapter.WorkflowVehicleTypeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.Consumer;

import stubs.server.BookingServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Every RideService call reaches the booking stand-in and comes back typed to its callback. */
@RunWith(RobolectricTestRunner.class)
public class RideServiceTest {

    /**
     * API key passed to every call that takes one.
     */
    private static final String KEY = "YOUR_API_KEY";
    /**
     * Handle returned by AppRun.servers(); account() reads the e-mails it recorded through
     * getOutbox().
     */
    private BookingServer server;
    /**
     * A fully set-up LoginActivity, used as the Activity and Context argument of every RideService
     * call.
     */
    private Activity screen;
    /**
     * The RideService singleton, which outlives each test in the process; setUp resets its cached
     * field for that reason.
     */
    private RideService rs;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started here and stopped in tearDown, so each test talks to a fresh server.
        server = AppRun.servers();
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        rs = RideService.getInstance();
        // A new process has a new RideService: forget the session manager of an earlier test's app.
        Field sm = RideService.class.getDeclaredField("sessionManager");
        // setAccessible lets the reflective write go through whatever access modifier the field
        // has.
        sm.setAccessible(true);
        sm.set(rs, null);
        // Must be the file the service writes to; otherwise token() only sees its default and
        // every session assertion fails.
        prefs = screen.getSharedPreferences("PREFS_FILE" + screen.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Stops what setUp started.
        AppRun.stopServers();
        // typeAdapter is static and rates() sets it; left in place, it would change how a later
        // getRates call hands out rates.
        AppUtils.typeAdapter = null;
    }

    /**
     * Runs one asynchronous request and blocks for its result. The lambda writes into a
     * one-element array because a lambda can only capture effectively final locals. AppRun.await
     * polls for up to 15000 ms, and the test fails with "no callback" if nothing arrives.
     */
    private ApiResult call(Consumer<ResultCallback> request) {
        ApiResult[] out = new ApiResult[1];
        request.accept(r -> out[0] = r);
        assertTrue("no callback", AppRun.await(() -> out[0] != null, 15000));
        return out[0];
    }

    /**
     * getClass() with assertSame needs the exact class, so a subclass fails. The server's message
     * serves as the assertion text, so a wrong code shows why the call failed.
     */
    private static void assertFails(ApiResult result, Class<?> type, int code) {
        assertSame(type, result.getClass());
        assertEquals(result.getMessage(), code, result.getCode());
        assertFalse(result.getMessage().isEmpty());
    }

    /**
     * Reference-number sign-in. The cast throws if the service hands back some other ApiResult
     * type.
     */
    private LoginResult login(String reference, String pin) {
        LoginRequest request = new LoginRequest();
        request.setApiKey(KEY);
        request.setReferenceNumber(reference);
        request.setPin(pin);
        return (LoginResult) call(cb -> rs.loginWithDeviceIdCheckProfile(screen, cb, request));
    }

    /**
     * An empty string means no session token is stored.
     */
    private String token() {
        return prefs.getString("SESSION_TOKEN", "");
    }

    @Test
    public void signIn() {
        // Correct reference and PIN: the tests treat code 999 as success, and the token returned
        // equals the one saved in preferences.
        LoginResult ann = login("WB-1001", "1234");
        assertEquals(999, ann.getCode());
        assertEquals("Ann Carter", ann.getProfileName());
        assertEquals(ann.getToken(), token());
        assertEquals("Ann", SessionManager.getInstance(screen).getPassenger().getFirstName());
        // The sign-in keeps the provider's settings and Ann's linked profile.
        assertEquals(3, SessionManager.getInstance(screen).getVehicleTypes().size());
        // Concatenation puts the customer type and the first companion's name into a single
        // assertion, so "1 Ben Carter" means type 1 plus that companion.
        assertEquals("1 Ben Carter", AppUtils.customerType + " " + AppUtils.companions.get(0).getFirstName() + " "
                + AppUtils.companions.get(0).getLastName());

        // The token is cleared first so that only saveSession can restore it. saveSession takes no
        // callback, so the write is awaited by polling.
        SessionManager.getInstance(screen).saveToken("");
        rs.saveSession(screen, KEY, ann.getToken());
        assertTrue(AppRun.await(() -> ann.getToken().equals(token()), 10000));

        // Device-id sign-in through the second variant, for a different account. Its user id is
        // "102", and customerType and companions are reset to 0 and an empty list, which shows
        // that a later sign-in overwrites these statics.
        LoginRequest byDevice = new LoginRequest();
        byDevice.setDeviceId("device-raj-1");
        byDevice.setPin("4321");
        LoginResult raj = (LoginResult) call(cb -> rs.loginWithDeviceIdCheckProfile2(screen, cb, byDevice));
        assertEquals("102", raj.getUserId());
        assertEquals("Raj", SessionManager.getInstance(screen).getPassenger().getFirstName());
        assertEquals("0 []", AppUtils.customerType + " " + AppUtils.companions);

        // These requests carry nothing the app sets: the stand-in answers them with a failure.
        assertFails(call(cb -> rs.loginWithEmailAddressCheckProfile(screen, cb, new EmailLoginRequest())), LoginResult.class, 109);
        assertFails(call(cb -> rs.loginWithEmailAddressProfileChoice(screen, cb, new EmailProfileChoiceRequest())), LoginResult.class, 109);
        // The two new-user paths fail with code 100, while the e-mail paths above fail with 109.
        assertFails(call(cb -> rs.loginAsNewUserCheckProfile(screen, cb, new NewUserLoginRequest())), LoginResult.class, 100);
        assertFails(call(cb -> rs.loginAsNewUserProfileChoice(screen, cb, new ProfileChoiceRequest())), LoginResult.class, 100);

        // Logging out with the device account's token succeeds, clears the stored token and marks
        // the session settings invalid.
        assertEquals(999, call(cb -> rs.logoutUser(screen, cb, KEY, raj.getToken())).getCode());
        assertEquals("", token());
        assertFalse(SessionManager.getInstance(screen).getSettings().isSessionValid());
    }

    @Test
    public void account() {
        String token = login("WB-1001", "1234").getToken();
        RideField who = new RideField();
        who.setApiKey(KEY);
        who.setSessionToken(token);
        // RideField carries the key and the session token; the result comes back as RideInfo2.
        RideInfo2 info = (RideInfo2) call(cb -> rs.getUserInfo(screen, cb, who, true));
        assertEquals("ann.carter@example.com", info.getProfile().getEmail());

        RegistrationRequirements needs = (RegistrationRequirements)
                call(cb -> rs.getRegistrationRequirements(screen, KEY, "1001", cb));
        assertTrue(needs.isRequired());
        assertEquals(needs.getRequirements(), AppUtils.registrationRequirements);
        assertEquals("E-mail address", AppUtils.registrationRequirements.get(2));

        // EmailRequest takes its token and reservation number as public fields.
        EmailRequest mail = new EmailRequest();
        mail.token = token;
        mail.resNumber = "WB901";
        assertEquals(999, call(cb -> rs.sendEmailConfirmation(screen, cb, mail)).getCode());
        // Each outbox entry starts with the recipient, then a colon, then the subject with the
        // reservation number.
        assertTrue(server.getOutbox().get(0).startsWith("ann.carter@example.com: Booking confirmation WB901"));

        // Empty requests fail: updating user info or the password gives 103, a password reset
        // gives 109.
        assertFails(call(cb -> rs.updateUserInfo(screen, cb, new UpdateUserInfoRequest(), true)), ApiResult.class, 103);
        assertFails(call(cb -> rs.resetUserPassword(screen, cb, new PasswordResetRequest())), ApiResult.class, 109);
        assertFails(call(cb -> rs.updateUserPassword(screen, cb, new UpdatePasswordRequest())), ApiResult.class, 103);
    }

    /**
     * Only the type (0) and the coordinates are set; this is enough for booking and for rate
     * requests.
     */
    private static Address2 place(double lat, double lng) {
        Address2 address = new Address2();
        address.setType(0);
        address.setLocation(new Coordinate(lat, lng));
        return address;
    }

    @Test
    public void rides() {
        String token = login("WB-1001", "1234").getToken();
        BookingDetails trip = new BookingDetails();
        // Pickup is 86400000 ms, one day, ahead of now.
        trip.setPickupDate(new Date(System.currentTimeMillis() + 86400000L));
        trip.setPickup(place(39.9650, -83.0010));
        trip.setDropoff(place(39.9400, -83.0200));
        trip.setVehicleId("1");
        BookingHolder holder = new BookingHolder();
        holder.setApiKey(KEY);
        holder.setUserToken(token);
        holder.setDetails(trip);
        ActiveReservation booked = (ActiveReservation) call(cb -> rs.bookRide(screen, cb, holder));
        assertEquals("WB1000", booked.getResNumber());
        // Times are compared in whole seconds, so the milliseconds need not survive the round
        // trip.
        assertEquals(trip.getPickupDate().getTime() / 1000, booked.getPickupTime().getTime() / 1000);

        RideRequest next = new RideRequest();
        next.setSessionToken(token);
        // The upcoming ride is the reservation just booked, and its pickup date matches the
        // booking to the second.
        RideFieldLabel upcoming = (RideFieldLabel) call(cb -> rs.getUpcomingRideDetail(screen, cb, next, KEY, token));
        assertEquals("WB1000", upcoming.getReservationNo());
        assertEquals(2, upcoming.getUpcomingCount());
        assertEquals(trip.getPickupDate().getTime() / 1000, upcoming.getRideInfo().getPickupDate().getTime() / 1000);

        // The session token goes in the cardToken field. Gson's fromJson parses leniently, which
        // accepts the unquoted keys and single-quoted values.
        BookingRequest2 linked = new BookingRequest2();
        linked.setCardToken(token);
        linked.setCompanion(new Gson().fromJson("{firstName:'Ben',lastName:'Carter'}", Companion.class));
        BookingResult ben = (BookingResult) call(cb -> rs.getLinkedProfileDetail(screen, cb, linked));
        assertEquals("ben.carter@example.com", ben.getPassenger().getEmail());
        assertEquals(2, ben.getRatePlans().size());

        // Each empty request fails with 103, and the failure keeps the method's own result class:
        // ActiveReservation for changeRide and getActiveRideStatus, RideFieldLabel for
        // getRideDetails, plain ApiResult for the rest.
        assertFails(call(cb -> rs.cancelRide(screen, cb, new CancelRideRequest())), ApiResult.class, 103);
        assertFails(call(cb -> rs.changeRide(screen, cb, new ChangeRideRequest())), ActiveReservation.class, 103);
        assertFails(call(cb -> rs.getRideDetails(screen, cb, new RideDetailsRequest())), RideFieldLabel.class, 103);
        assertFails(call(cb -> rs.getRidesList(screen, cb, new RidesListRequest(), true)), ApiResult.class, 103);
        assertFails(call(cb -> rs.getActiveRideStatus(screen, cb, new ActiveRideStatusRequest(), true)), ActiveReservation.class, 103);
        assertFails(call(cb -> rs.getRideFinalActions(screen, cb, new RideFinalActionsRequest(), true)), ApiResult.class, 103);
        assertFails(call(cb -> rs.submitRideFinalActions(screen, cb, new FinalActionsRequest(), KEY, token)), ApiResult.class, 103);
        assertFails(call(cb -> rs.submitRideReviewRatings(screen, cb, new ReviewRatingsRequest(), KEY, token)), ApiResult.class, 103);
        assertFails(call(cb -> rs.requestRideReceipt(screen, cb, new ReceiptRequest())), ApiResult.class, 103);
    }

    @Test
    public void payments() {
        String token = login("WB-1001", "1234").getToken();
        PaymentListResult list = (PaymentListResult) call(cb -> rs.getUserPaymentMethods(screen, cb, KEY, token, true));
        assertEquals(2, list.getPaymentMethods().size());
        // The default method is the second entry, not the first.
        PaymentMethod visa = list.getPaymentMethods().get(1);
        assertTrue(visa.isDefault());
        assertEquals("4242424242424242", visa.getCardNumber());

        assertFails(call(cb -> rs.insertUserPaymentMethod(screen, cb, new InsertPaymentRequest(), KEY, token)), ApiResult.class, 103);
        assertFails(call(cb -> rs.updateUserPaymentMethod(screen, cb, new UpdatePaymentRequest(), KEY, token)), ApiResult.class, 103);
        assertFails(call(cb -> rs.deleteUserPaymentMethod(screen, cb, new DeletePaymentRequest(), KEY, token)), ApiResult.class, 103);
    }

    @Test
    public void locations() {
        String token = login("WB-1001", "1234").getToken();
        // For the saved-locations call only the message is checked; for the pick list
        // ("costCenter") only the success code.
        assertEquals("Saved locations", call(cb -> rs.getUserLocationsAll(screen, cb, KEY, token)).getMessage());
        assertEquals(999, call(cb -> rs.getUserRideFieldPickList(screen, cb, KEY, token, "costCenter")).getCode());

        BookingRequest3 near = new BookingRequest3();
        near.setToken(token);
        near.setLocation(new Coordinate(39.9630, -82.9980));
        // Vehicle types form one '|'-separated string with a trailing separator; two ETAs come
        // back, the first for "Sedan".
        near.setVehicleTypes("Sedan|SUV|");
        RateDescription etas = (RateDescription) call(cb -> rs.getVehiclesNearLocation(screen, cb, near));
        assertEquals(2, etas.getVehicleEtas().size());
        assertEquals("Sedan", etas.getVehicleEtas().get(0).getId());
        assertEquals("Car 12", etas.getVehicleEtas().get(0).getName());
        // eta is read as a public field.
        assertEquals("1 min", etas.getVehicleEtas().get(0).eta);

        assertFails(call(cb -> rs.getUserRecentLocations(screen, cb, new RecentLocationsRequest())), ApiResult.class, 103);
        assertFails(call(cb -> rs.updateUserLocation(screen, cb, new UpdateLocationRequest(), KEY, token)), ApiResult.class, 103);
        assertFails(call(cb -> rs.deleteUserLocation(screen, cb, new DeleteLocationRequest(), KEY, token)), ApiResult.class, 103);
    }

    @Test
    public void rates() {
        String token = login("WB-1001", "1234").getToken();
        AppSettings settings = new AppSettings();
        settings.setCardToken(token);
        BookingDetails trip = new BookingDetails();
        trip.setPickup(place(39.9650, -83.0010));
        trip.setDropoff(place(39.9980, -82.8920));
        settings.setDetails(trip);
        // A new AppSettings already has a location object; vehicle type "2" is the one whose rate
        // text starts with "SUV ".
        settings.getLocation().setVehicleTypeId("2");
        RateEstimate suv = (RateEstimate) call(cb -> rs.getRate(screen, cb, settings));
        assertEquals("USD", suv.getCurrencyCode());
        assertEquals(65.0, suv.getHourlyAmount(), 0);
        // The total is the rate plus 1.5, checked to within 0.001.
        assertEquals(suv.getRate() + 1.5, suv.getTotal(), 0.001);
        assertTrue(suv.getRateText().startsWith("SUV "));

        // With no booking screen's list the rates land in the session's types.
        ArrayList<VehicleType> types = SessionManager.getInstance(screen).getVehicleTypes();
        call(cb -> rs.getRates(screen, settings, cb));
        // With no adapter set, three rates arrive and the second session type gets "USD $13.50".
        assertEquals("3 USD $13.50", AppUtils.rates.size() + " " + types.get(1).rate);
        // With an adapter holding the session's own VehicleType objects, getRates writes rate,
        // hourly rate and minimum hours into those same objects, which the asserts read through
        // types.
        AppUtils.typeAdapter = new WorkflowVehicleTypeAdapter(screen, null, "1", settings, new ArrayList<>());
        for (VehicleType t : types) AppUtils.typeAdapter.addItem(t);
        call(cb -> rs.getRates(screen, settings, cb));
        assertEquals(3, AppUtils.rates.size());
        // The loading flag is cleared once the rates have arrived.
        assertFalse(AppUtils.loading);
        assertEquals("USD $9.50", types.get(0).rate);
        assertEquals("USD $45.00/hr", types.get(0).hourlyRate);
        assertEquals("3 hour minimum", types.get(2).minimumHours);
        // assertSame: each rate entry links to the very VehicleType object, not to a copy.
        assertSame(types.get(1), AppUtils.rates.get(1).vehicleType);
    }

    @Test
    public void referenceData() {
        String token = login("WB-1001", "1234").getToken();
        // The granted permission and the last known fused location give the airport sync a
        // position from which to rank nearby airports.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.FUSED_PROVIDER);
        here.setLatitude(39.8200);
        here.setLongitude(-82.9300);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.FUSED_PROVIDER, here);

        // These static lists persist across tests in the JVM, so they are emptied before the
        // expected size of 3 is checked.
        AppUtils.airports.clear();
        AppUtils.nearbyAirports.clear();
        ReferenceSyncRequest airlines = new ReferenceSyncRequest();
        airlines.setSessionToken(token);
        // These three calls take no callback, so the test detects completion by polling
        // preferences and the list sizes.
        rs.getAirlinesList(screen, KEY, token, airlines);
        SessionRequest meet = new SessionRequest();
        meet.setSessionToken(token);
        rs.getMeetPointsList(screen, KEY, token, meet);
        ProviderSyncRequest airports = new ProviderSyncRequest();
        airports.setSessionToken(token);
        rs.getAirportsList(screen, airports, null);
        assertTrue(AppRun.await(() -> prefs.contains("AIRLINES") && prefs.contains("MEET_POINTS")
                && AppUtils.airports.size() == 3 && AppUtils.nearbyAirports.size() == 3, 15000));

        // The lists are stored as raw response JSON, including the success code.
        assertTrue(prefs.getString("AIRLINES", "").contains("\"code\":999"));
        assertTrue(prefs.getString("MEET_POINTS", "").contains("\"code\":999"));
        assertEquals(3, SessionManager.getInstance(screen).getAirports().size());
        assertEquals("Cedar Point Field", AppUtils.airports.get(0).getName());
        assertEquals("Westbend International Airport", AppUtils.airports.get(2).getName());
        // nearbyAirports is ordered by increasing distance from the set location, so it ends with
        // a different airport than AppUtils.airports.
        assertEquals("Cedar Point Field", AppUtils.nearbyAirports.get(0).getName());
        assertEquals("Northvale Regional Airport", AppUtils.nearbyAirports.get(2).getName());
        assertTrue(AppUtils.nearbyAirports.get(1).getDistance() > AppUtils.nearbyAirports.get(0).getDistance());
    }

    @Test
    public void failedCallComesBackWithCodeAndMessage() {
        // A wrong PIN returns code 101 with its message and no token, and nothing is stored.
        LoginResult wrongPin = login("WB-1001", "9999");
        assertEquals(101, wrongPin.getCode());
        assertEquals("Wrong PIN", wrongPin.getMessage());
        assertNull(wrongPin.getToken());
        assertEquals("", token());

        EmailRequest mail = new EmailRequest();
        mail.token = login("WB-1001", "1234").getToken();
        mail.resNumber = "WB999";
        // A valid session but an unknown reservation number gives code 104, with the number in the
        // message.
        ApiResult unknown = call(cb -> rs.sendEmailConfirmation(screen, cb, mail));
        assertEquals(104, unknown.getCode());
        assertEquals("Unknown ride WB999", unknown.getMessage());
    }

    @Test
    public void unreachableServerAnswersMinusOne() {
        // With the servers stopped, no request can connect.
        AppRun.stopServers();
        // Called first, before any call has set up the service's session: the stored meet points stay.
        prefs.edit().putString("MEET_POINTS", "{\"code\":999}").commit();
        rs.getMeetPointsList(screen, KEY, "t", new SessionRequest());
        AppRun.stopServers();
        // The failed sync leaves the stored meet points as they were.
        assertEquals("{\"code\":999}", prefs.getString("MEET_POINTS", ""));
        // Each failed connection still reaches the callback, as the method's own result class with
        // code -1.
        assertFails(login("WB-1001", "1234"), LoginResult.class, -1);
        assertFails(call(cb -> rs.getUserPaymentMethods(screen, cb, KEY, "t", false)), PaymentListResult.class, -1);
        RideField who = new RideField();
        assertFails(call(cb -> rs.getUserInfo(screen, cb, who, false)), RideInfo2.class, -1);
    }
}
