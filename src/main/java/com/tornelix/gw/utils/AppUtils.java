/*
 * Keeps app-wide static state that screens read and write directly, alongside helpers for dialogs,
 * view styling, login storage, card and vehicle type lookups, and calls to the directions and
 * places services. The URL fields must be set before any network helper runs, since each request
 * is built by appending query parameters to them. reverseGeocode, getTravelInfo and
 * getPlacePredictions all fetch text through downloadUrl and parse the JSON reply. The drawer
 * relies on menuItems, menuScreens and selectedMenuIndex together: MenuAdapter bolds the row at
 * that index and openMenuItem updates it.
 */
package com.tornelix.gw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.booking.model.Address2;
import app.booking.model.BookingRequest;
import app.booking.core.model.BookingResult;
import app.booking.core.model.Companion;
import app.booking.model.Coordinate;
import app.booking.model.PaymentMethod;
import app.core.common.model.RateResult;
import app.booking.model.VehicleType;
import app.vehicle.adapter.VehicleTypeAdapter;
import app.vehicle.adapter.WorkflowVehicleTypeAdapter;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.structs.Airport;
import com.tornelix.westbend_taxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers and the state the screens share: dialogs, device details, network downloads for
 * the directions and place services, map marker icons, vehicle type lookups and the drawer menu.
 */
public class AppUtils {

    /**
     * Tag under which logException writes to the system log.
     */
    private static final String TAG = "AppUtils";

    // Filled by TaxiApplication from the directions_url and places_url string resources.
    public static String directionsUrl;
    public static String placesUrl;

    // Shared screen state
    public static SessionManager sessionManager;
    public static WorkflowVehicleTypeAdapter typeAdapter;
    public static VehicleTypeAdapter vehicleAdapter;
    public static ArrayList<RateResult> rates = new ArrayList<>();
    public static boolean loading = false;
    public static List<Airport> airports = new ArrayList<>();
    public static List<Airport> nearbyAirports = new ArrayList<>();
    public static ArrayList<VehicleType> vehicleTypeCache = new ArrayList<>();
    public static BookingResult currentBookingResult = new BookingResult();
    public static PaymentMethod selectedPaymentMethod;
    public static ArrayList<PaymentMethod> savedPaymentMethods;
    public static List<Companion> companions = new ArrayList<>();
    public static Companion selectedCompanion;
    /**
     * MyMapActivity.resetMap sets this back to null.
     */
    public static LatLng currentLocation;
    public static int customerType = 0;
    public static boolean termsAccepted = false;
    public static boolean mustChangePassword = false;
    public static boolean refreshNeeded = false;
    public static boolean loggedInAsGuest = false;
    public static boolean requiresRegistration = false;
    public static ArrayList<String> registrationRequirements = new ArrayList<>();

    // Login state, saved by saveUserData
    public static boolean canLoginWithoutPin = false;
    public static String packageName;
    /**
     * Set by TaxiApplication from the package's versionName; it stays null if that lookup fails.
     */
    public static String appVersion;
    public static String userId;
    public static String profileId;
    public static String providerId;
    public static String profileName;
    public static String profileEmail;
    public static String deviceToken;

    // Drawer menu: the labels, and the screen each one opens, in the same order.
    public static int selectedMenuIndex = 0;
    /**
     * Labels are matched to menuScreens by position, because openMenuItem indexes that array with
     * the clicked row's position; a label without a screen would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] menuItems = {
            "Book a Ride",
            "Find a Car",
            "My Active Rides",
            "Locate My Driver",
            "My Payment Methods",
            "Change Password",
            "Company Info"
    };
    private static final Class<?>[] menuScreens = {
            BookRideActivity.class,
            FindACarActivity.class,
            MyActiveRidesActivity.class,
            LocateMyDriverOnMapActivity.class,
            MyPaymentMethodsActivity.class,
            ChangePasswordActivity.class,
            CompanyInfoActivity.class
    };
    // MyPaymentMethodsActivity reports back through the hosting activity's onActivityResult.
    public static final int PAYMENT_METHODS_REQUEST = 2103;

    // Card type codes are the positions in this list.
    private static final String[] cardTypes = {
            "Visa", "MasterCard", "AmericanExpress", "Discover", "DinersClub", "JCB"
    };

    // Travel modes of the directions service, by the mode number getTravelInfo takes.
    private static final String[] travelModes = {"walking", "driving", "bicycling", "transit"};

    /**
     * The result of one directions request between two points.
     */
    public static class TravelInfo {
        /**
         * Stays empty and 0 until getTravelInfo fills them from the reply's duration text and
         * value.
         */
        public String durationText = "";
        /**
         * The service's duration value, in seconds.
         */
        public long durationSeconds = 0;
    }

