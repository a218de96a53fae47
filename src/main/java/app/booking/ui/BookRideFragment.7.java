package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.common.IntentExtras;
import app.common.PaymentLabels;
import app.model.Address2;
import app.model.ActiveReservation;
import app.model.ActiveRide;
import app.model.ApiResult;
import app.model.BookingRequest;
import app.model.BookingResult;
import app.model.Companion;
import app.model.ExtraCharge;
import app.model.PaymentMethod;
import app.model.RateDescription;
import app.model.RatePlan;
import app.model.RideOption;
import app.model.RideRequest;
import app.model.VehicleEta;
import app.model.VehicleType;
import app.vehicle.adapter.WorkflowVehicleTypeAdapter;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/*
 * Booking screen fragment: sets up the booking form, the stop rows,
 * the passenger list and the ride option results.
 */
@SuppressLint("SimpleDateFormat")
public class BookRideFragment
		extends
		Fragment
		implements
		com.google.android.gms.maps.e_2
{
	private TextView passengerNameView = null;
	SessionManager userSession = null;

	RideService apiClient = null;
	String cardToken = null;
	private ActiveRide addressForm = null;
	private LinearLayout bookRideTimeLayout = null;
	private TextView bookRideTimeText = null;
	private String currentRideType = null;
	private VehicleType selectedVehicle;

	TextView paymentText = null;
	private TextView pickupAddressText = null;
	private TextView pickupText = null;
	private LinearLayout estimateRow = null;
	private LinearLayout fareLayout = null;
	private TextView dropoffText = null;
	private TextView durationValueText = null;
	private Address2 pickupStop = null;
	private Address2 dropoffStop = null;
	private GregorianCalendar pickupTime = null;
	private ArrayList<VehicleType> vehicleTypes = null;
	private ArrayList<VehicleEta> etaItems;
	private ArrayList<PaymentMethod> paymentMethods = null;
	private List<Address2> stops = null;
	private ArrayList<TextView> stopViews = null;
	public BookingRequest bookingInfo = null;
	TextView detailsText;
	public ArrayList<ExtraCharge> extraFields = null;
	public ArrayList<RideOption> addonViews = null;
	private ImageView arrowIcon2 = null;
	TextView distanceText;
	public int asapMode = 0;
	public String notes = "";
	ArrayList<RatePlan> ratePlans = null;
	int maxPassengers = 99;
	ArrayList<SpannableString> summaryLines = null;
	private ArrayAdapter<SpannableString> summaryAdapter = null;
	private ScrollView scrollView = null;
	public int minuteOffset = 0;
	private RelativeLayout mainLayout = null;
	ArrayList<com.google.android.gms.maps.model.e_2> stopMarkers = new ArrayList<>();
	LinearLayout extraLayout2 = null;
	String detailsSummary = "";
	private boolean loadingRides = false;
	ListView addressList = null;
	private int nearestStopIndex = 0;
	boolean bookingConfirmed = false;

	private RideService.ResultCallback eventListener2 = new RideService.ResultCallback()
	{

		@Override
		public void onResult(ApiResult response)
		{
			// Status code 999 is the only one handled here, and only when the result is a
			// RateDescription; any other status or result type is dropped without touching the
			// ride option list.
			if ( response.getStatusCode() == 999 )
			{
				if ( response instanceof RateDescription )
				{
					RateDescription eventResponse = (RateDescription) response;
					showRideOptions(eventResponse.getVehicleEtas());
				}
			}
		}
	};

	int passengerCount = 1;
	boolean autoRefresh = true;
	int etaOffset = 0;
	String durationText2 = "";
	String generalNotes = "";
	private String statusMessage = "";
	int adultCount = 1;
	int childCount = 0;
	int bagCount = 0;
	boolean shuttleShare = false;
	boolean calendarEventHandled = false;
	boolean awaitingCalendar = false;

	PaymentMethod selectedPayment;
	LinearLayout stopsLayout;
	com.google.android.gms.maps.model.e_2 dropoffMarker;
	com.google.android.gms.maps.model.e_2 destinationMarker;
	TextView passengersText;
	RadioButton pointToPointRadio;
	LinearLayout contentLayout;
	ActiveReservation activeReservation;
	public int currentStop;
	Timer refreshTimer;
	com.google.android.gms.location.b_2 locationClient;

	@Override
	@SuppressLint("SimpleDateFormat")
	public void c0( Bundle
			savedInstanceState )
	{
		super.c0(savedInstanceState);

		// Turns off the options menu for this fragment, so the host activity's menu is the only
		// one shown on the booking screen.
		q1(false);
		m()
				.setTitle(R.string.book_ride);

		bindBookingActivity();
		String SP_FILE = "PREFS_FILE" + getString(R.string.app_name);
		// The session token lives in a preferences file named after the app, so each app built
		// from this code reads its own token. An empty string stands in when no token has been
		// saved yet.
		cardToken = m().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
		                .getString("SESSION_TOKEN", "");
		paymentMethods = new ArrayList<>();

		// A forced password change is only started here; the booking setup below still runs and
		// sends its requests with the current token.
		if ( AppUtils.mustChangePassword )
		{
			Intent intent = new Intent(m(), ChangePasswordActivity.class);
			startActivity(intent);
		}
		apiClient.requestPaymentMethods(m(), paymentMethodsListener, "YOUR_API_KEY", cardToken, true);
		RideRequest paymentRequest = new RideRequest();
		paymentRequest.setApiKey("YOUR_API_KEY");
		paymentRequest.setCustomerType(AppUtils.customerType);
		paymentRequest.setSessionToken(cardToken);

		// Both the payment methods request and the booking data request are asynchronous. Their
		// results come back through paymentMethodsListener and upcomingRideListener, after the
		// rest of this method has already filled the form with defaults.
		apiClient.requestBookingData(m(), upcomingRideListener, paymentRequest, "YOUR_API_KEY", cardToken);

		Calendar defaultDate = Calendar.getInstance();
		// The pickup time starts from the current date and time, shifted by getEarliestPickupTime,
		// so the form never opens showing a time earlier than the allowed one.
		pickupTime = getEarliestPickupTime(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH), defaultDate.get(Calendar.HOUR_OF_DAY), defaultDate.get(Calendar.MINUTE));

		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
		String timestamp = dateFormat.format(pickupTime.getTime());

		setStatusText(timestamp);

		addressForm = userSession.getPassenger();
		passengerNameView.setText(addressForm.getFirstName() + " " + addressForm.getLastName());


		generalNotes = addressForm.getFirstName() + ";" + addressForm.getLastName();

		// Placeholder payment with no account, card or token. It stays selected until the rate
		// plans below overwrite its type, or until a server response picks a default method.
		selectedPayment = new PaymentMethod();
		selectedPayment.setPaymentTypeId(PaymentLabels.defaultPaymentTypeId(m()));
		selectedPayment.setAccountId( 0 );
		selectedPayment.setDefault(false);
		selectedPayment.setCardType(
				AppUtils
						.cardTypeFromName("AmericanExpress") );
		selectedPayment.setCardNumber("");
		selectedPayment.setCardHolder("");
		selectedPayment.setTokenId( 0 );
		selectedPayment.setTokenKey( 0 );
		selectedPayment.setNickname("");

		String providerId = userSession.getDefaultVehicleType();

		vehicleTypes = userSession.getVehicleTypes();

		try
		{
			// The sort may throw, for example on a null list. That is swallowed and the list is
			// used in whatever order it has.
			AppUtils.sortVehicleTypes(vehicleTypes);
		} catch ( Exception ignored )
		{
		}
		this.currentRideType = providerId;

		try
		{
			// An empty or missing default type falls back to the first vehicle type. An empty or
			// null list leaves currentRideType null, and the exception is swallowed.
			if ( providerId == null || providerId.isEmpty() )
			{
				currentRideType = vehicleTypes.get(0)
						.getTypeId();
			}
		} catch ( Exception ignored )
		{
		}

		selectedVehicle = AppUtils.findVehicleType(vehicleTypes, currentRideType);
		// An empty VehicleType stands in so the maxPassengers check and the later getCode calls
		// still have an object to work on.
		if ( selectedVehicle == null )
		{
			selectedVehicle = new VehicleType();
		}
		// A value of 0 means no limit was given, so the default of 99 stays.
		if ( selectedVehicle.maxPassengers != 0 )
		{
			maxPassengers = selectedVehicle.maxPassengers;
		}


		String selectedId = "";
		selectedId = AppUtils.findVehicleTypeId(vehicleTypes, currentRideType);

		pickupStop = AppUtils.newAddress();

		dropoffStop = AppUtils.newAddress();


		try
		{
			asapMode = userSession.getAsapMode();
		} catch ( Exception exx )
		{
			asapMode = 0;
		}
		// In ASAP mode the time row cannot be clicked and its arrow is hidden, so the pickup time
		// cannot be edited.
		if ( asapMode == 1 )
		{
			bookRideTimeLayout.setOnClickListener(null);
			arrowIcon2.setVisibility(View.GONE);
			bookRideTimeText.setText(dateFormat.format(
					pickupTime.getTime()) + " (ASAP)");

		}

		try
		{
			// Rate display modes: 0 shows the estimated rate, 1 the estimated total, 3 the
			// estimated total plus extraLayout2, and 2 hides the estimate rows (see below).
			switch ( userSession.getRateDisplayMode() )
			{
				case 0:
				{
					durationValueText.setText(getResources().getString(R.string.estimated_rate));
					updateSummaryText();
					break;
				}
				case 1:
				{
					durationValueText.setText(getResources().getString(R.string.estimated_total));
					updateSummaryText();

					break;
				}
				case 2:
				{
					break;
				}
				case 3:
				{
					durationValueText.setText(getResources().getString(R.string.estimated_total));
					extraLayout2.setVisibility(View.VISIBLE);
					updateSummaryText();
					break;
				}
			}
		} catch ( Exception e )
		{
			AppUtils.logException(e);
		}
		if ( userSession.getRateDisplayMode() == 2 )
		{
			estimateRow.setVisibility(View.GONE);
			fareLayout.setVisibility(View.GONE);
		}

		try
		{
			final Intent thisIntent = m().getIntent();
			Bundle incomingExtras = thisIntent.getExtras();
			try
			{
				// Only the presence of the key matters; its value is never read.
				if ( incomingExtras.containsKey("isRideOnDemand") )
				{
					loadingRides = true;
				}
			} catch ( Exception eee2 )
			{
				AppUtils.logException(eee2);
			}

			String pickupAddressText = "";

			// 1. pickup parsing
			try
			{
				pickupAddressText = incomingExtras.getString("addressString");
			} catch ( Exception exx )
			{
				AppUtils.logError(exx);

			}

			// 1.1 pickup
			try
			{
				// Both lookups read the same extra. The second one overwrites the result of the
				// first, and if either cast fails the pickup is parsed from the address string
				// instead.
				pickupStop = (Address2) incomingExtras.get("pickupLocation");
			} catch ( Exception e )
			{
				pickupStop = parseAddress(pickupAddressText);
			}
			try
			{
				pickupStop = (Address2) incomingExtras.getSerializable("pickupLocation");
			} catch ( Exception exxxx )
			{
				pickupStop = parseAddress(pickupAddressText);
			}

			if ( pickupAddressText != null )
			{
				pickupText.setText(pickupAddressText);
			}

			// 3. dropoff parsing
			String dropoffAddress = incomingExtras.getString("addressDropoffString");


			// 3.1 dropoff
			try
			{

				if ( incomingExtras.get("dropoffLocation") != null )
				{
					dropoffStop = (Address2) incomingExtras.get("dropoffLocation");
				}
			} catch ( Exception ignored )
			{
				// When the cast fails, the dropoff is parsed from the text only if a dropoffStop
				// object already exists, and it does from the newAddress call above.
				if ( dropoffStop != null )
				{
					dropoffStop = parseAddress(dropoffAddress);
				}

			}

			// share trip
			boolean shareTrip = incomingExtras.getBoolean("Shuttle/Share");
			// Adult, child and bag counts are read only for shared trips. Missing keys give 0 from
			// getInt.
			if ( shareTrip )
			{
				shuttleShare = true;
				// we have adult and children
				adultCount = incomingExtras.getInt("ADULTS");
				childCount = incomingExtras.getInt("CHILDREN");
				bagCount = incomingExtras.getInt("BAGS");

			}

			if ( dropoffAddress != null )
			{
				dropoffText.setText(dropoffAddress);
			}

			try
			{
				String vehicleCode = incomingExtras.getString("vehicleType");
				currentRideType =
						AppUtils.resolveVehicleType(vehicleTypes,
								vehicleCode);
				// This compares references, not contents, so only an interned empty string takes
				// this branch. It then falls back to the raw code from the intent.
				if ( currentRideType == "" )
				{
					currentRideType = vehicleCode;
				}

				selectedVehicle =
						AppUtils.findVehicleType(vehicleTypes,
								currentRideType);
				if ( selectedVehicle == null )
				{
					selectedVehicle = new VehicleType();
				}
				if ( selectedVehicle.maxPassengers != 0 )
				{
					maxPassengers = selectedVehicle.maxPassengers;
				}


				selectedId = AppUtils.findVehicleTypeId(vehicleTypes, currentRideType);
			} catch ( Exception e )
			{
				AppUtils.logException(e);
			}

			notes = incomingExtras.getString("vehicleNum");

			// update the pickup time from the ETA of the selected vehicle type
			try
			{
				if ( incomingExtras.containsKey("listVehicleEtaItems") )
				{
					etaItems =
							(ArrayList<VehicleEta>) incomingExtras.
									getSerializable("listVehicleEtaItems");

					// The first ETA whose vehicle code matches the selected vehicle sets the
					// pickup time, and later matches are ignored. A null code on the selected
					// vehicle throws, and the exception is logged.
					if ( etaItems != null && !etaItems.isEmpty() )
					{
						for ( VehicleEta eta2 : etaItems )
						{
							if ( selectedVehicle.getCode().equals(
									eta2.getVehicleCode()) )
							{
								updatePickupTime(eta2);
								break;
							}
						}
					}
				}

			} catch ( Exception aa )
			{
				AppUtils.logException(aa);
			}



		} catch ( Exception ee )
		{
			AppUtils.logException(ee);
		}


		// The adapter is kept in a static field, so it outlives this fragment and is shared with
		// any other code that reads AppUtils.vehicleAdapter.
		AppUtils.vehicleAdapter =
				new WorkflowVehicleTypeAdapter(
						m(),
						this::handleItemAction,
						selectedId,
						buildRequest(),
						etaItems);


		updatePassengerTypes();

		addressList.setAdapter(AppUtils.vehicleAdapter);
		addressList.setOnItemClickListener(onVehicleSelected);
		addressList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
		addressList.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
		addressList.setDividerHeight((int) 1);
		addressList.setSelection(
				nearestStopIndex);

		AppUtils.vehicleAdapter.selectedId = selectedId;

		AppUtils.vehicleAdapter.notifyDataSetChanged();

		bookingInfo = userSession.getBookingSettings();

		try
		{
			pickupAddressText.setText(
					bookingInfo.pickupAddress);

		} catch ( Exception ee )
		{
			AppUtils.logException(ee);
		}


		// A passenger count mode of 0 hides the passenger count row; any other value shows it with
		// the current count, which starts at 1.
		if ( bookingInfo.getPassengerCountMode() != 0 )
		{
			passengersText.setVisibility(View.VISIBLE);
			String passengerText = getString(R.string.number_of_passengers);
			passengersText.setText(
					passengerText + " (" + passengerCount + ")");
		}
		else
		{
			passengersText.setVisibility(View.GONE);
		}


		// saved extra fields
		extraFields.addAll(userSession.getExtraFields());

		if ( extraFields != null && !extraFields.isEmpty() )
		{
			distanceText.setText(m().getResources()
			                        .getString(R.string.other));
			// This checks for a reference to an empty literal rather than an empty value, so a
			// label with no content but a different reference is still used.
			if ( bookingInfo.getProviderFieldLabel() != null && bookingInfo.getProviderFieldLabel() != "" )
			{
				detailsSummary = bookingInfo.getProviderFieldLabel();
			}
			else
			{
				detailsSummary = getString(R.string.provider_field);
			}


			// Example: with fields "A" and "B", the text becomes "Label (A, B, ), " and then gets
			// "Notes" added when the notes mode is 1.
			detailsSummary += " (";
		}

		addonViews.clear();
		for ( ExtraCharge field : extraFields )
		{
			detailsSummary += field.getName() + ", ";
			addRequiredFieldValue(field);
		}
		// detailsSummary starts as an empty string, so the closing bracket is only added after the
		// label was set above.
		if ( !detailsSummary.isEmpty() )
		{
			detailsSummary +=
					"), ";
		}

		if ( userSession.getBookingSettings().getNotesMode() == 1 )
		{
			detailsSummary += "Notes";
		}

		detailsText.setText(detailsSummary);

		// list of ratePlans
		ratePlans.addAll(userSession.getRatePlans());
		showExtraFields();


		// Rate plans are sorted in ascending sortOrder, and the first plan supplies the default
		// payment type.
		Collections.sort(ratePlans, new Comparator()
		{
			@Override
			public int compare(
					Object o1,
					Object o2)
			{

				final RatePlan x = (RatePlan) o1;
				final RatePlan y = (RatePlan) o2;

				return Float
						.compare(Integer.valueOf(x.getSortOrder()), Integer.valueOf(y.getSortOrder()));
			}
		});


		try
		{
			// An empty rate plan list leaves the placeholder payment type unchanged.
			selectedPayment.setPaymentTypeId(ratePlans.get(0).getPaymentTypeId());
		} catch ( IndexOutOfBoundsException ex )
		{
			AppUtils.logException(ex);

		}


		// Only customer type 1 gets the two-minute offset and the passenger picker list.
		if ( AppUtils.customerType == 1 )
		{
			minuteOffset = 2;
			summaryLines = new ArrayList<>();

			int color1 = Color.parseColor("#236B8E");
			int rrc = Color.parseColor("#8B3A3A");

			// the signed-in passenger first, then an entry for a new passenger, then saved companions
			String sample =
					userSession.getPassenger().getFirstName() +
							" " + userSession.getPassenger()
					                 .getLastName() + " (Self)";
			SpannableString first =
					new SpannableString(
							sample);
			first
					.setSpan(new ForegroundColorSpan(color1), 0, sample.length(),
							0);
			SpannableString second = new SpannableString("New Passenger");
			second.setSpan(new ForegroundColorSpan(rrc), 0, "New Passenger".length(),
					0);

			summaryLines.add(first);
			summaryLines.add(second);

			// tracker ends up as the index of the last companion, or 0 when there are none.
			// getView uses it to choose which rows to recolour.
			int tracker = 0;

			if ( AppUtils.companions != null &&
					AppUtils.companions
							.size() > 0 )
			{
				int _color1 = getResources().getColor(R.color.black);
				for ( int i = 0; i < AppUtils.companions
						.size(); i++ )
				{
					Companion _extra =
							AppUtils.companions.get(i);
					String _sample = _extra.getFirstName() + " " + _extra.getLastName();
					SpannableString _cSpan = new SpannableString(
							_sample);
					_cSpan.setSpan(
							new ForegroundColorSpan(_color1), 0,
							_sample.length(), 0);

					summaryLines.add(_cSpan);
					tracker = i;
				}

			}


			final int toAdjust = tracker;
			summaryAdapter =
					new ArrayAdapter<SpannableString>(
							m(),
							android.R.layout.simple_list_item_1,
							summaryLines)
					{
						@NonNull
						@Override
						public View getView(
								int position,
								View convertView,
								@NonNull
								ViewGroup parent)
						{
							View view =
									super.getView(position, convertView,
											parent);

							// set the individual text color
							TextView text =
									(TextView) view
											.findViewById(android.R.id.text1);
							// Example: with three companions, tracker is 2, so row 3 is drawn blue
							// and row 4 red. With no companions, rows 1 and 2 are recoloured
							// instead. Row 0 is always drawn black.
							if ( position == toAdjust + 1 )
							{
								text.setTextColor(Color.parseColor("#236B8E"));
							}

							if ( position == toAdjust + 2 )
							{
								text.setTextColor(Color.parseColor("#8B3A3A"));
							}

							// change color for 0 index
							if ( position == 0 )
							{
								text.setTextColor(Color.BLACK);
							}

							return view;
						}
					};

		}


		try
		{
			if ( bookingInfo.getRideTimeSettings().getMode() == 1 && bookingInfo.getRideTimeSettings().getStartTime() != null &&
					!bookingInfo.getRideTimeSettings().getStartTime()
							.isEmpty() )
			{
				if ( bookingInfo.getRideTimeSettings().getEndTime() != null &&
						!bookingInfo.getRideTimeSettings().getEndTime()
								.isEmpty() )
				{
				}
			}
		} catch ( Exception ee )
		{
			AppUtils.logException(ee);
		}


	}

	@Override
	public void onActivityResult( int requestCode,
	                              int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == 1111 )
		{
			// 1111 is the request code for the calendar event screen. Coming back from it clears
			// the waiting flag and, unless the event was already handled, leaves the booking flow.
			awaitingCalendar = false;
			Log.e("Calendar Event",
					"Calendar Event return");
			if ( !calendarEventHandled )
			{
				Intent intent = null;
				// When a driver is assigned, the user is sent to the driver map for this
				// reservation number; otherwise to the list of active rides. The booking activity
				// is then finished.
				if ( activeReservation.isDriverAssigned() )
				{
					intent =
							new Intent(m(), LocateMyDriverOnMapActivity.class);
					intent.putExtra("RES_NO", activeReservation.getReservationNumber());
				}
				else
				{
					intent = new Intent(m(), MyActiveRidesActivity.class);
				}

				startActivity(intent);
				m().finish();

			}

		}
	}

	public interface OnItemActionListener
	{
		void onItemAction(
				View view,
				VehicleType option);
	}

	/**
	 * Adds one clickable row per stop. Each row is inserted just after currentStop, in order, so
	 * currentStop must be the position in stopsLayout after which the stops belong.
	 */
	public void addStopViews()
	{
		// add stops, if available
		if ( stops.size() > 0 )
		{
			for ( int i = 0; i < stops.size(); i++ )
			{
				LinearLayout.LayoutParams marginRowParameters =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				marginRowParameters.setMargins(0, 1, 0, 0);

				LinearLayout newLayout =
						new LinearLayout(m());
				newLayout.setLayoutParams(marginRowParameters);
				newLayout.setMinimumHeight(40);
				newLayout.setBackgroundResource(
						R.drawable.white_button_press);
				newLayout.setOrientation(LinearLayout.HORIZONTAL);
				// The row, its inner layout and both text views all use the stop index as their
				// view id. Click handlers can use that id to find the stop.
				newLayout.setId(i);
				newLayout.setPadding(
						5, 6,
						0, 6);
				newLayout.setBaselineAligned(true);
				newLayout.setOnClickListener(stopClickListener);

				LinearLayout.LayoutParams textC3Parameters =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				textC3Parameters.weight = 1;

				LinearLayout miniLayout =
						new LinearLayout(m());
				miniLayout.setLayoutParams(textC3Parameters);
				miniLayout.setOrientation(LinearLayout.VERTICAL);
				miniLayout.setId(i);

				LinearLayout.LayoutParams smartCardParameter =
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
				smartCardParameter.setMargins(
						5, 4,
						16, 0);

				TextView stopNumber = new TextView(m());
				stopNumber.setLayoutParams(smartCardParameter);
				stopNumber.setGravity(Gravity.CENTER_VERTICAL);
				stopNumber.setText("Stop #" + (i + 1));
				stopNumber.setTextAppearance(m(), R.style.StopStyle);
				stopNumber.setTextColor(Color.parseColor("#333333"));
				stopNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(
								R.dimen.default_text_size));
				stopNumber.setId(i);

				// location text
				TextView textLocation =
						new TextView(m());
				textLocation.setLayoutParams(smartCardParameter);
				textLocation.setGravity(Gravity.CENTER_VERTICAL);

				textLocation.setTextColor(
						getResources().getColor(
								R.color.purple));
				textLocation.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources()
								.getDimension(
										R.dimen.text_size_location_data));
				textLocation.setId(i);

				miniLayout.addView(stopNumber);
				miniLayout.addView(textLocation);

				LinearLayout.LayoutParams springParameter =
						new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
				springParameter.gravity = Gravity.CENTER_VERTICAL;
				springParameter.weight = 0;

				ImageView rightArrow =
						new ImageView(m());
				rightArrow.setLayoutParams(springParameter);


				int layoutSize = getResources()
				                    .getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK;

				int padding = 7;
				// right padding of the arrow depends on the screen size
				int spinnerWidth = 0;

				// The right padding of the arrow is smaller on large and extra-large screens; all
				// other sizes get 68.
				if ( layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE )
				{
					spinnerWidth = 45;
				}
				else if ( layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE )
				{
					spinnerWidth = 23;
				}
				else
				{
					spinnerWidth = 68;
				}

				rightArrow.setPadding(0, padding, spinnerWidth, padding);
				rightArrow.setImageResource(R.drawable.arrow);
				rightArrow.setBaselineAlignBottom(true);


				newLayout.addView(miniLayout);
				newLayout.addView(rightArrow);

				// set the stop
				IntentExtras.stopIndex = i;

				stopViews.add(
						textLocation);

				// add to UI
				stopsLayout.addView(newLayout, currentStop + 1 + i);

			}
		}
	}

	/**
	 * The container is shown only when some extra field applies to the selected payment type,
	 * either because it lists that type id or has no type restriction. A payment type id of 0
	 * always keeps it hidden.
	 */
	public void refreshOptionVisibility( LinearLayout container )
	{
		container.setVisibility(View.GONE);
		if ( extraFields.size() > 0 )
		{
			addonViews.clear();
			for ( ExtraCharge field : extraFields )
			{
				addRequiredFieldValue(field);
				String paymentIds = field.getPaymentTypeIds();
				if ( selectedPayment.getPaymentTypeId() != 0 )
				{
					if ( paymentIds == null ||
							paymentIds.contains(selectedPayment.getPaymentTypeId() + "") )
					{

						container.setVisibility(View.VISIBLE);
					}
				}
			}

		}
		else
		{
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies a booking data response: it replaces the passenger name, payment methods, extra
	 * fields and rate plans, then chooses the payment label.
	 */
	protected void onRideStateUpdated( BookingResult response )
	{
		// 1. change passenger info
		passengerNameView.setText(response.getPassenger()
		                                  .getFirstName() +
				" " + response.getPassenger().getLastName());
		generalNotes =
				response.getPassenger().getFirstName() + ";" + response
						.getPassenger().getLastName();
		paymentMethods = response.getPaymentMethods();

		// 2. extra fields
		extraFields.clear();
		extraFields.addAll(response.getExtraFields());


		// update required fields
		for ( ExtraCharge field : extraFields )
		{
			addRequiredFieldValue(field);
		}

		AppUtils.findVehicleTypeId(vehicleTypes, currentRideType);

		// pick the default payment method
		if ( !paymentMethods.isEmpty() )
		{
			for ( PaymentMethod paymentMethod : paymentMethods )
			{
				if ( paymentMethod.isDefault() )
				{
					selectedPayment = paymentMethod;
					break;
				}

			}
		}

		ratePlans.clear();
		ratePlans.addAll(response.getRatePlans());
		Collections.sort(ratePlans, new Comparator()
		{
			@Override
			public int compare(
					Object o1,
					Object o2)
			{

				final RatePlan x = (RatePlan) o1;
				final RatePlan y = (RatePlan) o2;

				return Float
						.compare(x.getSortOrder(), y.getSortOrder());
			}
		});

		// The sorted rate plans are shared through the static booking cache.
		AppUtils.bookingCache.setRatePlans(ratePlans);

		// show the label of the selected payment method
		for ( RatePlan ratePlan : ratePlans )
		{
			if ( ratePlan.getPaymentTypeId() == selectedPayment.getPaymentTypeId() )
			{
				if ( ratePlan.hasName() )
				{
					// Plans named "Credit Card" show the card type and masked number instead of
					// the plan name. Case is ignored in this comparison.
					if ( !ratePlan.getName()
							.equalsIgnoreCase(
									"Credit Card") )
					{
						paymentText.setText(ratePlan.getName());
					}
					else
					{
						String paymentText =
								AppUtils.cardTypeName(selectedPayment.getCardType()) +
										maskCardNumber(
												selectedPayment.getCardNumber());
						this.paymentText.setText(paymentText);
					}
				}
				else
				{
					String methodName = PaymentLabels.paymentTypeLabel(m(), selectedPayment.getPaymentTypeId());
					paymentText.setText(methodName);
				}
			}
		}
	}
}
