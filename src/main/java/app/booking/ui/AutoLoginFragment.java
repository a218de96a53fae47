/*
 * Drives automatic sign-in. Once the activity exists, it requests registration requirements. A tap
 * on the message text goes through MessageClickListener to loginWithReference, which sends a
 * device-bound login request. A 999 reply stores the session token in the app's private
 * preferences, copies the user, profile and provider ids into AppUtils, then checks runtime
 * permissions; with them granted, navigateToHome runs the sync steps chosen by SessionManager and
 * opens the first screen. Denied permissions end in a logout, and a failed login ends in
 * LoginActivity. loginResult is the state shared between the login callback and navigateToHome.
 */
package app.booking.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.common.IntentExtras;
import app.booking.model.ApiResult;
import app.booking.model.LoginRequest;
import app.booking.model.LoginResult;
import app.booking.model.ProviderSyncRequest;
import app.booking.model.ReferenceSyncRequest;
import app.booking.model.RegistrationRequirements;
import app.booking.model.SessionRequest;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

@SuppressLint("SimpleDateFormat")
public class AutoLoginFragment extends Fragment{
	private View rootView=null;
	/**
	 * Package-visible because the biometric try-again listeners call performClick on it to restart
	 * the sign-in flow.
	 */
	TextView messageView=null;
  private RideService apiClient =null;
  private SessionManager settings=null;
  /**
   * Set by loginCallback on a successful login and read by navigateToHome for its session token.
   */
  LoginResult loginResult;
  /**
   * Used as the logout callback from showPermissionsDenied. On 999 it opens the login screen only
   * when SessionManager reports the session as no longer valid; any other code leaves the screen
   * as it is.
   */
  private RideService.ResultCallback goToLoginCallback = new RideService.ResultCallback() {
    @Override
    public void onResult(ApiResult data) {
      if (data.getCode()== 999) {
        if (!settings.getSettings().isSessionValid()) {
          goToLogin();
        }
      }
    }};

  /**
   * Handles the registration-requirements reply requested in onActivityCreated; on 999 it only
   * checks the result type and stores nothing.
   */
  private RideService.ResultCallback sessionCallback = new RideService.ResultCallback() {
    @Override
    public void onResult(ApiResult data) {
      if (data.getCode()== 999) {
        if (data instanceof RegistrationRequirements) {
          RegistrationRequirements result = (RegistrationRequirements) data;
        }
      }
    }};