    /**
     * The drawer menu rows; the row of the screen showing is drawn in bold.
     */
    public static class MenuAdapter extends ArrayAdapter<String> {

        public MenuAdapter(Context context, String[] items) {
            // simple_list_item_1 has a TextView as its root, which getView depends on.
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because of that layout. The style is set on every call because a
            // recycled row keeps the style of the position it last showed.
            TextView row = (TextView) super.getView(position, convertView, parent);
            row.setTypeface(null, position == selectedMenuIndex ? Typeface.BOLD : Typeface.NORMAL);
            return row;
        }
    }

    /**
     * Starts the screen of the menu entry and closes the drawer. The entry of the screen already
     * showing only closes the drawer.
     */
    public static void openMenuItem(Context context, int position, DrawerLayout drawerLayout) {
        // Set before any screen starts, so MenuAdapter bolds the new row the next time the list
        // draws.
        selectedMenuIndex = position;
        Class<?> screen = menuScreens[position];
        // Matches against the calling context's class. Choosing the entry of the current activity
        // starts nothing, while a non-activity context always starts the screen.
        if (!screen.isInstance(context)) {
            Intent intent = new Intent(context, screen);
            // The payments screen is started for a result only from an Activity. From a plain
            // Context it falls back to startActivity, and no result comes back.
            if (screen == MyPaymentMethodsActivity.class && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, PAYMENT_METHODS_REQUEST);
            } else {
                context.startActivity(intent);
            }
        }
        drawerLayout.closeDrawers();
    }

    // ---------------------------------------------------------------- dialogs

    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the user can leave only through OK. A null listener simply dismisses
        // the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back cannot close it, so the dialog ends only through Yes or No. Either listener may be
     * null, which only dismisses.
     */
    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener yesListener,
                                         DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", yesListener)
                .setNegativeButton("No", noListener)
                .show();
    }

    /**
     * The general form used by callProvider, with the caller choosing the title and both button
     * labels.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         String positiveLabel, String negativeLabel,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, positiveListener)
                .setNegativeButton(negativeLabel, negativeListener)
                .show();
    }

    /**
     * The user cannot cancel it, so the caller owns the returned dialog and must dismiss it.
     */
    public static ProgressDialog showProgress(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Offers the provider's support contacts: a call or an e-mail.
     */
    public static void showSupportDialog(final Context context, final String email, final String phone) {
        new AlertDialog.Builder(context)
                .setTitle("Support")
                .setMessage("Please contact support.\nEmail: " + email + "\nPhone: " + phone)
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL only fills in the dialler; the user still places the call.
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                    }
                })
                .setNeutralButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Asks before dialling the provider's number.
     */
    public static void callProvider(final Context context, final String phone, String name) {
        // Only the positive button dials; Cancel has a null listener and just closes.
        showConfirmDialog(context, name, "Call " + phone + "?", "Call", "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                    }
                }, null);
    }

    public static void logException(Throwable throwable) {
        // A throwable without a message logs the text "null" together with its stack trace.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    // ---------------------------------------------------------------- views

    /**
     * Gives every text view under the root the app's sans-serif face, keeping its bold or italic
     * style.
     */
    public static void applyTypeface(View root, Context context) {
        // Recurses depth-first through groups. A TextView is restyled but not searched further,
        // and buttons and edit fields count as TextViews. Any other non-group view is left as is.
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            // A view with no typeface set is treated as normal style.
            int style = textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL;
            textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), context);
            }
        }
    }

    /**
     * A root without its own background gets the theme's background colour.
     */
    public static void applyTheme(View root, Context context) {
        // Only the root itself is checked, not its children, and an existing background is kept.
        if (root.getBackground() == null) {
            // Reads the theme's colorBackground, falling back to white when the theme does not
            // define it; the array is recycled after the read.
            TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            root.setBackgroundColor(attributes.getColor(0, Color.WHITE));
            attributes.recycle();
        }
    }

    // ---------------------------------------------------------------- device and login

    public static boolean isValidContext(Context context) {
        // Null is invalid and any non-Activity context counts as valid; an Activity is valid only
        // while it is not finishing.
        if (context == null) {
            return false;
        }
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    public static boolean isLocationOff(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports off only when both the GPS and network providers are disabled; either one alone
        // counts as on.
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName(Context context) {
        // Manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }


    /**
     * Stores the user, profile and provider the last login returned in the app's preferences.
     */
    public static void saveUserData(Context context) {
        // The file name is "PREFS_FILE" plus the app_name string, the same file
        // PaymentInfoActivity reads SESSION_TOKEN from. apply() writes in the background.
        context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putString("USER_ID", userId)
                .putString("PROFILE_ID", profileId)
                .putString("PROVIDER_ID", providerId)
                .putString("PROFILE_NAME", profileName)
                .putString("PROFILE_EMAIL", profileEmail)
                .apply();
    }

    /**
     * The airports the session holds.
     */
    public static List<Airport> getStoredAirports(Context context) {
        // Read from the SessionManager for this context, not from the static airports list.
        return SessionManager.getInstance(context).getAirports();
    }

    // ---------------------------------------------------------------- payments

    public static PaymentMethod createPayment() {
        PaymentMethod paymentMethod = new PaymentMethod();
        // A newly created method starts out marked as the default.
        paymentMethod.setDefault(true);
        return paymentMethod;
    }

    public static String cardTypeName(int cardType) {
        // Codes out of range, including the -1 that cardTypeFromName returns, give "" instead of
        // throwing.
        if (cardType < 0 || cardType >= cardTypes.length) {
            return "";
        }
        return cardTypes[cardType];
    }

    /**
     * The card type code of a card name such as "AmericanExpress" (case and spaces ignored), or -1.
     */
    public static int cardTypeFromName(String name) {
        // Spaces are removed before the case-insensitive match, so "American Express" gives 2. A
        // null name throws NullPointerException.
        String key = name.replace(" ", "");
        for (int i = 0; i < cardTypes.length; i++) {
            if (cardTypes[i].equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- vehicle types

    public static VehicleType findVehicleType(List<VehicleType> vehicleTypes, String vehicleId) {
        for (VehicleType vehicleType : vehicleTypes) {
            // The first match in list order wins. A type with a null id is skipped, and a null
            // vehicleId matches nothing.
            if (vehicleType.getId() != null && vehicleType.getId().equals(vehicleId)) {
                return vehicleType;
            }
        }
        return null;
    }

    /**
     * The value the vehicle type lists select by (the type's name) for the vehicle with this id;
     * "" when none matches.
     */
    public static String findVehicleTypeId(List<VehicleType> vehicleTypes, String vehicleId) {
        VehicleType vehicleType = findVehicleType(vehicleTypes, vehicleId);
        return vehicleType == null ? "" : vehicleType.getName();
    }

    /**
     * The id of the vehicle type whose id or name is the given code; "" when none matches.
     */
    public static String resolveVehicleType(List<VehicleType> vehicleTypes, String code) {
        for (VehicleType vehicleType : vehicleTypes) {
            // For each type the id is checked first, then the name, and the first type matching
            // either wins. For example, code "Sedan" returns the id of the type named Sedan. code
            // must not be null.
            if (code.equals(vehicleType.getId()) || code.equals(vehicleType.getName())) {
                return vehicleType.getId();
            }
        }
        return "";
    }

    public static String getVehicleTypeName(List<VehicleType> vehicleTypes, String vehicleId) {
        VehicleType vehicleType = findVehicleType(vehicleTypes, vehicleId);
        // Returns the same value as findVehicleTypeId for the same arguments.
        return vehicleType == null ? "" : vehicleType.getName();
    }

    public static void sortVehicleTypes(List<VehicleType> vehicleTypes) {
        // Sorts the caller's list in place by name, ignoring case; a type with a null name throws
        // NullPointerException during the sort.
        Collections.sort(vehicleTypes, new Comparator<VehicleType>() {
            public int compare(VehicleType t1, VehicleType t2) {
                return t1.getName().compareToIgnoreCase(t2.getName());
            }
        });
    }

    public static void clearList(List<?> list) {
        // A null list is accepted and ignored.
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Keeps the chosen vehicle type of the list in the session.
     */
    public static void saveVehicleSelection(ArrayList<VehicleType> vehicleTypes, String vehicleId) {
        VehicleType vehicleType = findVehicleType(vehicleTypes, vehicleId);
        // When no type matches, the session is left unchanged.
        if (vehicleType != null) {
            // sessionManager must already be set. Name, type and save run together, so the stored
            // session holds the new choice.
            sessionManager.vehicleName = vehicleType.getName();
            sessionManager.setVehicle(vehicleType);
            sessionManager.save();
        }
    }

    /**
     * Keeps the passenger and bag counts of a shared ride in the session.
     */
    public static void saveShuttleCounts(int adults, int children, int bags) {
        // Writes straight to the session's preferences with apply(), without going through save().
        sessionManager.preferences.edit()
                .putInt("SHUTTLE_ADULTS", adults)
                .putInt("SHUTTLE_CHILDREN", children)
                .putInt("SHUTTLE_BAGS", bags)
                .apply();
    }

    /**
     * The display name an alias table gives a vehicle type name, or "" when it has none.
     */
    public static String lookupDisplayName(Map<String, String> aliases, String typeName) {
        // A missing key and a key mapped to null both give "".
        String name = aliases.get(typeName);
        return name == null ? "" : name;
    }

    // ---------------------------------------------------------------- addresses

    /**
     * A blank address; its location type is -1 (not set yet).
     */
    public static Address2 newAddress() {
        return new Address2();
    }

    /**
     * Looks up the address at a point through the directions service: a route from the point to
     * itself starts at the service's address for it. Each route gives one address; maxResults of
     * 0 or less keeps them all.
     */
    public static List<Address> reverseGeocode(double latitude, double longitude, String language, int maxResults)
            throws IOException, JSONException {
        // Coordinates are joined as plain doubles, e.g. "47.6,-122.3", and used as both origin and
        // destination.
        String point = latitude + "," + longitude;
        String url = directionsUrl + "?origin=" + point + "&destination=" + point;
        // An empty language leaves the parameter out and names the addresses in the device locale.
        // language must not be null.
        if (!language.isEmpty()) {
            url += "&language=" + encode(language);
        }
        Locale locale = language.isEmpty() ? Locale.getDefault() : new Locale(language);
        JSONArray routes = new JSONObject(downloadUrl(url)).getJSONArray("routes");
        List<Address> addresses = new ArrayList<>();
        // maxResults caps the list: with 3 routes and maxResults 2, two addresses are added; with
        // 0, all three.
        for (int i = 0; i < routes.length() && (maxResults <= 0 || addresses.size() < maxResults); i++) {
            // Only the first leg of each route is read, and a route without legs throws
            // JSONException.
            JSONObject leg = routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
            JSONObject location = leg.getJSONObject("start_location");
            Address address = new Address(locale);
            // Only the first address line and the coordinate are set; other Address fields stay
            // empty.
            address.setAddressLine(0, leg.getString("start_address"));
            address.setLatitude(location.getDouble("lat"));
            address.setLongitude(location.getDouble("lng"));
            addresses.add(address);
        }
        return addresses;
    }

    // ---------------------------------------------------------------- maps and network

    /**
     * Marker colours: 5000 pickup, 5001 dropoff, 5002 current location, 5003 vehicle, 5004 stop.
     */
    public static BitmapDescriptor markerIcon(int code) {
        switch (code) {
            case 5000:
                return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            case 5001:
                return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
            case 5002:
                return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
            case 5003:
                return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
            case 5004:
                return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
            // Any other code gets the default marker colour.
            default:
                return BitmapDescriptorFactory.defaultMarker();
        }
    }

    /**
     * The directions request for the route from origin to destination through the stop markers,
     * in their order.
     */
    public static String buildDirectionsUrl(LatLng origin, LatLng destination, ArrayList<Marker> stopMarkers, BookingRequest bookingInfo) {
        StringBuilder url = new StringBuilder(directionsUrl);
        url.append("?origin=").append(origin.latitude).append(',').append(origin.longitude);
        url.append("&destination=").append(destination.latitude).append(',').append(destination.longitude);
        // A null or empty list adds no waypoints parameter.
        if (stopMarkers != null && !stopMarkers.isEmpty()) {
            url.append("&waypoints=");
            for (int i = 0; i < stopMarkers.size(); i++) {
                LatLng position = stopMarkers.get(i).getPosition();
                if (i > 0) {
                    // %7C is an encoded pipe between waypoints, e.g. waypoints=1.0,2.0%7C3.0,4.0,
                    // so the stops are visited in list order.
                    url.append("%7C");
                }
                url.append(position.latitude).append(',').append(position.longitude);
            }
        }
        // The mode is fixed to driving for this request.
        url.append("&mode=driving");
        return url.toString();
    }

    /**
     * Travel time between two points from the directions service (first route, first leg).
     * mode: 0 walking, 1 driving, 2 bicycling, 3 transit.
     */
    public static TravelInfo getTravelInfo(Context context, double fromLatitude, double fromLongitude,
                                           double toLatitude, double toLongitude, int mode)
            throws IOException, JSONException {
        // mode indexes travelModes directly, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException before any request is sent.
        String url = directionsUrl + "?origin=" + fromLatitude + "," + fromLongitude
                + "&destination=" + toLatitude + "," + toLongitude
                + "&mode=" + travelModes[mode];
        // An empty routes array throws JSONException, so a pair of points with no route fails
        // instead of giving zero.
        JSONObject duration = new JSONObject(downloadUrl(url)).getJSONArray("routes").getJSONObject(0)
                .getJSONArray("legs").getJSONObject(0).getJSONObject("duration");
        TravelInfo travelInfo = new TravelInfo();
        travelInfo.durationText = duration.getString("text");
        travelInfo.durationSeconds = duration.getLong("value");
        return travelInfo;
    }

    /**
     * The place predictions for the typed text, from the places service. A failed request gives
     * no predictions.
     */
    public static ArrayList<JSONObject> getPlacePredictions(String input) {
        ArrayList<JSONObject> predictions = new ArrayList<>();
        try {
            // The input is URL-encoded. Any network or JSON error is logged and an empty list
            // returned, so callers cannot tell a failure from no matches.
            JSONObject reply = new JSONObject(downloadUrl(placesUrl + "?input=" + encode(input)));
            // A reply without a predictions array also gives an empty list.
            JSONArray array = reply.optJSONArray("predictions");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    predictions.add(array.getJSONObject(i));
                }
            }
        } catch (IOException | JSONException e) {
            logException(e);
        }
        return predictions;
    }

    /**
     * The body of an HTTP GET of the url.
     */
    public static String downloadUrl(String strUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
        try {
            connection.setRequestMethod("GET");
            // 15-second limits on connecting and on each read; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // HttpURLConnection throws an IOException here for an HTTP error status, so error
            // bodies are never returned.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The whole body is decoded as UTF-8 only after it has been fully read.
                return body.toString("UTF-8");
            } finally {
                // The stream is closed even when reading fails, and the connection is released
                // after it.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Geocoded address parts are null when unknown; the address model keeps "" for them.
    static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        // Form encoding in UTF-8: spaces become "+" and reserved characters become percent
        // escapes.
        return URLEncoder.encode(text, "UTF-8");
    }
}
