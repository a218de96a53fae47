/*
 * Keeps the signed-in session as JSON strings in one private SharedPreferences file, written and
 * read through the write and read helpers with a single Gson. Every settings getter parses the
 * whole SETTINGS entry again, so each call returns a new object, and changes to it are stored only
 * if it is passed back to saveSettings. The one exception is the vehicle type list, which stays
 * cached in memory until saveSettings clears it. getInstance keeps one instance per application
 * context and publishes it in AppUtils.sessionManager, and saveProfile also copies the customer
 * type and companions into AppUtils.
 */
package com.tornelix.gw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.booking.client.model.AccountInfo;
import app.booking.model.ActiveRide;
import app.core.common.model.AirlinesResult;
import app.core.common.model.AirportsResult;
import app.booking.model.BookingRequest;
import app.booking.core.model.Companion;
import app.booking.model.Coordinate;
import app.booking.model.ExtraCharge;
import app.core.common.model.MeetPointsResult;
import app.booking.model.RatePlan;
import app.booking.core.model.ShuttleResult;
import app.booking.model.VehicleType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornelix.gw.structs.Airport;
import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in session: the provider settings, the user's profile, the reference lists (airports,
 * airlines, meet points) and the session token, kept as JSON in the app's preferences file
 * ("PREFS_FILE" + app name).
 */
public class SessionManager {

    /**
     * Preference keys. Each one holds Gson JSON except SESSION_TOKEN and VEHICLE_NAME, which hold
     * plain strings written with putString.
     */
    private static final String SESSION_TOKEN = "SESSION_TOKEN";
    private static final String SETTINGS = "SETTINGS";
    private static final String PROFILE = "PROFILE";
    private static final String AIRPORTS = "AIRPORTS";
    private static final String AIRLINES = "AIRLINES";
    private static final String MEET_POINTS = "MEET_POINTS";
    private static final String VEHICLE = "VEHICLE";
    private static final String VEHICLE_NAME = "VEHICLE_NAME";

    /**
     * Replaced by getInstance whenever it is asked for with a different application context.
     */
    private static SessionManager instance = null;

    /**
     * The application context when one exists. getInstance compares it by identity to decide
     * whether to build a new instance.
     */
    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Opened once in the constructor. Every read and write in this class goes through it.
     */
    final SharedPreferences preferences;
    // Kept in memory so every screen works on the same vehicle type objects (the rates are written
    // into them). Loaded again from the settings once the list has been cleared.
    private ArrayList<VehicleType> vehicleTypes = null;

    // Name of the vehicle type chosen for the trip; written to the preferences by save().
    public String vehicleName;

    /**
     * The provider settings as stored under "SETTINGS". Field names are the JSON names.
     */
    public static class Settings {
        /**
         * Gson builds Settings with its no-argument constructor, so any field missing from the
         * stored JSON keeps the default shown here. A field written as null in the JSON becomes
         * null.
         */
        int rateDisplayMode = 0;
        int referenceSyncMode = 0;
        int providerSyncMode = 0;
        int tokenSyncMode = 0;
        int asapMode = 0;
        int pickupLeadMinutes = 0;
        int etaOffset = 0;
        int profileMode = 0;
        String defaultVehicleType = "";
        String providerName = "";
        String providerPhone = "";
        String supportEmail = "";
        /**
         * The nested objects default to empty instances, so getProvider, getConfig and the like
         * are non-null unless the JSON holds an explicit null.
         */
        Provider provider = new Provider();
        AccountInfo account = new AccountInfo();
        Config config = new Config();
        BookingRequest bookingSettings = new BookingRequest();
        ArrayList<ExtraCharge> extraFields = new ArrayList<>();
        ArrayList<RatePlan> ratePlans = new ArrayList<>();
        ArrayList<VehicleType> vehicleTypes = new ArrayList<>();
        Coordinate homeLocation = new Coordinate();
        HashMap<String, String> typeAliases = new HashMap<>();
        /**
         * Transient fields are skipped by Gson, so this value is never stored or read back.
         * getSettings sets it from the token on every call.
         */
        private transient boolean sessionValid = false;

        public boolean isSessionValid() {
            return sessionValid;
        }

        public int getProfileMode() {
            return profileMode;
        }
    }

    public static class Provider {
        String phoneLabel = "";

        public String getPhoneLabel() {
            return phoneLabel;
        }
    }

    public static class Config {
        /**
         * Has no default, so it is null whenever the stored JSON lacks it.
         */
        ShuttleResult shuttleShare;
        String defaultStopText = "";
        String flightTracking = "";

        public ShuttleResult getShuttleShare() {
            return shuttleShare;
        }

        public String getDefaultStopText() {
            return defaultStopText;
        }

        public String getFlightTracking() {
            return flightTracking;
        }
    }

    private SessionManager(Context context) {
        this.context = context;
        // The file name is "PREFS_FILE" plus the app name, the same file the tests open to set up
        // stored state.
        preferences = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Read only once, here. Later changes stay in memory until save() writes them.
        vehicleName = preferences.getString(VEHICLE_NAME, "");
    }

