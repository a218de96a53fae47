package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.booking.model.ActiveReservation;
import app.booking.model.Address2;
import app.booking.model.ApiResult;
import app.booking.model.BookingHolder;
import app.booking.model.Coordinate;
import app.booking.model.PaymentMethod;
import app.booking.model.RatePlan;
import app.booking.model.RideDetails;
import app.booking.model.RideInfo2;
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
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.components.PickerDialog;
import com.tornelix.gw.structs.AirportInfo;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/**
 * Ride booking screen.
 */
@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {

	public static Button bookButton;
	private VehicleType selectedVehicle;
	private ArrayList<VehicleEta> etaItems;
	ActiveReservation activeReservation;
	Timer timer;
	private GoogleMap googleMap;
	Marker pickupMarker;
	Marker dropoffMarker;
	LinearLayout contentLayout;
	BookingHolder bookingRef;
	PaymentMethod selectedPayment;
	RadioButton pointToPointRadio;
	private PickerDialog dateTimePicker = null;
	SessionManager userSession = null;
	RideService apiClient = null;
	String cardToken = null;
	private RideDetails rideDetails = null;
	private LinearLayout bookRideTimeLayout = null;
	private TextView dropoffText = null;
	private String currentRideType = null;
	TextView paymentText = null;
	private TextView infoText = null;
	private Address2 pickupStop = null;
	private Address2 dropoffStop = null;
	private GregorianCalendar pickupTime = null;
	private ArrayList<VehicleType> vehicleTypes = null;
	private int lastClickedId = 0;
	private LinearLayout estimateLayout = null;
	private int pendingRequest = 0;
	private List<Address2> stops = null;
	public ArrayList<RideOption> rideOptions = null;
	ArrayList<RatePlan> ratePlans = null;
	int maxPassengers = 99;
	ArrayList<SpannableString> summaryLines = null;
	private ArrayAdapter<SpannableString> summaryAdapter = null;
	// Map markers of the intermediate stops
	ArrayList<Marker> stopMarkers = new ArrayList<>();
	LinearLayout extraLayout2 = null;
	boolean calendarEventHandled = false;
	int etaOffset = 0;
	private String generalNotes = "";
	private RideService.ResultCallback eventListener = new RideService.ResultCallback() {

		@Override
		public void onResult(ApiResult result) {
			// Results can arrive after the fragment has been detached, so they are dropped once
			// there is no activity to show them in.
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
	 * Downloads the route at url[0] off the main thread and hands the raw text to ParseRouteTask.
	 * Any exception is logged and an empty string is returned, so the parse task still runs even
	 * when the fetch failed.
	 */
	private class RouteFetchTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... url) {
			String data = "";

			try{
				data = AppUtils.fetchUrl(url[0]);
				Log.d("Background Task data", data);
			}catch(Exception e){
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ParseRouteTask parserTask = new ParseRouteTask();
			parserTask.execute(result);
		}
	}

	private View.OnClickListener paymentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent openCustomDialog = new Intent();
			openCustomDialog.setClass(getActivity(), PaymentInfoActivity.class);
			openCustomDialog.putExtra("CREDIT_CARD_EXP_MONTH", selectedPayment.getExpMonth());
			openCustomDialog.putExtra("CREDIT_CARD_EXP_YEAR", selectedPayment.getExpYear());
			openCustomDialog.putExtra("CREDIT_CARD_HOLDER_NAME", selectedPayment.getHolderName());
			openCustomDialog.putExtra("CREDIT_CARD_NUMBER", selectedPayment.getNumber());
			openCustomDialog.putExtra("CREDIT_CARD_TYPE", selectedPayment.getType());
			openCustomDialog.putExtra("PAYMENT_METHOD_ID", selectedPayment.getId());
			openCustomDialog.putExtra("PAYMENT_METHOD_TYPE",selectedPayment.getMethodType());
			openCustomDialog.putExtra("CREDIT_CARD_POSTAL_CODE",selectedPayment.getPostalCode());

			// The result comes back through the hosting activity, so its onActivityResult has to
			// check for request code 2104 to pick up the edited payment details.
			getActivity().startActivityForResult(openCustomDialog, 2104);
		}
	};

	private DialogInterface.OnClickListener dateTimeConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				pickupTime = buildDateTime(dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(), dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getSecond());
				setStatusText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
				// pickupTime is built from the picker before this check runs. So a null picker
				// would already have failed on the line above, and this check only guards the
				// dismiss.
				if (dateTimePicker != null) {
					dateTimePicker.dismiss();
				}
			}
		}
	};

	private int pendingStop = 0;
	private MyMapActivity.LocationSelectedListener stopListener = new MyMapActivity.LocationSelectedListener() {

		@Override
		public void onStopUpdated(int type, String name, String address, String city, String state,
				String zip, String country, String airportCode, String airportName, String terminal,
				String gate, String flightNumber, int stopNumber, String label, int passengers, Coordinate location, String notes) {
			// stopNumber counts from 1, while stopMarkers and stops are indexed from 0. For
			// example, stopNumber 2 updates index 1 in both lists.
			int modStop = stopNumber - 1;
			try {
				// Any existing marker for this stop is removed first so that a stop never shows
				// two markers. The replacement is appended at the end of the list, not put back at
				// modStop.
				if (stopMarkers.size() > modStop && stopMarkers.get(modStop) != null) {
					stopMarkers.get(modStop).d();
					stopMarkers.remove(modStop);
				}
				// Type 3 gets no map marker. Instead it shows the profile display name rather than
				// a formatted address.
				if (type != 3) {
					stopMarkers.add(googleMap.addMarker(
							new MarkerOptions().C(String.valueOf(modStop)).v(AppUtils.markerIcon(5004)).D("Stop " + modStop)
									.position(new LatLng(location.getLatitude(), location.getLongitude()))));
				}
				fitMapToMarkers(true);
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			String dText;
			if (type != 3) {
				// Notes are set in their own try block, so a failure here does not stop the rest
				// of the stop from being updated.
				try{stops.get(modStop).setNotes(notes);}catch (Exception e){AppUtils.logError(e);}
				switch (type) {
					case 0:
						stops.get(modStop).setType(0);
						stops.get(modStop).setName(name);
						stops.get(modStop).setAddress(address);
						stops.get(modStop).setCity(city);
						stops.get(modStop).setState(state);
						stops.get(modStop).setZip(zip);
						stops.get(modStop).setCountry(country);
						stops.get(modStop).setLabel(label);
						stops.get(modStop).setLocation(location);
						dText = Address2
								.formatAddress(stops.get(modStop).getName(), stops.get(modStop).getCity(), stops.get(modStop).getState(),
										stops.get(modStop).getAddress(), stops.get(modStop).getCountry(), stops.get(modStop).getZip());
						break;
					case 1:
					// Every type other than 0 and 3 falls through to the airport fields, not only
					// type 1.
					default:
						stops.get(modStop).setType(1);
						stops.get(modStop).setAirportCode(airportCode);
						stops.get(modStop).setAirportName(airportName);
						stops.get(modStop).setTerminal(terminal);
						stops.get(modStop).setGate(gate);
						stops.get(modStop).setFlightNumber(flightNumber);
						stops.get(modStop).setLabel(label);
						stops.get(modStop).setPassengers(passengers);
						stops.get(modStop).setLocation(location);
						dText = AirportInfo
								.formatAirport(getActivity(), stops.get(modStop).getAirportCode(), stops.get(modStop).getAirportName(),
										stops.get(modStop).getTerminal(), stops.get(modStop).getGate(),
										stops.get(modStop).getFlightNumber());
						break;
				}
			}else {
				stops.get(modStop).setType(3);
				dText = userSession.getProfile().getDisplayName();
			}

			setStopText(dText, modStop);
		}

		@Override
		public void onPickupUpdated(int type, String name, String address, String city, String state,
				String zip, String country, String airportCode, String airportName, String terminal,
				String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate) {
			String dText;
			try{
				// The old pickup marker is removed before the new one is added, so only one pickup
				// marker stays on the map.
				if(pickupMarker != null) {
					pickupMarker.d();
				}
				pickupMarker = googleMap.addMarker(
						new MarkerOptions().D("Pickup")
								.v(AppUtils.markerIcon(5000))
								.position(new LatLng(location.getLatitude(), location.getLongitude())));
				fitMapToMarkers(true);
			}catch(Exception e){
				AppUtils.logError(e);
			}

			// Unlike stops and dropoff, pickup has no type 3 branch, so it always gets a marker
			// and either an address or airport text.
			try{pickupStop.setNotes(notes);}catch (Exception e){AppUtils.logError(e);}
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
					dText = Address2
							.formatAddress(pickupStop.getName(), pickupStop.getCity(), pickupStop.getState(),
									pickupStop.getAddress(), pickupStop.getCountry(), pickupStop.getZip());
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
					// Only the airport branch records pickupDate. An address pickup leaves any
					// earlier date on pickupStop as it was.
					pickupStop.setPickupDate(pickupDate);
					dText = AirportInfo
							.formatAirport(getActivity(), pickupStop.getAirportCode(), pickupStop.getAirportName(),
									pickupStop.getTerminal(), pickupStop.getGate(), pickupStop.getFlightNumber());
					break;
			}
			setPickupText(dText);
		}

		@Override
		public void onDropoffUpdated(int type, String name, String address, String city, String state,
				String zip, String country, String airportCode, String airportName, String terminal,
				String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate) {
			String dText;
			try{
				if(dropoffMarker != null) {
					dropoffMarker.d();
				}
				// The old dropoff marker is removed even for type 3, so switching to type 3 leaves
				// no dropoff marker on the map.
				if (type != 3) {
					dropoffMarker = googleMap.addMarker(
							new MarkerOptions().D("Dropoff")
									.v(AppUtils.markerIcon(5001))
									.position(new LatLng(location.getLatitude(), location.getLongitude())));
					fitMapToMarkers(true);
				}
			}catch(Exception e){
				AppUtils.logError(e);
			}
			if(type != 3) {
				try{dropoffStop.setNotes(notes);}catch (Exception e){AppUtils.logError(e);}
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
						dText = Address2
								.formatAddress(dropoffStop.getName(), dropoffStop.getCity(), dropoffStop.getState(),
										dropoffStop.getAddress(), dropoffStop.getCountry(), dropoffStop.getZip());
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
						dropoffStop.setPickupDate(pickupDate);
						dText = AirportInfo
								.formatAirport(getActivity(), dropoffStop.getAirportCode(), dropoffStop.getAirportName(),
										dropoffStop.getTerminal(), dropoffStop.getGate(), dropoffStop.getFlightNumber());
						break;
				}

			}else{
				dropoffStop.setType(3);
				dText = userSession.getProfile().getDisplayName();
			}
			setDropoffText(dText);
			// Choosing a dropoff moves the flow forward to step 4 at least. A later step is kept,
			// so editing the dropoff never moves the user backwards.
			if(currentStep < 4){
				currentStep = 4;
				showStep(currentStep);
			}
		}
	};
	int currentStep = 1;
	private PaymentMethodSelector.OnPaymentSelectedListener paymentSelectedListener = new PaymentMethodSelector.OnPaymentSelectedListener() {

		@Override
		public void onPaymentSelected(int expMonth, int expYear, int id, boolean isDefault, String holderName, String cardNumber, int type, int methodType, String postalCode) {
			selectedPayment.setExpMonth(expMonth);
			selectedPayment.setExpYear(expYear);
			selectedPayment.setDefault(isDefault);
			selectedPayment.setId(id);
			selectedPayment.setHolderName(holderName);
			selectedPayment.setNumber(cardNumber);
			selectedPayment.setType(type);
			selectedPayment.setMethodType(methodType);
			selectedPayment.setPostalCode(postalCode);

			// The plan whose id equals the payment's method type supplies the label. The price is
			// refreshed only when that plan is the default one.
			for(RatePlan plan : ratePlans){
				if(plan.getId() == selectedPayment.getMethodType()){
					paymentText.setText(plan.getName());
					if(plan.isDefault()){
						setPriceText(selectedPayment.getType());
					}
				}
			}
		}
	};

	int adultCount = 1;
	int childCount = 0;
	int bagCount = 0;
	boolean cashPayment = false;
	private VehicleTypeFragment.OptionSelectedListener rideTypeChangeListener = new VehicleTypeFragment.OptionSelectedListener() {
		@Override
		public void onOptionsSelected(String selectedType, int adults, int children, int bags) {

			AppUtils.vehicleAdapter.selectedType = selectedType;
			AppUtils.vehicleAdapter.notifyDataSetChanged();

			// A change in adult, child or bag counts is treated like a change of ride type, so the
			// route and price are requested again even when the type is the same.
			boolean countsChanged = adults != adultCount||children != childCount|| bags != bagCount;
			if(countsChanged) {

				adultCount = adults;
				childCount = children;
				bagCount = bags;
			}


			// While currentRideType is still null, equals throws. The catch then stores the type
			// without calling updateRoute.
			try{
				if(!currentRideType.equals(selectedType)||countsChanged) {
					currentRideType = selectedType;
					updateRoute(false,false);
				}
			}catch(Exception e){
				currentRideType = selectedType;
			}
			try{
				// If no vehicle type matches, the exception is swallowed and maxPassengers keeps
				// its previous value, which starts at 99. A maxPassengers of 0 on the vehicle also
				// keeps the previous limit.
				selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
				if(selectedVehicle.maxPassengers != 0)
					maxPassengers = selectedVehicle.maxPassengers;
			} catch(Exception e){

			}

			// This exact string selects the shared mode. That mode switches to cash payment and
			// saves the passenger and bag counts instead of the vehicle choice.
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

			// Only the first ETA entry whose vehicle id matches the selected vehicle is applied.
			if (etaItems != null && !etaItems.isEmpty()) {
				for (VehicleEta item : etaItems) {
					if (selectedVehicle.getId().equals(item
							.getVehicleId())) {
						updatePickupTime(item);
						break;
					}
				}
			}
			updateSummaryText();
		}
	};
	private ProviderRideFieldActivity.FieldsCallback fieldsCallback = new ProviderRideFieldActivity.FieldsCallback() {
		@Override
		public void onFieldsLoaded(ArrayList<RideOption> fields) {
			// The list is cleared and refilled rather than replaced, so anything already holding
			// the rideOptions reference sees the new fields.
			rideOptions.clear();
			rideOptions.addAll(fields);
		}
	};
	private RideService.ResultCallback bookingResultListener = new RideService.ResultCallback() {
		@Override
		public void onResult(ApiResult result) {
			// 999 and 998 mean the ride was booked
			if(result.getCode() == 999 || result.getCode() == 998){
				activeReservation = (ActiveReservation)result;
				showConfirmationPopup(estimateLayout);
			}else if(result.getCode() == -300){
				final ActiveReservation reservation = (ActiveReservation)result;
				String message = "Error booking ride.";
				try {
					// If either time is missing, the exception keeps the generic message.
					message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString() + "\n is not available.  Do you want to book for \n" + reservation.getPickupTime().toLocaleString() + "\n instead?";
				}catch(Exception e){}
				AppUtils.showConfirmDialog(getActivity(), message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The request is rebuilt after pickupTime changes so the new
								// booking carries the accepted time. The same listener handles the
								// retry, so another -300 asks again.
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
					// The check is for the two characters backslash and hash. A message that
					// contains them opens the support contacts, and the message text itself is not
					// shown.
					if(result.getMessage().contains("\\#")){
						AppUtils.showSupportDialog(
							getActivity(),
							userSession.getSupportEmail(),
							userSession.getSupportPhone()
						);
					}else{
						AppUtils.showMessage(getActivity(), getString(R.string.new_res), result.getMessage(), null);
					}
				}else{
					AppUtils.showMessage(getActivity(), getString(R.string.new_res), "An error occured", null);
				}
			}

		}
	};
	boolean locationPermissionGranted = false;
	boolean awaitingCalendar = false;
	/**
	 * The booking data is cleared before the form is reset, and the form is reset before the views
	 * are refreshed, so the refresh shows empty values.
	 */
	public View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearBooking();
			resetForm();
			refreshViews();
		}
	};
	private View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped view's id is stored because the dialog callbacks run later and read
			// lastClickedId rather than v.
			lastClickedId = v.getId();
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
								// Declining the location settings still opens the picker, just
								// without location turned on.
								openLocationPicker(lastClickedId, pendingRequest,dropoffText);
							}
						}
				);
			}else{
				openLocationPicker(lastClickedId, pendingRequest,dropoffText);
			}
		}
	};
	private View.OnClickListener activeRidesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i= new Intent(getActivity(), MyActiveRidesActivity.class);
			getActivity().startActivity(i);
		}
	};
}
