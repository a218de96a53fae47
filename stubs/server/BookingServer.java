// A stand-in for the booking server, for tests and for running the app on this machine. It is not
// the real service: it answers every operation the app's RideService sends (ServiceClient posts
// the request JSON to http://127.0.0.1:8089/<Operation>) from data held in memory, starting from
// booking-data.json beside this file. Nothing is written back to that file.
//
// Reply: {"<OutputName>": {"code": 999, "message": ..., ...}}; 999 is success, any other code
// comes with a message. Failure codes: 100 unknown user, 101 wrong PIN, 102 wrong password,
// 103 bad session token, 104 unknown ride, 105 unknown profile, 106 unknown payment method,
// 107 unknown location, 108 unknown vehicle type, 109 missing or bad input, 110 the ride cannot be
// changed in its state, -300 pickup time not available (with the time offered), -1000 no rate for
// the trip.
//
// Run: java stubs.server.BookingServer [bookingPort=8089] [webPort=8090] [dataFile]
// (starts this server and the web stand-in, WebServer). From tests: BookingServer.start(port, file)
// and stop().
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * All state is the parsed data file plus the sessions map. Handlers change the parsed objects in
 * place and nothing is saved, so every start begins again from the file.
 */
public class BookingServer {

    public static final int DEFAULT_PORT = 8089;
    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "booking-data.json");

    static final int OK = 999;
    static final int UNKNOWN_USER = 100, WRONG_PIN = 101, WRONG_PASSWORD = 102, BAD_TOKEN = 103,
            UNKNOWN_RIDE = 104, UNKNOWN_PROFILE = 105, UNKNOWN_PAYMENT = 106, UNKNOWN_LOCATION = 107,
            UNKNOWN_VEHICLE_TYPE = 108, BAD_INPUT = 109, RIDE_CLOSED = 110, TIME_UNAVAILABLE = -300,
            NO_RATE = -1000;

    // A failed operation: its code and message become the reply.
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // A signed-in session: the user and the profile chosen at login.
    private static final class Session {
        final JsonObject user;
        final JsonObject profile;

        Session(JsonObject user, JsonObject profile) {
            this.user = user;
            this.profile = profile;
        }
    }

    private final HttpServer http;
    private final JsonObject data;
    /**
     * Maps a token to its session. Only logout removes an entry, and a restart loses them all.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Guarded by this object's monitor, like data: handlers run inside synchronized (this), and
     * getOutbox copies under the same lock.
     */
    private final List<String> outbox = new ArrayList<>();
    // operation -> (output name, handler)
    private final Map<String, String> outputs = new LinkedHashMap<>();
    private final Map<String, Function<JsonObject, JsonObject>> handlers = new HashMap<>();

    /**
     * The file is read and every operation registered before the server starts, so no request can
     * meet a half-filled handler map.
     */
    private BookingServer(int port, Path dataFile) throws IOException {
        data = Json.readFile(dataFile);
        registerOperations();
        // Bound to loopback only. Port 0 takes any free port, which getPort then reports, and a
        // backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // One thread: requests are served one at a time, so the data needs no locking.
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.start();
    }

    public static BookingServer start(int port, Path dataFile) throws IOException {
        return new BookingServer(port, dataFile);
    }

    public static BookingServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // HttpServer.stop does not end an executor given through setExecutor. That executor's
        // thread is not a daemon, so without shutdownNow it would keep the JVM running.
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    // Messages the server would have e-mailed (password resets, booking confirmations, receipts),
    // oldest first, as "to: subject: text".
    public synchronized List<String> getOutbox() {
        // A copy, so callers can hold it while requests keep adding mail.
        return new ArrayList<>(outbox);
    }

    // The ride the server holds under this reservation number, as stored (null when none).
    public synchronized JsonObject getRide(String resNumber) {
        // A deep copy, so the caller can change it without touching the server's ride.
        for (JsonObject ride : Json.objects(Json.arr(data, "rides")))
            if (resNumber.equals(Json.str(ride, "resNumber")))
                return ride.deepCopy();
        return null;
    }

    public static void main(String[] args) throws IOException {
        // The arguments are positional, so a data file can only be given after both ports.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : WebServer.DEFAULT_PORT;
        Path file = args.length > 2 ? Paths.get(args[2]) : DEFAULT_DATA;
        BookingServer booking = start(port, file);
        WebServer web = WebServer.start(webPort, file);
        System.out.println("Booking stand-in on http://127.0.0.1:" + booking.getPort()
                + "/, web stand-in on http://127.0.0.1:" + web.getPort() + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        // Leading and trailing slashes are dropped, so '/GetRate/' names GetRate.
        String operation = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Function<JsonObject, JsonObject> handler = handlers.get(operation);
        byte[] body;
        int status;
        // Unknown operations and any method but POST get a plain-text 404, not a wrapped reply.
        if (handler == null || !"POST".equals(exchange.getRequestMethod())) {
            status = 404;
            body = ("No operation " + operation).getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject result;
            try {
                JsonObject request = Json.parseObject(Json.readBody(exchange.getRequestBody()));
                // Handlers hold the same lock as getOutbox and getRide, so a test thread sees each
                // operation either whole or not at all.
                synchronized (this) {
                    result = handler.apply(request);
                }
            } catch (Failure f) {
                // A handler's own failure keeps its code. Failure must be caught before
                // RuntimeException, its superclass.
                result = reply(f.code, f.getMessage());
            } catch (RuntimeException e) {
                // Any other runtime error in parsing or handling becomes BAD_INPUT with the
                // exception's text, and the HTTP status stays 200.
                result = reply(BAD_INPUT, "Bad request: " + e);
            }
            JsonObject wrapper = new JsonObject();
            // Every reply sits under the operation's output name, e.g. {"GetRateResult": {...}}.
            wrapper.add(outputs.get(operation), result);
            status = 200;
            body = Json.GSON.toJson(wrapper).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        // The body is never empty here. HttpServer would take a length of 0 as a chunked reply.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void op(String outputName, Function<JsonObject, JsonObject> handler) {
        // The operation is the output name without a trailing 'Result' or 'Response'.
        // 'GetRateResult' gives 'GetRate', and 'RideReviewSubmitRatingsResponse' gives
        // 'RideReviewSubmitRatings'. A later output name giving the same operation replaces the
        // earlier one.
        String operation = outputName.replaceAll("(Result|Response)$", "");
        outputs.put(operation, outputName);
        handlers.put(operation, handler);
    }

    /**
     * Several sign-in operations share one handler. Its flag says whether the device is to be
     * added to the user (new user) or used to find the user.
     */
    private void registerOperations() {
        // sign-in
        op("UserLoginWithDeviceIdCheckProfileResult", r -> deviceLogin(r, false));
        op("UserLoginWithDeviceIdCheckProfile2Result", r -> deviceLogin(r, false));
        op("UserLoginAsNewUserCheckProfile2Result", r -> deviceLogin(r, true));
        op("UserLoginAsNewUserProfileChoiceResponse", r -> deviceLogin(r, true));
        op("UserLoginWithEmailAddressCheckProfile2Result", this::emailLogin);
        op("UserLoginWithEmailAddressProfileChoiceResult", this::emailLogin);
        op("UserLogoutResult", this::logout);
        op("GetSessionProviderInfoForTokenResult", this::sessionProviderInfo);
        // account
        op("GetUserInfo2Result", this::userInfo);
        op("UpdateUserInfo2Result", this::updateUserInfo);
        op("ResetUserPasswordResult", this::resetPassword);
        op("UpdateUserPassword2Result", this::updatePassword);
        op("GetRegistrationRequirementsResult", this::registrationRequirements);
        op("SendEmailConfirmationResult", this::emailConfirmation);
        // rides
        op("BookRideResult", this::bookRide);
        op("CancelRideResult", this::cancelRide);
        op("ChangeRideResult", this::changeRide);
        op("GetRideDetailsResult", this::rideDetails);
        op("GetRidesListResult", this::ridesList);
        op("GetUpcomingRideDetailResult", this::upcomingRide);
        op("GetActiveRideStatusResult", this::activeRideStatus);
        op("GetRideFinalActionsResult", this::rideFinalActions);
        op("SubmitRideFinalActionsResult", this::submitFinalActions);
        op("RideReviewSubmitRatingsResponse", this::submitRatings);
        op("RequestRideReceipt2Result", this::rideReceipt);
        op("GetLinkedProfileDetailResponse", this::linkedProfile);
        // payments
        op("GetUserPaymentMethodsAllResult", this::paymentMethods);
        op("InsertUserPaymentMethodResult", this::insertPayment);
        op("UpdateUserPaymentMethod2Result", this::updatePayment);
        op("DeleteUserPaymentMethod2Result", this::deletePayment);
        // locations
        op("GetUserLocationsAllResult", this::locations);
        op("GetUserRecentLocationsResult", this::recentLocations);
        op("UpdateUserLocation3Result", this::updateLocation);
        op("DeleteUserLocation2Result", this::deleteLocation);
        op("GetVehiclesNearLocationResult", this::vehiclesNear);
        op("GetUserRideFieldPickList2Result", this::rideFieldPickList);
        // rates
        op("GetRateResult", this::rate);
        op("GetRateMultipleVehicleTypesResult", this::rateMultiple);
        // reference data
        op("GetAirlinesListResult", r -> list(r, "airlines"));
        op("GetAirportsListResult", r -> list(r, "airports"));
        op("GetMeetPointsListResult", r -> list(r, "meetPoints"));
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject reply(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(String message) {
        return reply(OK, message);
    }

    /**
     * Counters live in data under 'counters', each starting at 1 and created on first use. The
     * first ride is WB1 and leaves the 'ride' counter at 2.
     */
    private int nextId(String counter) {
        JsonObject counters = Json.obj(data, "counters");
        if (counters == null) {
            counters = new JsonObject();
            data.add("counters", counters);
        }
        int next = (int) Json.num(counters, counter, 1);
        counters.addProperty(counter, next + 1);
        return next;
    }

    private void mail(String to, String subject, String text) {
        outbox.add(to + ": " + subject + ": " + text);
    }

    private List<JsonObject> users() {
        return Json.objects(Json.arr(data, "users"));
    }

    // The session named by the request's token, under whichever name the request object gives it.
    private Session session(JsonObject request) {
        // The keys are tried in this order, and the first whose value is a live token wins. A
        // stale sessionToken next to a live token still passes.
        for (String key : new String[]{"sessionToken", "token", "cardToken", "userToken"}) {
            String token = Json.str(request, key);
            if (token != null && sessions.containsKey(token))
                return sessions.get(token);
        }
        throw new Failure(BAD_TOKEN, "Invalid or expired session token");
    }

    private static JsonObject profileOf(JsonObject user, String profileId) {
        List<JsonObject> profiles = Json.objects(Json.arr(user, "profiles"));
        // Null, empty or '0' picks the user's first profile. A user with no profiles gets an empty
        // profile that is not stored with the user.
        if (profileId == null || profileId.isEmpty() || profileId.equals("0"))
            return profiles.isEmpty() ? new JsonObject() : profiles.get(0);
        for (JsonObject p : profiles)
            if (profileId.equals(Json.str(p, "profileId")))
                return p;
        throw new Failure(UNKNOWN_PROFILE, "Unknown profile " + profileId);
    }

    private JsonObject signIn(JsonObject user, String profileId) {
        JsonObject profile = profileOf(user, profileId);
        // Each sign-in makes a new random token, and the user's older tokens stay valid.
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, profile));
        JsonObject result = ok("Signed in");
        result.addProperty("token", token);
        result.addProperty("userId", Json.str(user, "userId"));
        result.addProperty("profileId", Json.str(profile, "profileId"));
        result.addProperty("providerId", Json.str(Json.obj(data, "provider"), "providerId"));
        result.addProperty("profileName", (Json.str(profile, "firstName") + " " + Json.str(profile, "lastName")).trim());
        result.addProperty("profileEmail", Json.str(profile, "email"));
        result.addProperty("guest", Json.bool(user, "guest"));
        return result;
    }

    // ---------------------------------------------------------------- sign-in

    // By reference number (the user's own, or a session token the server gave the user earlier,
    // which the app keeps as its reference) or else by device id; then the PIN. A new-user login
    // must name the reference number, and it adds the device to the user.
    private JsonObject deviceLogin(JsonObject r, boolean newUser) {
        String reference = Json.str(r, "referenceNumber");
        String deviceId = Json.str(r, "deviceId");
        JsonObject user = null;
        // Reference numbers are matched first. If several users share one, the last of them wins,
        // since the loop does not stop.
        if (reference != null && !reference.isEmpty()) {
            for (JsonObject u : users())
                if (reference.equals(Json.str(u, "referenceNumber")))
                    user = u;
            // The reference is taken as an earlier session token only when no user has it as a
            // reference number.
            Session earlier = sessions.get(reference);
            if (user == null && earlier != null)
                user = earlier.user;
        }
        // The device id is used only in a returning user's login, and only when the reference
        // found nobody.
        if (user == null && !newUser && deviceId != null && !deviceId.isEmpty())
            for (JsonObject u : users())
                for (JsonElement d : Json.arr(u, "deviceIds"))
                    if (deviceId.equals(d.getAsString()))
                        user = u;
        if (user == null)
            throw new Failure(UNKNOWN_USER, "Unknown user");
        // String.valueOf keeps a user with no pin from throwing here.
        if (!String.valueOf(Json.str(user, "pin")).equals(Json.str(r, "pin")))
            throw new Failure(WRONG_PIN, "Wrong PIN");
        // A new-user login adds the device once, and a repeated login does not add it again.
        if (newUser && deviceId != null && !deviceId.isEmpty()) {
            JsonArray devices = Json.arr(user, "deviceIds");
            if (!devices.contains(new JsonPrimitive(deviceId)))
                devices.add(deviceId);
        }
        return signIn(user, Json.str(r, "profileId"));
    }

    private JsonObject emailLogin(JsonObject r) {
        String email = Json.str(r, "email");
        if (email == null || email.isEmpty())
            throw new Failure(BAD_INPUT, "An e-mail address is required");
        for (JsonObject u : users()) {
            // E-mail matches ignore case, and only the first matching user is tried.
            if (email.equalsIgnoreCase(Json.str(u, "email"))) {
                if (!String.valueOf(Json.str(u, "password")).equals(Json.str(r, "password")))
                    throw new Failure(WRONG_PASSWORD, "Wrong password");
                return signIn(u, Json.str(r, "profileId"));
            }
        }
        throw new Failure(UNKNOWN_USER, "Unknown user");
    }

    private JsonObject logout(JsonObject r) {
        // The session is checked first, so an unknown token gets BAD_TOKEN. After that, only the
        // tokens under sessionToken and token are dropped.
        session(r);
        for (String key : new String[]{"sessionToken", "token"})
            if (Json.str(r, key) != null)
                sessions.remove(Json.str(r, key));
        return ok("Signed out");
    }

    // The provider's settings for the session, with the vehicle types that the rates price.
    private JsonObject sessionProviderInfo(JsonObject r) {
        session(r);
        JsonObject result = ok("Session is valid");
        // The token is echoed from sessionToken only, even when another key found the session.
        result.addProperty("token", Json.str(r, "sessionToken"));
        // A copy, so adding vehicleTypes leaves the stored settings unchanged. The types carry
        // only id, name and maxPassengers.
        JsonObject settings = Json.obj(Json.obj(data, "provider"), "settings").deepCopy();
        settings.add("vehicleTypes", pick(Json.arr(data, "vehicleTypes"), "id", "name", "maxPassengers"));
        result.add("settings", settings);
        return result;
    }

    // ---------------------------------------------------------------- account

    private JsonObject userInfo(JsonObject r) {
        Session s = session(r);
        JsonObject result = ok("User info");
        // A copy, so the added fields stay out of the stored profile.
        JsonObject profile = s.profile.deepCopy();
        // The user's customer type and the linked profiles the user may book for.
        profile.addProperty("customerType", (int) Json.num(s.user, "customerType", 0));
        profile.add("companions", pick(Json.arr(s.user, "linkedProfiles"), "id", "firstName", "lastName"));
        result.add("profile", profile);
        return result;
    }

    private JsonObject updateUserInfo(JsonObject r) {
        Session s = session(r);
        JsonObject changes = Json.obj(r, "profile");
        if (changes == null)
            throw new Failure(BAD_INPUT, "No profile to update");
        // Null values and profileId are skipped: the id cannot change, and null leaves a field as
        // it was. s.profile is the object in the user's profiles list, so changes last as long as
        // the server runs. For a user without profiles it is a loose object, and changes last only
        // for this session.
        for (Map.Entry<String, JsonElement> e : changes.entrySet())
            if (!e.getValue().isJsonNull() && !e.getKey().equals("profileId"))
                s.profile.add(e.getKey(), e.getValue().deepCopy());
        return ok("Profile updated");
    }

    private JsonObject resetPassword(JsonObject r) {
        String email = Json.str(r, "email");
        if (email == null || email.isEmpty())
            throw new Failure(BAD_INPUT, "An e-mail address is required");
        for (JsonObject u : users()) {
            if (email.equalsIgnoreCase(Json.str(u, "email"))) {
                // A six-digit code, padded with zeros: 4217 gives '004217'.
                String code = String.format("%06d", Math.abs(UUID.randomUUID().hashCode()) % 1000000);
                u.addProperty("resetCode", code);
                mail(Json.str(u, "email"), "Password reset", "Your reset code is " + code);
                return ok("A password reset code was sent to " + Json.str(u, "email"));
            }
        }
        throw new Failure(UNKNOWN_USER, "No account uses " + email);
    }

    // The old password, or a reset code sent by ResetUserPassword, allows the change.
    private JsonObject updatePassword(JsonObject r) {
        JsonObject user = session(r).user;
        String old = Json.str(r, "oldPassword");
        // The reset code counts as the old password. A successful change removes it, so it works
        // once.
        boolean allowed = old != null && (old.equals(Json.str(user, "password")) || old.equals(Json.str(user, "resetCode")));
        if (!allowed)
            throw new Failure(WRONG_PASSWORD, "Wrong password");
        if (!Json.has(r, "newPassword"))
            throw new Failure(BAD_INPUT, "The new password is empty");
        user.addProperty("password", Json.str(r, "newPassword"));
        user.remove("resetCode");
        return ok("Password changed");
    }

    /**
     * This needs no session, so it can be asked before sign-up.
     */
    private JsonObject registrationRequirements(JsonObject r) {
        JsonObject provider = Json.obj(data, "provider");
        JsonObject result = ok("Registration requirements");
        result.add("requirements", provider.get("requirements").deepCopy());
        result.addProperty("required", Json.bool(provider, "registrationRequired"));
        return result;
    }

    private JsonObject emailConfirmation(JsonObject r) {
        Session s = session(r);
        JsonObject ride = ride(s, Json.str(r, "resNumber"));
        // An e-mail address in the request overrides the profile's.
        String to = Json.has(r, "email") ? Json.str(r, "email") : Json.str(s.profile, "email");
        mail(to, "Booking confirmation " + Json.str(ride, "resNumber"), describe(ride));
        return ok("Confirmation sent to " + to);
    }

    // ---------------------------------------------------------------- rides

    private List<JsonObject> ridesOf(Session s) {
        // These are the stored ride objects, not copies, so callers change them in place. They are
        // sorted by pickup date, earliest first.
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject ride : Json.objects(Json.arr(data, "rides")))
            if (Json.str(s.user, "userId").equals(Json.str(ride, "userId")))
                rides.add(ride);
        rides.sort(Comparator.comparing(ride -> Json.date(ride, "pickupDate")));
        return rides;
    }

    /**
     * Only the session user's rides are searched, so another user's number gives UNKNOWN_RIDE.
     */
    private JsonObject ride(Session s, String resNumber) {
        if (resNumber == null || resNumber.isEmpty())
            throw new Failure(BAD_INPUT, "A reservation number is required");
        for (JsonObject ride : ridesOf(s))
            if (Json.str(ride, "resNumber").equals(resNumber))
                return ride;
        throw new Failure(UNKNOWN_RIDE, "Unknown ride " + resNumber);
    }

    /**
     * Only 'Booked' counts as upcoming, and cancel and change refuse every other status.
     */
    private static boolean isUpcoming(JsonObject ride) {
        return "Booked".equals(Json.str(ride, "status"));
    }

    private static String describe(JsonObject ride) {
        return Json.str(ride, "pickupDate") + " from " + addressText(Json.obj(ride, "pickup"))
                + " to " + addressText(Json.obj(ride, "dropoff"));
    }

    private static String addressText(JsonObject a) {
        if (a == null)
            return "";
        // An airport location (type 1) is named by its airport when it has one.
        if (Json.num(a, "locationType", 0) == 1 && Json.has(a, "airportName"))
            return Json.str(a, "airportName");
        return Json.has(a, "address") ? Json.str(a, "address") : String.valueOf(Json.str(a, "name"));
    }

    private static double[] point(JsonObject address) {
        JsonObject c = Json.obj(address, "location");
        if (c == null || !c.has("latitude") || !c.has("longitude"))
            return null;
        double lat = Json.num(c, "latitude", 0), lng = Json.num(c, "longitude", 0);
        // (0, 0) counts as no location, the same as a missing coordinate.
        return lat == 0 && lng == 0 ? null : new double[]{lat, lng};
    }

    private JsonObject vehicleType(String id) {
        if (id == null || id.isEmpty())
            throw new Failure(BAD_INPUT, "A vehicle type is required");
        // A type is found by its id or by its name in any case.
        for (JsonObject t : Json.objects(Json.arr(data, "vehicleTypes")))
            if (Json.str(t, "id").equals(id) || Json.str(t, "name").equalsIgnoreCase(String.valueOf(id)))
                return t;
        throw new Failure(UNKNOWN_VEHICLE_TYPE, "Unknown vehicle type " + id);
    }

    // The trip as RideInfo: reservation, pickup time and the two ends.
    private static JsonObject rideInfo(JsonObject ride) {
        JsonObject info = new JsonObject();
        info.addProperty("tripId", Json.str(ride, "resNumber"));
        info.add("pickupDate", ride.get("pickupDate"));
        info.add("pickup", copy(ride.get("pickup")));
        info.add("dropoff", copy(ride.get("dropoff")));
        return info;
    }

    private static JsonElement copy(JsonElement e) {
        return e == null ? null : e.deepCopy();
    }

    // Each object of the list with only these members.
    private static JsonArray pick(JsonArray list, String... keys) {
        JsonArray picked = new JsonArray();
        for (JsonObject o : Json.objects(list)) {
            JsonObject part = new JsonObject();
            for (String key : keys)
                part.add(key, copy(o.get(key)));
            picked.add(part);
        }
        return picked;
    }

    private JsonObject reservation(JsonObject ride, String message) {
        JsonObject result = ok(message);
        result.addProperty("resNumber", Json.str(ride, "resNumber"));
        result.add("pickupTime", ride.get("pickupDate"));
        Date pickup = Json.date(ride, "pickupDate");
        // A driver is assigned to a booked ride once its pickup is 30 minutes away or less.
        boolean assigned = isUpcoming(ride) && pickup.getTime() - System.currentTimeMillis() <= 30 * 60000L;
        // This is also true for a booked ride whose pickup has already passed.
        result.addProperty("driverAssigned", assigned);
        return result;
    }

    private JsonObject bookRide(JsonObject r) {
        Session s = session(r);
        JsonObject details = Json.obj(r, "booking");
        if (details == null || point(Json.obj(details, "pickupAddress")) == null)
            throw new Failure(BAD_INPUT, "A pickup location is required");
        JsonObject type = vehicleType(Json.str(details, "vehicleId"));
        Date pickup = Json.date(details, "pickupDate");
        long now = System.currentTimeMillis();
        // A pickup in the past (5 minutes' grace) is not available; the next free time is offered.
        if (pickup == null || pickup.getTime() < now - 5 * 60000L) {
            // The offer is the next 5-minute mark after now plus 15 minutes, counted from the
            // epoch. now+15 at 10:17 gives 10:20, and exactly 10:15 also gives 10:20 because of
            // the +1.
            long offered = ((now + 15 * 60000L) / (5 * 60000L) + 1) * (5 * 60000L);
            // Returned rather than thrown, so the reply can carry the offered pickupTime.
            JsonObject result = reply(TIME_UNAVAILABLE, "The requested pickup time is not available");
            result.addProperty("pickupTime", Json.format(new Date(offered)));
            return result;
        }
        JsonObject ride = new JsonObject();
        // Reservation numbers are 'WB' followed by the ride counter: WB1, WB2 and so on.
        ride.addProperty("resNumber", "WB" + nextId("ride"));
        ride.addProperty("userId", Json.str(s.user, "userId"));
        ride.addProperty("profileId", Json.str(s.profile, "profileId"));
        ride.addProperty("status", "Booked");
        ride.addProperty("pickupDate", Json.format(pickup));
        ride.add("pickup", Json.obj(details, "pickupAddress").deepCopy());
        ride.add("dropoff", copy(details.get("dropoffAddress")));
        ride.add("stops", details.get("stopAddresses") instanceof JsonArray ? details.get("stopAddresses").deepCopy() : new JsonArray());
        ride.addProperty("vehicleTypeId", Json.str(type, "id"));
        // The passenger count defaults to 1, and luggage and hourly minutes default to 0.
        ride.addProperty("passengers", (int) Json.num(details, "passengerCount", 1));
        ride.addProperty("luggage", (int) Json.num(details, "luggageCount", 0));
        ride.addProperty("notes", Json.str(details, "notes"));
        ride.addProperty("hourlyMinutes", (int) Json.num(details, "hourlyMinutes", 0));
        ride.addProperty("paymentType", (int) Json.num(details, "paymentType", 0));
        // The fare is priced from the ride's stored ends, so it matches what was saved. Hourly
        // pricing applies only when details.hourly is 1.
        ride.add("fare", fare(type, ride.getAsJsonObject("pickup"), Json.obj(ride, "dropoff"),
                Json.arr(ride, "stops"), (int) Json.num(details, "hourly", 0) == 1, (int) Json.num(details, "hourlyMinutes", 0)));
        // Added to the data itself, so later ride lookups and getRide find it.
        Json.arr(data, "rides").add(ride);
        return reservation(ride, "Ride booked");
    }

    private JsonObject cancelRide(JsonObject r) {
        JsonObject ride = ride(session(r), Json.str(r, "resNumber"));
        if (!isUpcoming(ride))
            throw new Failure(RIDE_CLOSED, "Ride " + Json.str(ride, "resNumber") + " is " + Json.str(ride, "status"));
        ride.addProperty("status", "Cancelled");
        return ok("Ride " + Json.str(ride, "resNumber") + " cancelled");
    }

    private JsonObject changeRide(JsonObject r) {
        JsonObject ride = ride(session(r), Json.str(r, "resNumber"));
        if (!isUpcoming(ride))
            throw new Failure(RIDE_CLOSED, "Ride " + Json.str(ride, "resNumber") + " is " + Json.str(ride, "status"));
        Date pickup = Json.date(r, "pickupDate");
        if (pickup != null) {
            // The same 5-minute grace as booking applies, but a refused time is thrown and no
            // other time is offered.
            if (pickup.getTime() < System.currentTimeMillis() - 5 * 60000L)
                throw new Failure(TIME_UNAVAILABLE, "The requested pickup time is not available");
            ride.addProperty("pickupDate", Json.format(pickup));
        }
        // A count of 0 or less, or no count at all, leaves the passengers as they were.
        if (Json.num(r, "passengers", 0) > 0)
            ride.addProperty("passengers", (int) Json.num(r, "passengers", 1));
        if (Json.has(r, "notes"))
            ride.addProperty("notes", Json.str(r, "notes"));
        return reservation(ride, "Ride " + Json.str(ride, "resNumber") + " changed");
    }

    private JsonObject detailReply(JsonObject ride, int upcomingCount, String message) {
        JsonObject result = ok(message);
        if (ride != null) {
            result.add("rideInfo", rideInfo(ride));
            result.addProperty("reservationNo", Json.str(ride, "resNumber"));
        }
        result.addProperty("upcomingCount", upcomingCount);
        return result;
    }

    private JsonObject rideDetails(JsonObject r) {
        Session s = session(r);
        JsonObject ride = ride(s, Json.str(r, "resNumber"));
        // This counts every upcoming ride of the user, not only this one.
        int upcoming = (int) ridesOf(s).stream().filter(BookingServer::isUpcoming).count();
        return detailReply(ride, upcoming, "Ride details");
    }

    // rideType 0: upcoming rides, 1: past rides (completed or cancelled), anything else: all.
    private JsonObject ridesList(JsonObject r) {
        Session s = session(r);
        // 'Past' here means any status but 'Booked', and a missing rideType lists all rides.
        int kind = (int) Json.num(r, "rideType", 2);
        JsonArray list = new JsonArray();
        for (JsonObject ride : ridesOf(s))
            if (kind == 0 ? isUpcoming(ride) : kind != 1 || !isUpcoming(ride))
                list.add(rideInfo(ride));
        JsonObject result = ok(list.size() + " rides");
        result.add("rides", list);
        return result;
    }

    private JsonObject upcomingRide(JsonObject r) {
        Session s = session(r);
        List<JsonObject> upcoming = new ArrayList<>();
        for (JsonObject ride : ridesOf(s))
            if (isUpcoming(ride))
                upcoming.add(ride);
        // The first upcoming ride has the earliest pickup, because ridesOf sorts by pickup date.
        return detailReply(upcoming.isEmpty() ? null : upcoming.get(0), upcoming.size(),
                upcoming.isEmpty() ? "No upcoming rides" : "Next ride");
    }

    private JsonObject activeRideStatus(JsonObject r) {
        JsonObject ride = ride(session(r), Json.str(r, "resNumber"));
        return reservation(ride, "Ride " + Json.str(ride, "resNumber") + " is " + Json.str(ride, "status"));
    }

    /**
     * No operation here sets 'Completed', so such rides come only from the data file.
     */
    private JsonObject completedRide(JsonObject r) {
        JsonObject ride = ride(session(r), Json.str(r, "resNumber"));
        if (!"Completed".equals(Json.str(ride, "status")))
            throw new Failure(RIDE_CLOSED, "Ride " + Json.str(ride, "resNumber") + " is not completed");
        return ride;
    }

    // What can still be done on a completed ride: rate it, tip, ask for the receipt.
    private JsonObject rideFinalActions(JsonObject r) {
        JsonObject ride = completedRide(r);
        JsonArray actions = new JsonArray();
        // Rate and tip stay on offer until they are given, and the receipt is always offered.
        if (!ride.has("rating"))
            actions.add("rate");
        if (!ride.has("tip"))
            actions.add("tip");
        actions.add("receipt");
        // The message lists the actions, e.g. 'rate,tip,receipt'.
        JsonObject result = ok(String.join(",", Json.GSON.fromJson(actions, String[].class)));
        result.addProperty("resNumber", Json.str(ride, "resNumber"));
        result.add("actions", actions);
        result.add("fare", ride.get("fare"));
        return result;
    }

    private JsonObject submitFinalActions(JsonObject r) {
        JsonObject ride = completedRide(r);
        // The -1 default makes a missing tip fail. A tip of 0 is valid, and a second tip replaces
        // the first.
        double tip = Json.num(r, "tipAmount", -1);
        if (tip < 0)
            throw new Failure(BAD_INPUT, "A tip amount is required");
        ride.addProperty("tip", tip);
        return ok("Tip of " + String.format("%.2f", tip) + " added to ride " + Json.str(ride, "resNumber"));
    }

    private JsonObject submitRatings(JsonObject r) {
        JsonObject ride = completedRide(r);
        // A fractional rating is cut, not rounded, so 4.9 counts as 4.
        int rating = (int) Json.num(r, "rating", 0);
        if (rating < 1 || rating > 5)
            throw new Failure(BAD_INPUT, "A rating from 1 to 5 is required");
        ride.addProperty("rating", rating);
        ride.addProperty("comments", Json.str(r, "comments"));
        return ok("Thank you for rating ride " + Json.str(ride, "resNumber"));
    }

    private JsonObject rideReceipt(JsonObject r) {
        Session s = session(r);
        JsonObject ride = completedRide(r);
        String to = Json.has(r, "email") ? Json.str(r, "email") : Json.str(s.profile, "email");
        JsonObject fare = Json.obj(ride, "fare");
        // A missing tip shows as 0.00.
        double tip = Json.num(ride, "tip", 0);
        mail(to, "Receipt " + Json.str(ride, "resNumber"), describe(ride) + ", fare "
                + String.format("%.2f", Json.num(fare, "total", 0)) + ", tip " + String.format("%.2f", tip));
        return ok("Receipt sent to " + to);
    }

    private JsonObject linkedProfile(JsonObject r) {
        Session s = session(r);
        JsonObject companion = Json.obj(r, "companion");
        String id = Json.str(companion, "id");
        for (JsonObject linked : Json.objects(Json.arr(s.user, "linkedProfiles"))) {
            // A companion matches by id, or by both first and last name with case ignored.
            boolean sameId = id != null && id.equals(Json.str(linked, "id"));
            boolean sameName = Json.str(linked, "firstName").equalsIgnoreCase(String.valueOf(Json.str(companion, "firstName")))
                    && Json.str(linked, "lastName").equalsIgnoreCase(String.valueOf(Json.str(companion, "lastName")));
            if (sameId || sameName) {
                JsonObject result = ok("Linked profile " + Json.str(linked, "firstName") + " " + Json.str(linked, "lastName"));
                for (String key : new String[]{"location", "ratePlans", "extraFields", "passenger", "paymentMethods"})
                    result.add(key, copy(linked.get(key)));
                return result;
            }
        }
        throw new Failure(UNKNOWN_PROFILE, "Unknown linked profile");
    }

    // ---------------------------------------------------------------- payments

    private JsonObject paymentMethods(JsonObject r) {
        Session s = session(r);
        JsonObject result = ok("Payment methods");
        result.add("paymentMethods", Json.arr(s.user, "paymentMethods").deepCopy());
        return result;
    }

    /**
     * Only a default choice clears the others' flags, matched by identity. A non-default choice
     * leaves them as they are, so the list can end up with no default.
     */
    private static void keepOneDefault(JsonArray methods, JsonObject chosen) {
        if (Json.bool(chosen, "isDefault"))
            for (JsonObject m : Json.objects(methods))
                if (m != chosen)
                    m.addProperty("isDefault", false);
    }

    private JsonObject insertPayment(JsonObject r) {
        Session s = session(r);
        JsonObject method = Json.obj(r, "paymentMethod");
        if (method == null)
            throw new Failure(BAD_INPUT, "No payment method");
        // A copy, so the request object is not stored. The server's id replaces any id that was
        // sent.
        method = method.deepCopy();
        method.addProperty("id", nextId("paymentMethod"));
        JsonArray methods = Json.arr(s.user, "paymentMethods");
        methods.add(method);
        keepOneDefault(methods, method);
        JsonObject result = ok("Payment method added");
        result.addProperty("id", (int) Json.num(method, "id", 0));
        return result;
    }

    private JsonObject paymentMethod(Session s, String id) {
        if (id == null || id.isEmpty())
            throw new Failure(BAD_INPUT, "A payment method id is required");
        for (JsonObject m : Json.objects(Json.arr(s.user, "paymentMethods")))
            if (Json.str(m, "id").equals(id))
                return m;
        throw new Failure(UNKNOWN_PAYMENT, "Unknown payment method " + id);
    }

    private JsonObject updatePayment(JsonObject r) {
        Session s = session(r);
        JsonObject changes = Json.obj(r, "paymentMethod");
        if (changes == null)
            throw new Failure(BAD_INPUT, "No payment method");
        JsonObject method = paymentMethod(s, Json.str(changes, "id"));
        // Null values are skipped, which leaves those fields as they were.
        for (Map.Entry<String, JsonElement> e : changes.entrySet())
            if (!e.getValue().isJsonNull())
                method.add(e.getKey(), e.getValue().deepCopy());
        keepOneDefault(Json.arr(s.user, "paymentMethods"), method);
        return ok("Payment method updated");
    }

    private JsonObject deletePayment(JsonObject r) {
        Session s = session(r);
        JsonObject method = paymentMethod(s, Json.str(r, "paymentMethodId"));
        Json.arr(s.user, "paymentMethods").remove(method);
        return ok("Payment method deleted");
    }

    // ---------------------------------------------------------------- locations

    private JsonObject locations(JsonObject r) {
        Session s = session(r);
        JsonObject result = ok("Saved locations");
        result.add("locations", Json.arr(s.user, "locations").deepCopy());
        return result;
    }

    // The pickups and drop-offs of the user's rides, newest first, each place once.
    private JsonObject recentLocations(JsonObject r) {
        Session s = session(r);
        List<JsonObject> rides = ridesOf(s);
        // ridesOf returns a new list, so reversing it puts the newest pickup first without
        // reordering the stored rides.
        Collections.reverse(rides);
        JsonArray list = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject ride : rides) {
            for (String end : new String[]{"pickup", "dropoff"}) {
                JsonObject a = Json.obj(ride, end);
                // Places are told apart by their display text, and the first (newest) one is kept.
                if (a != null && !seen.contains(addressText(a))) {
                    seen.add(addressText(a));
                    list.add(a.deepCopy());
                }
            }
        }
        JsonObject result = ok("Recent locations");
        result.add("locations", list);
        return result;
    }

    // Id 0 (or none) adds the location; another id replaces the saved one.
    private JsonObject updateLocation(JsonObject r) {
        Session s = session(r);
        JsonObject location = Json.obj(r, "location");
        if (location == null)
            throw new Failure(BAD_INPUT, "No location");
        location = location.deepCopy();
        JsonArray saved = Json.arr(s.user, "locations");
        int id = (int) Json.num(location, "id", 0);
        // Id 0 adds the location under a new id. Any other id replaces the whole saved entry, not
        // field by field.
        if (id == 0) {
            location.addProperty("id", nextId("location"));
            saved.add(location);
            return ok("Location added");
        }
        for (int i = 0; i < saved.size(); i++) {
            if ((int) Json.num(saved.get(i).getAsJsonObject(), "id", 0) == id) {
                saved.set(i, location);
                return ok("Location updated");
            }
        }
        throw new Failure(UNKNOWN_LOCATION, "Unknown location " + id);
    }

    private JsonObject deleteLocation(JsonObject r) {
        Session s = session(r);
        // An id of 0, or a missing id, is refused.
        int id = (int) Json.num(r, "locationId", 0);
        if (id == 0)
            throw new Failure(BAD_INPUT, "A location id is required");
        JsonArray saved = Json.arr(s.user, "locations");
        for (int i = 0; i < saved.size(); i++) {
            if ((int) Json.num(saved.get(i).getAsJsonObject(), "id", 0) == id) {
                saved.remove(i);
                return ok("Location deleted");
            }
        }
        throw new Failure(UNKNOWN_LOCATION, "Unknown location " + id);
    }

    // For each vehicle type named ("Sedan|SUV|"), the nearest free vehicle of that type and its ETA
    // at the average city speed.
    private JsonObject vehiclesNear(JsonObject r) {
        session(r);
        JsonObject at = Json.obj(r, "location");
        if (at == null)
            throw new Failure(BAD_INPUT, "A location is required");
        double lat = Json.num(at, "latitude", 0), lng = Json.num(at, "longitude", 0);
        String names = Json.str(r, "vehicleTypes");
        double speed = Json.num(Json.obj(data, "provider"), "averageSpeedKmh", 30);
        JsonArray etas = new JsonArray();
        for (JsonObject type : Json.objects(Json.arr(data, "vehicleTypes"))) {
            // Each name must be followed by '|'. '|Sedan|SUV|' contains '|SUV|', but the list
            // 'Sedan|SUV' would skip SUV. A null or empty list takes every type.
            if (names != null && !names.isEmpty() && !("|" + names).contains("|" + Json.str(type, "name") + "|"))
                continue;
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonObject v : Json.objects(Json.arr(data, "vehicles"))) {
                if (!Json.str(type, "id").equals(Json.str(v, "vehicleTypeId")))
                    continue;
                JsonObject c = Json.obj(v, "coordinate");
                double d = Json.km(lat, lng, Json.num(c, "latitude", 0), Json.num(c, "longitude", 0));
                if (d < best) {
                    best = d;
                    nearest = v;
                }
            }
            // Types with no vehicle are left out of the reply.
            if (nearest == null)
                continue;
            // The driving time is rounded up and one minute is added: 2 km at 30 km/h gives 4 + 1
            // = 5. The speed defaults to 30 km/h.
            double minutes = Math.ceil(best / speed * 60.0) + 1;
            JsonObject eta = new JsonObject();
            // The app matches an ETA to a vehicle type by the type's name (the names it asked for).
            eta.addProperty("id", Json.str(type, "name"));
            eta.addProperty("name", Json.str(nearest, "name"));
            eta.addProperty("eta", (int) minutes + " min");
            eta.addProperty("etaMinutes", minutes);
            eta.add("location", nearest.get("coordinate").deepCopy());
            etas.add(eta);
        }
        JsonObject result = ok(etas.size() + " vehicle types nearby");
        result.add("vehicleEtas", etas);
        return result;
    }

    private JsonObject rideFieldPickList(JsonObject r) {
        session(r);
        String id = Json.str(r, "id");
        JsonObject lists = Json.obj(data, "rideFieldPickLists");
        if (id == null || id.isEmpty())
            throw new Failure(BAD_INPUT, "A ride field id is required");
        if (lists == null || !lists.has(id))
            throw new Failure(BAD_INPUT, "Unknown ride field " + id);
        JsonObject result = ok("Pick list " + id);
        result.add("options", lists.get(id).deepCopy());
        return result;
    }

    // ---------------------------------------------------------------- rates

    // The fare for one vehicle type: base fare plus distance (pickup, stops, drop-off in order)
    // times the rate per km, at least the minimum fare; hourly rides pay the hourly rate for at
    // least the minimum minutes. The booking fee comes on top.
    private JsonObject fare(JsonObject type, JsonObject pickup, JsonObject dropoff, JsonArray stops,
                            boolean hourly, int hourlyMinutes) {
        List<double[]> points = new ArrayList<>();
        points.add(point(pickup));
        for (JsonObject stop : Json.objects(stops))
            points.add(point(stop));
        points.add(point(dropoff));
        // Ends without coordinates are dropped, so the distance covers only the known points. With
        // fewer than two points it is 0.
        points.removeIf(p -> p == null);
        double km = 0;
        for (int i = 1; i < points.size(); i++)
            km += Json.km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        double speed = Json.num(Json.obj(data, "provider"), "averageSpeedKmh", 30);
        int minutes = (int) Math.ceil(km / speed * 60.0);
        double hourlyRate = Json.num(type, "hourlyRate", 0);
        int minimumMinutes = (int) Json.num(type, "minimumMinutes", 60);
        double amount;
        if (hourly) {
            // Hourly rides pay for at least the minimum time. 90 minutes with a 120-minute minimum
            // at 45.00 an hour gives 120 minutes and 90.00.
            minutes = Math.max(hourlyMinutes, minimumMinutes);
            amount = hourlyRate * minutes / 60.0;
        } else {
            // For example, a base of 5.00 plus 3 km at 2.00 is 11.00, which is raised to a minimum
            // fare of 15.00.
            amount = Math.max(Json.num(type, "baseFare", 0) + km * Json.num(type, "ratePerKm", 0), Json.num(type, "minimumFare", 0));
        }
        double fee = Json.num(type, "bookingFee", 0);
        JsonObject f = new JsonObject();
        f.addProperty("distanceKm", Math.round(km * 100) / 100.0);
        f.addProperty("durationMinutes", minutes);
        // The rate is rounded to cents. The fee is added to the unrounded amount, and the total is
        // rounded again.
        f.addProperty("rate", Math.round(amount * 100) / 100.0);
        f.addProperty("fee", fee);
        f.addProperty("total", Math.round((amount + fee) * 100) / 100.0);
        f.addProperty("hourlyRate", hourlyRate);
        f.addProperty("minimumMinutes", minimumMinutes);
        return f;
    }

    private JsonObject rateReply(JsonObject type, JsonObject fare) {
        String currency = Json.str(Json.obj(data, "provider"), "currencyCode");
        JsonObject result = ok("Rate for " + Json.str(type, "name"));
        result.addProperty("currencyCode", currency);
        result.addProperty("hourlyAmount", Json.num(fare, "hourlyRate", 0));
        result.addProperty("totalAmount", Json.num(fare, "total", 0));
        result.addProperty("minimumMinutes", (int) Json.num(fare, "minimumMinutes", 0));
        result.addProperty("rate", Json.num(fare, "rate", 0));
        result.addProperty("note", Json.str(type, "note"));
        // String.format follows the default locale, so the decimal separator may be a comma.
        result.addProperty("rateText", Json.str(type, "name") + " " + String.format("%.2f", Json.num(fare, "total", 0)));
        return result;
    }

    // One vehicle type (location.vehicleTypeId, else the trip's vehicle) for the trip the request
    // carries (AppSettings.passengers, the booking details). No pickup location: no rate (-1000).
    private JsonObject rate(JsonObject r) {
        session(r);
        JsonObject details = Json.obj(r, "passengers");
        // The type from location.vehicleTypeId wins, and an empty one falls back to the booking's
        // vehicleId.
        String typeId = Json.str(Json.obj(r, "location"), "vehicleTypeId");
        if (typeId == null || typeId.isEmpty())
            typeId = Json.str(details, "vehicleId");
        JsonObject type = vehicleType(typeId);
        JsonObject pickup = Json.obj(details, "pickupAddress");
        // A missing pickup is answered with NO_RATE as an ordinary reply, not thrown.
        if (point(pickup) == null)
            return reply(NO_RATE, "A rate needs a pickup location");
        JsonObject fare = fare(type, pickup, Json.obj(details, "dropoffAddress"), Json.arr(details, "stopAddresses"),
                (int) Json.num(details, "hourly", 0) == 1, (int) Json.num(details, "hourlyMinutes", 0));
        return rateReply(type, fare);
    }

    // Every listed vehicle type at once; the request carries no trip, so each rate is the type's
    // least fare (minimum fare or base fare plus fee) and its hourly terms.
    private JsonObject rateMultiple(JsonObject r) {
        // This needs no session token, and one unknown type fails the whole request.
        JsonArray entries = new JsonArray();
        for (JsonObject item : Json.objects(Json.arr(r, "vehicles"))) {
            JsonObject type = vehicleType(Json.str(item, "vehicleTypeId"));
            JsonObject entry = new JsonObject();
            entry.addProperty("typeId", Json.str(type, "id"));
            // With no points the distance is 0, so the rate is the larger of base fare and minimum
            // fare, with the fee on top.
            entry.add("rate", rateReply(type, fare(type, null, null, new JsonArray(), false, 0)));
            entries.add(entry);
        }
        JsonObject result = ok(entries.size() + " rates");
        result.add("entries", entries);
        return result;
    }

    // ---------------------------------------------------------------- reference data

    // The list of that name from the data file, under the same name in the reply.
    private JsonObject list(JsonObject r, String key) {
        // This needs a live session, and the whole list is copied into the reply.
        session(r);
        JsonArray items = Json.arr(data, key);
        JsonObject result = ok(items.size() + " " + key);
        result.add(key, items.deepCopy());
        return result;
    }
}
