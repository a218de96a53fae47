package app.booking.ui;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.booking.client.model.AccountInfo;
import app.booking.client.model.Address2;
import app.booking.client.model.BookingDetails;
import app.booking.client.model.BookingHolder;
import app.booking.client.model.Coordinate;
import app.booking.client.model.RideOption;
import app.booking.client.model.VehicleType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppSettings;
import com.tornelix.gw.utils.CommonUtils;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    Timer refreshTimer;
    Location currentLocation;
    private GoogleMap googleMap;
    Marker pickupMarker;
    Marker dropoffMarker;
    LinearLayout summaryLayout;
    VehicleType selectedVehicle;
    private TextView nameText = null;
    AppSettings appSettings = null;
    String userToken = null;
    private String customerId = null;
    private Address2 pickupAddress = null;
    private Address2 dropoffAddress = null;
    private GregorianCalendar pickupCalendar = null;
    private List<Address2> stopAddresses = null;
    public ArrayList<RideOption> rideOptions = null;
    public EditText quantityInput = null;
    public Switch optionSwitch = null;
    public String promoCode = "";
    public int paymentType = 0;
    private boolean hourly = false;
    LinearLayout optionsLayout = null;
    int passengerCount = 1;
    String hourlyDuration = "";
    private String notes = "";
    int luggageCount = 1;
    int childSeatCount = 0;
    int infantSeatCount = 0;
    boolean guestBooking = false;
    String rangeText = "";
    ArrayList<Object> durationSelection = new ArrayList<>();

    private class RouteFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strArr) {
            String str = "";
            try {
                str = CommonUtils.downloadUrl(strArr[0]);
                Log.d("Background Task data", str);
                return str;
            } catch (Exception e2) {
                Log.d("Background Task", e2.toString());
                return str;
            }
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // A failed download still passes an empty string on to ParseRouteTask.
            new ParseRouteTask().execute(new String[]{str});
        }
    }

    public BookingHolder buildBookingRequest() {
        BookingHolder bookingHolder = new BookingHolder();
        bookingHolder.setApiKey("YOUR_API_KEY");
        bookingHolder.setUserToken(this.userToken);
        BookingDetails bookingDetails = new BookingDetails();
        // The first name is the text before the first single space. A one-word name makes index 1
        // throw below; that is logged, and the last name stays unset. Two spaces in a row, as in
        // "Ann  Lee", make the last name an empty string.
        bookingDetails.setFirstName(this.nameText.getText().toString().trim().split(" ")[0]);
        try {
            bookingDetails.setLastName(this.nameText.getText().toString().trim().split(" ")[1]);
        } catch (Exception e2) {
            CommonUtils.logException(e2);
        }
        // Guest bookings always send the fixed customer id "1", and customerId is ignored.
        if (this.guestBooking) {
            bookingDetails.setCustomerId("1");
        } else {
            bookingDetails.setCustomerId(this.customerId);
        }
        // pickupCalendar, nameText, selectedVehicle, quantityInput and optionSwitch must be
        // non-null before this call. A null in any of them throws out of the method.
        bookingDetails.setPickupDate(this.pickupCalendar.getTime());
        bookingDetails.setPickupAddress(this.pickupAddress);
        bookingDetails.setDropoffAddress(this.dropoffAddress);
        bookingDetails.setStopAddresses(this.stopAddresses);
        bookingDetails.setVehicleId(this.selectedVehicle.getId());
        bookingDetails.setVehicleName(this.selectedVehicle.getName());
        bookingDetails.setVehicleDescription(this.selectedVehicle.getDescription());
        bookingDetails.setVehicleImage(this.selectedVehicle.getImageUrl());
        bookingDetails.setVehicleCapacity(this.selectedVehicle.getCapacity());
        bookingDetails.setExtraAmount("0");
        bookingDetails.setVehicleLuggageCapacity(this.selectedVehicle.getLuggageCapacity());
        bookingDetails.setRideOptions(this.rideOptions);
        bookingDetails.setPassengerCount(this.passengerCount);
        bookingDetails.setVehicleRate(this.selectedVehicle.getRate());
        bookingDetails.setLuggageCount(this.luggageCount);
        bookingDetails.setChildSeatCount(this.childSeatCount);
        bookingDetails.setInfantSeatCount(this.infantSeatCount);
        bookingDetails.setGuestBooking(this.guestBooking);
        // rangeText must hold a comma with digits on both sides. Anything else throws
        // NumberFormatException or ArrayIndexOutOfBoundsException, and nothing here catches it, so
        // the whole request build fails.
        if (!this.rangeText.isEmpty()) {
            // Both parts are parsed as numbers, the values are not used further
            String[] split = this.rangeText.split(",");
            String replaceAll = split[0].replaceAll("\\D", "");
            String replaceAll2 = split[1].replaceAll("\\D", "");
            Integer.parseInt(replaceAll);
            Integer.parseInt(replaceAll2);
        }
        // Only a three-element selection is used, and element 0 is ignored. Elements 1 and 2 must
        // be Integer objects, or the cast throws uncaught.
        if (this.durationSelection != null && this.durationSelection.size() == 3) {
            bookingDetails.setDurationHours((Integer) this.durationSelection.get(1));
            bookingDetails.setDurationMinutes((Integer) this.durationSelection.get(2));
        }
        try {
            // A failure while reading the setting is logged, and the promo code is left out.
            if (this.appSettings.isPromoEnabled()) {
                bookingDetails.setPromoCode(this.promoCode);
            }
        } catch (Exception e3) {
            CommonUtils.logException(e3);
        }
        // Integer.valueOf throws uncaught on non-numeric text. When the field is hidden or empty,
        // the quantity is left unset.
        if (this.quantityInput.isShown() && !this.quantityInput.getText().toString().equals("")) {
            bookingDetails.setQuantity(Integer.valueOf(this.quantityInput.getText().toString()));
        }
        // When the switch is hidden, the option flag is left unset rather than sent as false.
        if (this.optionSwitch.isShown()) {
            bookingDetails.setOptionEnabled(this.optionSwitch.isChecked());
        }
        bookingDetails.setPaymentType(this.paymentType);
        if (CommonUtils.currentAccount != null) {
            bookingDetails.setAccountId(CommonUtils.currentAccount.getId());
        }
        try {
            if (this.hourly) {
                bookingDetails.setHourly(1);
                bookingDetails.setHourlyConfirmed(1);
                // "hours:minutes" converted to minutes
                bookingDetails.setHourlyMinutes((Integer.parseInt(this.hourlyDuration.split(":")[0]) * 60) + 0 + Integer.parseInt(this.hourlyDuration.split(":")[1]));
            } else {
                bookingDetails.setHourlyMinutes(0);
                bookingDetails.setHourly(0);
                bookingDetails.setHourlyConfirmed(0);
            }
        } catch (Exception e4) {
            CommonUtils.logException(e4);
        }
        bookingDetails.setNotes(this.notes);
        bookingHolder.setDetails(bookingDetails);
        return bookingHolder;
    }

    public void lookupAddress(final MyMapActivity.RideSelectionCallback rideSelectionCallback) {
        // This runs on the thread-pool executor, so it does not wait behind AsyncTasks queued on
        // the default serial executor.
        new AsyncTask<Void, Void, List<Address>>() {
            private String addressText = "";

            @Override
            protected List<Address> doInBackground(Void... voids) {
                Geocoder geocoder = new Geocoder(BookRideFragment.this.m());
                List<Address> list = null;
                try {
                    if (BookRideFragment.this.currentLocation != null) {
                        list = geocoder.getFromLocation(BookRideFragment.this.currentLocation.getLatitude(),
                                BookRideFragment.this.currentLocation.getLongitude(), 1);
                        // The platform Geocoder can return null or an empty list. In either case
                        // the lookup falls back to CommonUtils.reverseGeocode.
                        if (list == null || list.size() == 0) {
                            list = CommonUtils.reverseGeocode(BookRideFragment.this.currentLocation.getLatitude(),
                                    BookRideFragment.this.currentLocation.getLongitude(), "", 0);
                        }
                    }
                } catch (Exception e) {
                    // Lookup failure: return what was found so far
                }
                // This is null when there is no current location or when the first lookup throws.
                // onPostExecute treats null like an empty list.
                return list;
            }

            @Override
            public void onPostExecute(List<Address> list) {
                Address address;
                Coordinate coordinate = new Coordinate();
                Address2 resolvedAddress = CommonUtils.newAddress();
                // With no result, the callback is never invoked, so the caller gets no signal at
                // all.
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
                        // This is the fallback when formatting yields blank text. Any missing part
                        // shows up as the literal "null" in the string.
                        if (this.addressText.trim().equals("")) {
                            this.addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + " " + address.getCountryCode();
                        }
                    } catch (Exception e) {
                    }
                    // The coordinate comes from the geocoded address, not from currentLocation, so
                    // it can differ from the device position.
                    rideSelectionCallback.onAddressResolved(resolvedAddress, this.addressText, coordinate);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        map.i(15.0f);
        this.googleMap.j(0.0f);
        this.googleMap.f().c(false);
        requestLocationPermission();
        enableMyLocation();
        updateCurrentLocation();
        try {
            if (this.pickupMarker != null) {
                this.pickupMarker.d();
            }
            // A null pickupAddress throws here, and that is caught and logged. The dropoff marker
            // is handled in its own try, so it is still attempted.
            if (this.pickupAddress.getCoordinates() != null) {
                this.pickupMarker = this.googleMap.addMarker(new MarkerOptions().D("Pickup").icon(CommonUtils.markerIcon(5000)).position(new LatLng(this.pickupAddress.getCoordinates().getLatitude(), this.pickupAddress.getCoordinates().getLongitude())));
            }
        } catch (Exception e2) {
            CommonUtils.logException(e2);
        }
        try {
            if (this.dropoffMarker != null) {
                this.dropoffMarker.d();
            }
            if (this.dropoffAddress.getCoordinates() != null) {
                this.dropoffMarker = this.googleMap.addMarker(new MarkerOptions().D("Dropoff").icon(CommonUtils.markerIcon(5001)).position(new LatLng(this.dropoffAddress.getCoordinates().getLatitude(), this.dropoffAddress.getCoordinates().getLongitude())));
            }
        } catch (Exception e3) {
            CommonUtils.logException(e3);
        }
    }
}
