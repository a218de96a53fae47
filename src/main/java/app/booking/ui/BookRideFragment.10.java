package app.booking.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.booking.core.model.ApiResult;
import app.booking.core.model.RideInfo2;
import app.booking.core.model.Stop;
import app.booking.core.model.VehicleEta;
import app.booking.core.model.VehicleType;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.structs.MapLocation;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.DirectionsJsonParser;
import com.tornelix.gw.utils.RideService;
import com.tornelix.westbend_taxi.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {
    private DrawerLayout drawerLayout;
    private VehicleType selectedVehicle;
    com.tornelix.gw.utils.SessionManager userSession = null;
    private Stop pickupStop = null;
    private com.google.android.gms.maps.c_2 googleMap;
    com.google.android.gms.location.b_2 locationClient;
    Location currentLocation;
    private ArrayList<VehicleEta> etaItems;
    private String generalNotes = "";

    String durationText2 = "";
    int etaOffset = 0;
    public ArrayList<String> seenKeys;
    public static Button bookButton;
    LinearLayout contentLayout;

    Timer refreshTimer;

    // Map markers and route line
    com.google.android.gms.maps.model.e_2 pickupMarker;
    com.google.android.gms.maps.model.e_2 destinationMarker;
    com.google.android.gms.maps.model.h routeLine;

    public interface OnItemActionListener {
        void onItemAction(View buttonView, VehicleType item);
    }

    public String maskCardNumber(String cardString) {
        try {
            String digitCount = "";
            // Throws on null; the catch logs it and returns the null unchanged.
            if (!cardString.equals("")) {
                int length = cardString.length();
                // Keeps only the last four characters behind a mask; e.g. "4111222233334444"
                // becomes " ***4444". Shorter input is returned as is.
                if (length >= 4) {
                    digitCount = "***";
                    cardString = " "+digitCount + cardString.substring(length - 4);
                }
            }
            return cardString;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return cardString;
        }
    }


    private RideService.ResultCallback eventListener = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult results) {
            // The callback can arrive after the fragment is detached, so results are ignored then.
            if (m() == null) {
                return;
            }

            int nCallingID = results.getCallId();

            if (nCallingID == 999) {
                if (results instanceof RideInfo2) {
                    RideInfo2 rideInfo = (RideInfo2)results;
                }
            }
        }
    };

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
                // The estimate text is the first parsed estimate; if parsing fails it keeps its
                // previous value.
                pendingItems = parser.parseEstimates(jObject);
                estimateText = (String)pendingItems.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {

            // The previous route line is removed before drawing so only one route is on the map.
            if (routeLine != null) {
                routeLine.a();
            }

            ArrayList<LatLng> points = null;
            com.google.android.gms.maps.model.i lineOptions = null;

            // A failed download or parse yields null; treating it as empty skips drawing but still
            // refits the map.
            if (result == null) {
                result = new ArrayList<>();
            }

            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new com.google.android.gms.maps.model.i();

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
                lineOptions.d(points);
                lineOptions.x(10);
                lineOptions.f(Color.BLUE);

                // Both branches give length / 2; e.g. 7 points gives index 3, 8 points gives index
                // 4. An empty route throws here.
                int idx = 0;
                int length = points.size();
                if (length % 2 == 0) {
                    idx = length / 2;
                } else {
                    idx = (int) Math.floor(length / 2);
                }
                LatLng textLocation = points.get(idx);

                // Each route replaces the estimate marker, so only the last route keeps one.
                if (destinationMarker != null)
                    destinationMarker.d();

                com.google.android.gms.maps.model.f_2 options = new com.google.android.gms.maps.model.f_2()
                        .B(textLocation).v(com.google.android.gms.maps.model.b_2.a(createMarkerBitmap(R.drawable.map_overlay, estimateText))).E(10f);
                destinationMarker = googleMap.a(options);

            }

            // Drawing polyline in the Google Map for the last route
            if(lineOptions != null) {
                routeLine = googleMap.b(lineOptions);
            }

            fitMapToMarkers(false);


        }
    }

    private class RouteFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = AppUtils.downloadUrl(url[0]);
                Log.d("Background Task data", data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The downloaded text is parsed in a second task; an empty string from a failed
            // download makes the parse fail and draw nothing.
            new ParseRouteTask().execute(new String[]{result});

        }
    }


    @SuppressLint("StaticFieldLeak")
    public void showRideOptions(List<VehicleEta> results2) {

        new AsyncTask<List<VehicleEta>, Void, List<MapLocation>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<MapLocation> doInBackground(List<VehicleEta>... results) {
                List<MapLocation> locations = null;
                List<Address> pickupAddresses = null;

                Geocoder geocoder;
                geocoder = new Geocoder(m());
                try {
                    locations = new ArrayList<MapLocation>();
                    List<VehicleEta> etaList = results2;
                    // An empty-provider Location is used as the "no fix yet" marker; without a fix
                    // no markers or ETAs are built.
                    if ((currentLocation != null) && (!currentLocation.equals(new Location("")))) {
                        try {
                            if (currentLocation != null) {
                                pickupAddresses = geocoder.getFromLocation(
                                        currentLocation.getLatitude(),
                                        currentLocation.getLongitude(), 1);
                            }
                        } catch (Exception em) {
                            // If the platform Geocoder throws, the AppUtils reverse lookup is
                            // tried instead.
                            pickupAddresses = AppUtils.reverseGeocode(
                                    currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), "", 0);
                        }

                        // The platform Geocoder can also return no result without throwing, so the
                        // fallback is tried again in that case.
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
                                    5002, H().getString(R.string.your_location),
                                    H().getString(R.string.your_location)));
                        }

                        etaItems = new ArrayList<>();
                        seenKeys = new ArrayList<>();

                        if (etaList != null && etaList.size() > 0) {
                            int nCount = 0;
                            for (VehicleEta eta : etaList) {
                                // At most 15 entries are processed; later ones are skipped rather
                                // than breaking out, so the loop still walks the whole list.
                                if (nCount >= 15)
                                    continue;

                                nCount++;
                                try {
                                    // A vehicle at exactly zero latitude or longitude is treated
                                    // as having no position and is left out.
                                    if (eta.getLocation().getLatitude() != 0 && eta.getLocation().getLongitude() != 0) {
                                        double latitude = eta.getLocation().getLatitude();
                                        double longitude = eta.getLocation().getLongitude();
                                        List<VehicleEta> items = new ArrayList<VehicleEta>();

                                        String key = AppUtils.lookupDisplayName(userSession.getTypeAliases(), eta.getTypeName());

                                        // Compared by reference, so a non-literal empty string
                                        // from the lookup does not fall back to the raw type name.
                                        if (key == "")
                                            key = eta.getTypeName();

                                        // pickupAddresses can be null or empty here; the resulting
                                        // exception is swallowed by the inner catch and that
                                        // vehicle is dropped.
                                        AppUtils.TravelInfo travelInfo = AppUtils.getTravelInfo(m(),
                                                latitude, longitude,
                                                pickupAddresses.get(0).getLatitude(), pickupAddresses.get(0).getLongitude(), 1);
                                        String durationDest = travelInfo.durationText;

                                        locations.add(new MapLocation(latitude, longitude,
                                                5003, key, eta.getName() + " / ETA: " + durationDest));

                                        // Travel time is truncated to whole minutes before the
                                        // session offset is added; e.g. 754 seconds gives 12, plus
                                        // an offset of 3 gives 15.
                                        double minDuration = (int)(travelInfo.durationSeconds / 60) + userSession.getEtaOffset();
                                        eta.etaMinutes = minDuration;

                                        String durationText = "";
                                        // Splits the minute total into hours and remainder; e.g.
                                        // 135 minutes gives "2 hours 15 mins ". An ETA of zero
                                        // minutes leaves the text empty.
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

                                        eta.etaText = durationText;

                                        // seenKeys and etaItems are kept parallel while no
                                        // duplicate key has been seen, so the index of a key in
                                        // seenKeys finds its entry in etaItems.
                                        if (!seenKeys.contains(key)) {
                                            seenKeys.add(key);
                                            etaItems.add(eta);
                                        } else {
                                            VehicleEta exiting = etaItems.get(seenKeys.indexOf(key));

                                            // Only the fastest vehicle per display key is kept.
                                            // The replacement is appended to both lists together
                                            // so the two stay in the same order.
                                            if (eta.etaMinutes < exiting.etaMinutes) {
                                                etaItems.remove(exiting);
                                                etaItems.add(eta);
                                                seenKeys.remove(key);
                                                seenKeys.add(key);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // Ordered fastest first so the list shows the nearest vehicle type at
                            // the top.
                            Collections.sort(etaItems, new Comparator<VehicleEta>() {
                                public int compare(VehicleEta o1, VehicleEta o2) {
                                    return Double.compare((double) o1.etaMinutes, (double) o2.etaMinutes);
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
                    if (selectedVehicle != null && selectedVehicle.getTypeName() != null) {

                        AppUtils.etaAdapter.items = etaItems;
                        for (VehicleEta eta : etaItems) {
                            // The pickup time follows the first entry matching the selected type;
                            // after the sort that is the fastest one.
                            if (selectedVehicle.getTypeName().equals(eta.getTypeName())) {
                                updatePickupTime(eta);
                                break;
                            }
                        }
                    }
                }
                AppUtils.etaAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, results2);
    }
    String estimateText = "";
    ArrayList<Object> pendingItems = new ArrayList<Object>();


    @Override
    public boolean w0(MenuItem item) {
        switch (item.getItemId()) {
            case com.tornelix.westbend_taxi.R.id.menu_bookRide:
                // Falls through to the default branch, so after saving the superclass still
                // handles the item.
                saveRide();
            default:
                break;
            case android.R.id.home:
                // The home button toggles the navigation drawer from the start edge and consumes
                // the event.
                if (!drawerLayout.C(GravityCompat.START))
                    drawerLayout.H(GravityCompat.START);
                else
                    drawerLayout.f();
                return true;
        }
        return super.w0(item);
    }
}