    /**
     * The session of the running application. It is made again when the application changes.
     */
    public static synchronized SessionManager getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The identity check means a new application context gets a new instance.
        // AppUtils.sessionManager is updated with it, so code that reads that static sees the same
        // object.
        if (instance == null || instance.context != appContext) {
            instance = new SessionManager(appContext);
            AppUtils.sessionManager = instance;
        }
        return instance;
    }

    /**
     * A missing or empty entry gives the fallback. The JSON literal "null" makes Gson return null,
     * which also gives the fallback. Malformed JSON is not caught here.
     */
    private <T> T read(String key, java.lang.reflect.Type type, T fallback) {
        String json = preferences.getString(key, "");
        if (json.isEmpty()) {
            return fallback;
        }
        T value = gson.fromJson(json, type);
        return value == null ? fallback : value;
    }

    private void write(String key, Object value) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // right after this sees the new value.
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    private Settings settings() {
        // Parses afresh on each call. For example, getRateDisplayMode followed by getEtaOffset
        // parses the SETTINGS string twice.
        return read(SETTINGS, Settings.class, new Settings());
    }

    // ---------------------------------------------------------------- settings

    public Settings getSettings() {
        Settings settings = settings();
        // True exactly when a non-empty token is stored. Saving an empty token makes it false.
        settings.sessionValid = !preferences.getString(SESSION_TOKEN, "").isEmpty();
        return settings;
    }

    public int getRateDisplayMode() {
        return settings().rateDisplayMode;
    }

    public int getReferenceSyncMode() {
        return settings().referenceSyncMode;
    }

    public int getProviderSyncMode() {
        return settings().providerSyncMode;
    }

    public int getTokenSyncMode() {
        return settings().tokenSyncMode;
    }

    public int getAsapMode() {
        return settings().asapMode;
    }

    public int getPickupLeadMinutes() {
        return settings().pickupLeadMinutes;
    }

    public int getEtaOffset() {
        return settings().etaOffset;
    }

    public String getDefaultVehicleType() {
        return settings().defaultVehicleType;
    }

    public String getCompanyName() {
        return settings().providerName;
    }

    public String getSupportPhone() {
        return settings().providerPhone;
    }

    public String getSupportEmail() {
        return settings().supportEmail;
    }

    public Provider getProvider() {
        return settings().provider;
    }

    public AccountInfo getAccount() {
        return settings().account;
    }

    public Config getConfig() {
        return settings().config;
    }

    public BookingRequest getBookingSettings() {
        return settings().bookingSettings;
    }

    /**
     * The provider's extra booking fields; settings that give none (null in the JSON) give an empty
     * list.
     */
    public ArrayList<ExtraCharge> getExtraFields() {
        ArrayList<ExtraCharge> extraFields = settings().extraFields;
        return extraFields == null ? new ArrayList<ExtraCharge>() : extraFields;
    }

    public ArrayList<RatePlan> getRatePlans() {
        return settings().ratePlans;
    }

    public ArrayList<VehicleType> getVehicleTypes() {
        // The list is reloaded when it is null or empty, so settings with no vehicle types are
        // parsed again on every call. Rates written into the returned objects live only in memory
        // and are never stored.
        if (vehicleTypes == null || vehicleTypes.isEmpty()) {
            vehicleTypes = settings().vehicleTypes;
        }
        return vehicleTypes;
    }

    public Coordinate getHomeLocation() {
        return settings().homeLocation;
    }

    public Map<String, String> getTypeAliases() {
        return settings().typeAliases;
    }

    /**
     * Keeps the provider's settings of a new session; the vehicle types are loaded again from them.
     */
    public void saveSettings(Settings settings) {
        // A null argument is ignored and keeps both the stored settings and the cache.
        if (settings != null) {
            write(SETTINGS, settings);
            // Clearing the cache makes the next getVehicleTypes load the list from these new
            // settings.
            vehicleTypes = null;
        }
    }

    // ---------------------------------------------------------------- session token and profile

    public void saveToken(String token) {
        // Stored as a plain string. getSettings treats any non-empty value as a valid session.
        preferences.edit().putString(SESSION_TOKEN, token).apply();
    }

    /**
     * Keeps the profile, and its customer type and linked companions for the booking screen. A reply
     * with no profile (a failed call) keeps the stored one.
     */
    public void saveProfile(Context context, ActiveRide profile) {
        if (profile == null) {
            return;
        }
        write(PROFILE, profile);
        AppUtils.customerType = profile.getCustomerType();
        // A profile without companions publishes an empty list rather than null.
        AppUtils.companions = profile.getCompanions() == null ? new ArrayList<Companion>() : profile.getCompanions();
    }

    public ActiveRide getPassenger() {
        // Returns a new empty ActiveRide when no profile has been stored.
        return read(PROFILE, ActiveRide.class, new ActiveRide());
    }

    // ---------------------------------------------------------------- reference lists

    public void saveAirports(AirportsResult result) {
        // Stores only the airport list, not the whole result, which is why getAirports reads back
        // a plain list.
        write(AIRPORTS, result.getAirports());
    }

    public List<Airport> getAirports() {
        // The anonymous TypeToken keeps the element type, so Gson builds Airport objects instead
        // of generic maps.
        return read(AIRPORTS, new TypeToken<ArrayList<Airport>>() {}.getType(), new ArrayList<Airport>());
    }

    public void saveAirlines(AirlinesResult result) {
        // Unlike airports, the whole result object is stored.
        write(AIRLINES, result);
    }

    public void saveMeetPoints(MeetPointsResult result) {
        write(MEET_POINTS, result);
    }

    // ---------------------------------------------------------------- chosen vehicle

    public void setVehicle(VehicleType vehicle) {
        // Stored under its own key, separate from vehicleName.
        write(VEHICLE, vehicle);
    }

    public void save() {
        // Writes only vehicleName. A null name removes the key, so the next constructor reads ""
        // for it.
        preferences.edit().putString(VEHICLE_NAME, vehicleName).apply();
    }
}