  private RideService.ResultCallback loginCallback = new RideService.ResultCallback() {
    @Override
    public void onResult(ApiResult data) {
      // 999 is the success code; anything else is reported as a failed login
      if (data.getCode()== 999) {
        if (data instanceof LoginResult) {
            // All of the success work is skipped when AppUtils.isValidContext is false, so no token
            // is saved and no navigation happens.
            if (AppUtils.isValidContext(getActivity())) {
              AppUtils.packageName=getActivity().getPackageName();
                loginResult = (LoginResult) data;
                // The file name is "PREFS_FILE" plus the app_name string, the same name built in
                // loginWithReference, showPermissionsDenied and MessageClickListener, so they all
                // share one store.
                SharedPreferences prefs =  getActivity().getSharedPreferences("PREFS_FILE"
                    +getString(R.string.app_name), Context.MODE_PRIVATE);
                // commit is synchronous, so the token is written before the permission check and
                // navigation begin.
                prefs
                    .edit()
                    .putString("SESSION_TOKEN",
                        loginResult.getToken()).commit();
                String referenceNumber= prefs
                    .getString("REFERENCE_NUMBER",  "");
                // REFERENCE_NUMBER is written only while it is still empty, and it is seeded with
                // the token. Example: a first login with token T stores T under both keys; a later
                // login with token U changes only SESSION_TOKEN, and REFERENCE_NUMBER stays T.
                if (referenceNumber.isEmpty())
                  prefs
                    .edit()
                    .putString("REFERENCE_NUMBER",
                        loginResult.getToken()).apply();
                AppUtils.userId = loginResult.getUserId();
                AppUtils.profileId = loginResult.getProfileId();
                AppUtils.providerId = loginResult.getProviderId();
                // Runs after the three ids are assigned, so whatever it persists sees the new
                // values.
                AppUtils.saveUserData(getActivity());
              // Leads either to the system permission dialog or straight to navigateToHome.
              checkAndRequestPermissions();
          }
        }
      }
      else {
        // The alert's button opens LoginActivity and finishes the host activity.
        AppUtils.showAlert(getActivity(), "Error",
            "Sorry, automatic login failed.\n"+data.getMessage(),
           new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog, int which) {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                }
            });
      }
    }};


  /**
   * The reference argument is only a fallback: getString returns the stored REFERENCE_NUMBER
   * whenever that key exists. The reply is handled by loginCallback, and apiClient must already be
   * set by onActivityCreated.
   */
  final void loginWithReference( String reference, String pin){
      LoginRequest request= new LoginRequest();
      request.setApiKey("YOUR_API_KEY");
      request.setPlatform(4);
      request.setDeviceId(AppUtils.getDeviceId(getActivity()));
      request.setPin(pin);
      request.setAppVersion(AppUtils.appVersion);
      request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
      String referenceNumber = getActivity().getSharedPreferences("PREFS_FILE"
              + getString(R.string.app_name), Context.MODE_PRIVATE)
              .getString("REFERENCE_NUMBER", reference);
      request.setReferenceNumber(referenceNumber);
      request.setDeviceToken(AppUtils.deviceToken);
      apiClient
              .loginWithDeviceIdCheckProfile(getActivity(), loginCallback, request);
  }

  /**
   * Navigation needs every result to be granted, and the loop stops at the first denial. An empty
   * grantResults array leaves granted true and goes home. Every request code is handled the same
   * way.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = true;
    for (int i : grantResults) {
      granted = i == PackageManager.PERMISSION_GRANTED;
      if (!granted) break;
    }
    if (granted) {
      navigateToHome();
    } else {
      showPermissionsDenied();
    }
  }

  /**
   * Asks only when at least one entry in IntentExtras.PERMISSIONS is missing, using request code
   * 1; the answer arrives in onRequestPermissionsResult.
   */
  void checkAndRequestPermissions(){
    if (!hasAllPermissions(getActivity(),IntentExtras.PERMISSIONS)) {
      requestPermissions(IntentExtras.PERMISSIONS, 1);
    }
    else {
      navigateToHome();
    }
  }

  /**
   * Sync steps run before the next activity starts. loginResult must already be set by a
   * successful login, or getToken will fail on null.
   */
  void navigateToHome(){
    // Reference sync mode 1 fetches the airline list; any other value skips it.
    if (settings.getReferenceSyncMode()==1){
      syncAirlines(getActivity(), "YOUR_API_KEY", loginResult.getToken());
    }
    // Provider sync mode 1 fetches airports from the server. Mode 0 instead processes the stored
    // airports locally, and any other value does neither.
    if (settings.getProviderSyncMode()==1){
      syncAirports(getActivity(), "YOUR_API_KEY", loginResult.getToken());
    }
    else if (settings.getProviderSyncMode()==0){
      // Both tasks go to SERIAL_EXECUTOR, so they run one after the other in the order submitted.
      apiClient.new NearbyLocationsTask(getActivity())
              .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.getStoredAirports(getActivity()));
      apiClient.new SortByNameTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.getStoredAirports(getActivity()));
    }
    if (settings.getTokenSyncMode()==1){
      syncMeetPoints(getActivity(), "YOUR_API_KEY", loginResult.getToken());
    }
    // A boolean resource picks the first screen shown after login.
    if (getResources().getBoolean(R.bool.FindACar_OnLaunch)){
      getActivity().startActivity(new Intent(getActivity(),FindACarActivity.class));
    }
    else {
      getActivity().startActivity(new Intent(getActivity(),BookRideActivity.class));
    }
    // Finishing removes the auto-login screen, so pressing back does not return to it.
    getActivity().finish();
  }

  /**
   * The session token goes both into the request and as a separate argument. An empty token skips
   * the server call entirely.
   */
  public void syncMeetPoints(Context context,  final String apiKey , final String sessionToken){

    SessionRequest request = new SessionRequest();
    request.setApiKey("YOUR_API_KEY");
    request.setSessionToken(sessionToken);
    if (!sessionToken.equals(""))
      apiClient.getMeetPointsList(getActivity(),apiKey,sessionToken,request);
  }

  /**
   * With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task is brought forward and the
   * activities above it are cleared; the host is then finished.
   */
  public void goToLogin(){
    Intent intent = new Intent(getActivity(), LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    getActivity().startActivity(intent);
    getActivity().finish();
  }

  /**
   * A null context or null array counts as nothing to check and returns true, as does an empty
   * list. The method returns false at the first permission that is not granted.
   */
  boolean hasAllPermissions(Context context, String... permissions) {
    if (context == null || permissions == null) {
      return true;
    }
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) !=
          PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public void syncAirlines(Context context,  final String apiKey , final String sessionToken){

    ReferenceSyncRequest request = new ReferenceSyncRequest();
    request.setApiKey("YOUR_API_KEY");
    request.setSessionToken(sessionToken);
    // Same empty-token guard as syncMeetPoints.
    if (!sessionToken.equals("")) apiClient.getAirlinesList(getActivity(), apiKey, sessionToken, request);
  }

  public void syncAirports(Context context,  final String apiKey , final String sessionToken){

    ProviderSyncRequest request = new ProviderSyncRequest();
    request.setApiKey("YOUR_API_KEY");
    request.setSessionToken(sessionToken);

    // Passes a null callback, so no reply handling happens here.
    if (!sessionToken.equals("")) apiClient.getAirportsList(getActivity(), request, null);
  }

  public void showPermissionsDenied() {
    final RideService rideService= RideService.getInstance();
    SharedPreferences prefs = getActivity()
            .getSharedPreferences("PREFS_FILE"
                    + getString(R.string.app_name),Context.MODE_PRIVATE);
    // Read now so that the logout triggered from the alert uses the token saved by the last
    // successful login, or "" if none was saved.
    final String sessionToken = prefs.getString("SESSION_TOKEN", "");

    AppUtils.showAlert(
            getActivity(),"Permissions Error",
            "Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int which) {
              // The logout reply goes to goToLoginCallback, which decides whether to open the
              // login screen.
              rideService.logoutUser(getActivity(),goToLoginCallback,
                      "YOUR_API_KEY", sessionToken);
            }
          });
  }


  /**
   * apiClient and settings are first assigned here, so loginWithReference and navigateToHome must
   * not run before this point. The requirements reply is handled by sessionCallback.
   */
  @Override
  @SuppressLint("SimpleDateFormat")
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    apiClient= RideService.getInstance();
    settings= SessionManager.getInstance(getActivity());
    apiClient.getRegistrationRequirements(getActivity(), "YOUR_API_KEY",
        getResources().getString(R.string.PROVIDER_ID), sessionCallback);


    AppUtils.packageName=getActivity().getPackageName();
  }

	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  	rootView=inflater.inflate(R.layout.auto_login, null);
	  	messageView = rootView.findViewById(R.id.tvAutoLoginMessage);
      // The login flow starts from a tap on this view, handled by MessageClickListener.
      messageView.setOnClickListener(new MessageClickListener(this));
    return rootView;
  }

}
