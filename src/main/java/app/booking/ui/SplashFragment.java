/*
 * Runs the splash screen and the automatic sign-in that follows it. onCreateView inflates the
 * layout, onActivityCreated loads the logo animation and schedules a three-second timer, and
 * onResume starts that animation. On the timer thread LoginTimerTask posts SessionCheckRunnable to
 * the UI thread. That runnable reads the stored session and then shows a biometric prompt, logs in
 * directly, or opens the login screen. A successful login goes through loginCallback, which saves
 * the session, checks permissions and then runs proceedToNextScreen. That method starts the
 * enabled syncs, opens the first app screen and finishes the host activity.
 */
package app.booking.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.common.IntentExtras;
import app.booking.model.LoginResult;
import app.booking.model.LoginRequest;
import app.booking.model.ReferenceSyncRequest;
import app.booking.model.ProviderSyncRequest;
import app.booking.model.SessionRequest;
import app.booking.model.ApiResult;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every step needs getActivity() to be non-null. The delayed steps run only while the fragment is
 * still attached because onDestroy cancels the timer task.
 */
public class SplashFragment extends Fragment {

    private View splashView = null;
    private ImageView logoView = null;
    private Animation logoAnimation = null;
    /**
     * RideService singleton that carries out the login and sync requests. It is assigned in
     * onActivityCreated, so no method may use it before that call.
     */
    private RideService authService = null;
    /**
     * Supplies the sync-mode values that proceedToNextScreen branches on. Like authService, it is
     * null until onActivityCreated.
     */
    private SessionManager featureFlags = null;
    /**
     * Created with the fragment and scheduled once from onActivityCreated. A TimerTask cannot be
     * scheduled a second time, so onActivityCreated running again on the same instance would throw.
     */
    private TimerTask loginDelayTask = new LoginTimerTask(this);
    /**
     * Set only by loginCallback on success. proceedToNextScreen is reached only after that
     * assignment, so it can read the token without a null check.
     */
    LoginResult loginResult; // initialise this on the resultCallback

    /**
     * Handles the reply to submitLogin. On success it stores the session, sets the static profile
     * fields, and then moves on to the permission check. On any other code it shows the server
     * message with a button that opens the login screen.
     */
    private RideService.ResultCallback loginCallback = new RideService.ResultCallback() {
        @Override
        public void onResult(ApiResult result) {
            // 999 marks a successful response
            if(result.getCode() == 999) {
                if (result instanceof LoginResult) {
                    // When the activity is no longer valid, the result is dropped: nothing is
                    // stored and the screen does not change.
                    if (!AppUtils.isValidContext(getActivity())) {

                    } else {
                        AppUtils.packageName = getActivity().getPackageName();
                        loginResult = ((LoginResult) result);
                        // The preferences file name is "PREFS_FILE" followed by the app name
                        // string. submitLogin and SessionCheckRunnable build the same name, so all
                        // three share one file.
                        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE"+ getString(R.string.app_name), Context.MODE_PRIVATE);
                        preferences.edit().putString("SESSION_TOKEN", loginResult.getToken()).apply();
                        // The reference number is written only once, from the first successful
                        // login's token. Later logins update SESSION_TOKEN but keep that first
                        // value.
                        if (preferences.getString("REFERENCE_NUMBER", "").isEmpty()) {
                            preferences.edit().putString("REFERENCE_NUMBER", loginResult.getToken()).apply();
                        }
                        AppUtils.profileId = loginResult.getProfileId();
                        AppUtils.profileName = loginResult.getProfileName();
                        AppUtils.profileEmail = loginResult.getProfileEmail();

                        // Runs after the three profile fields are set, so the data it saves
                        // includes them.
                        AppUtils.saveUserData(getActivity());

                        // All navigation after a successful login starts here, and it always comes
                        // after the session is saved.
                        checkPermissionsThenProceed();
                    }
                }
            } else {
                AppUtils.showAlert(getActivity(), "Error", "Sorry, automatic login failed.\n" + result.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
            }
        }
    };

    /**
     * reference is not sent as the device ID, which always comes from AppUtils. It is used only as
     * the fallback reference number when none is stored.
     */
    final void submitLogin(String reference, String pin) {

        LoginRequest request = new LoginRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setPlatform(4);
        // The device ID and device name come from AppUtils. The reference parameter is used only
        // as the fallback in the reference-number lookup below.
        request.setDeviceId(AppUtils.getDeviceId(getActivity()));
        request.setPin(pin);
        request.setDeviceName(AppUtils.getDeviceName(getActivity()));

        request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
        // Uses the stored REFERENCE_NUMBER if there is one; otherwise it uses the reference
        // argument. For example, when SessionCheckRunnable passes the stored token and no
        // reference is saved yet, the token is sent.
        request.setReferenceNumber(getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).getString("REFERENCE_NUMBER", reference));

        request.setAppVersion(AppUtils.appVersion);
        // The outcome arrives through loginCallback, which takes over the rest of the flow.
        authService.loginWithDeviceIdCheckProfile(getActivity(), loginCallback, request);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The requestCode is not checked. An empty grantResults array leaves allGranted true, so
        // that case also proceeds.
        boolean allGranted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            proceedToNextScreen();
        } else {
            showPermissionError();
        }
    }

    /**
     * Permissions are requested with code 1. The answer comes back through
     * onRequestPermissionsResult, which then calls proceedToNextScreen or showPermissionError.
     */
    void checkPermissionsThenProceed() {
        if (!hasPermissions(getActivity(), IntentExtras.PERMISSIONS)) {
            requestPermissions(IntentExtras.PERMISSIONS, 1);
        } else {
            proceedToNextScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on onActivityCreated having loaded logoAnimation. The fragment lifecycle runs
        // that call before onResume.
        logoView.startAnimation(logoAnimation);
    }

    /**
     * Reached only after a successful login, with loginResult set. Each sync-mode value is checked
     * separately, so several syncs can start before the next activity opens.
     */
    void proceedToNextScreen() {
        if (featureFlags.getReferenceSyncMode() == 1) {
            syncAirlines(getActivity(), "YOUR_API_KEY", loginResult.getToken());
        }
        // With provider mode 1 the list is fetched from the server. With mode 0 the stored list is
        // used. Any other value does neither.
        if (featureFlags.getProviderSyncMode() == 1) {
            syncAirports(getActivity(), "YOUR_API_KEY", loginResult.getToken());
        } else if(featureFlags.getProviderSyncMode() == 0 ) {
            // Both tasks run on AsyncTask's serial executor, so the nearby-locations task finishes
            // before the sort task starts. Each task gets its own fresh read of the stored list.
            authService.new NearbyLocationsTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.getStoredAirports(getActivity()));
            authService.new SortByNameTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.getStoredAirports(getActivity()));
        }
        if (featureFlags.getTokenSyncMode() == 1){
            syncMeetPoints(getActivity(), "YOUR_API_KEY", loginResult.getToken());
        }
        // A boolean resource decides which screen opens first. The splash activity is then
        // finished, so Back does not return to it.
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch)) {
            getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
        } else {
            getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));
        }
        getActivity().finish();
    }

    public void syncMeetPoints(Context context, String apiKey, String sessionToken) {
        SessionRequest request = new SessionRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        // Builds the request before checking the token, but sends nothing when the token is empty.
        // The apiKey argument goes to the service alongside the request.
        if (!sessionToken.equals("")) {

            authService.getMeetPointsList(getActivity(), apiKey, sessionToken, request);

        }
    }

    public void redirectToLogin() {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);

        // FLAG_ACTIVITY_CLEAR_TOP is set only on this path. The other routes to LoginActivity in
        // this class start it without flags.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(loginIntent);
        getActivity().finish();
    }

    /**
     * Returns true when context or permissions is null or the array is empty. Otherwise it returns
     * false at the first permission that is not granted.
     */
    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void syncAirlines(Context context, String apiKey, String sessionToken) {
        ReferenceSyncRequest request = new ReferenceSyncRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        // An empty session token skips the request. The same rule applies in syncAirports and
        // syncMeetPoints.
        if (!sessionToken.equals("")) {

            authService.getAirlinesList(getActivity(), apiKey, sessionToken, request);

        }
    }

    public void syncAirports(Context context, String apiKey, String sessionToken) {
        ProviderSyncRequest request = new ProviderSyncRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        if (!sessionToken.equals("")) {

            // Unlike the other two syncs, this call passes only the request and a null third
            // argument.
            authService.getAirportsList(getActivity(), request, null);

        }
    }

    public void showPermissionError() {

        // The dialog's only action goes through redirectToLogin, so the user must sign in again
        // after changing permissions.
        AppUtils.showAlert(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redirectToLogin();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both singletons must be fetched before the timer is scheduled, because the login path
        // uses them.
        authService = RideService.getInstance();
        featureFlags = SessionManager.getInstance(getActivity());

        logoView.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.provider_splash);
        // Only loaded here; onResume starts it.
        logoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_logo);

        // A new Timer is created for each schedule call. The task first runs on that timer's
        // thread, which is why LoginTimerTask posts its work to the UI thread.
        new Timer().schedule(loginDelayTask, 3000L);
    }

    /**
     * Leaving the splash before the delay ends cancels the session check, which needs the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loginDelayTask.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent. The logo view found next is then used by
        // onActivityCreated and onResume.
        splashView = inflater.inflate(R.layout.splash_screen, null);
        logoView = splashView.findViewById(R.id.ivLogo);
        return splashView;
    }

    /**
     * This listener and the two after it do the same thing. They reach the fragment through the
     * chain runnable, callback, session check and timer task, then open LoginActivity and finish
     * the splash.
     */
    class BiometricErrorRedirectListener implements DialogInterface.OnClickListener {
        final BiometricErrorRunnable errorRunnable;

        BiometricErrorRedirectListener(BiometricErrorRunnable errorRunnable) {
            this.errorRunnable = errorRunnable;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().startActivity(new Intent(errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity(), LoginActivity.class));
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().finish();
        }
    }

    class NoBiometricsRedirectListener implements DialogInterface.OnClickListener {
        final NoBiometricsErrorRunnable errorRunnable;

        NoBiometricsRedirectListener(NoBiometricsErrorRunnable errorRunnable) {
            this.errorRunnable = errorRunnable;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().startActivity(new Intent(errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity(), LoginActivity.class));
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().finish();
        }
    }

    class NoBiometricEntryRedirectListener implements DialogInterface.OnClickListener {
        final NoBiometricEntryErrorRunnable errorRunnable;

        NoBiometricEntryRedirectListener(NoBiometricEntryErrorRunnable errorRunnable) {
            this.errorRunnable = errorRunnable;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().startActivity(new Intent(errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity(), LoginActivity.class));
            errorRunnable.callback.sessionCheck.timerTask.fragment.getActivity().finish();
        }
    }

    /**
     * Each error runnable wraps the BiometricCallback so it can reach the fragment's activity. It
     * shows its alert on the UI thread and hands itself to the matching redirect listener.
     */
    class BiometricErrorRunnable implements Runnable {
        final BiometricCallback callback;

        BiometricErrorRunnable(BiometricCallback callback) {
            this.callback = callback;
        }
        @Override
        public void run() {
            AppUtils.showAlert(callback.sessionCheck.timerTask.fragment.getActivity(), "Login Error", "Error with Biometrics.",new BiometricErrorRedirectListener(this));
        }
    }

    class NoBiometricsErrorRunnable implements Runnable {
        final BiometricCallback callback;

        NoBiometricsErrorRunnable(BiometricCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            AppUtils.showAlert(callback.sessionCheck.timerTask.fragment.getActivity(), "Login Error", "No Biometrics enrolled. Go to your device Settings and register for Face or Touch ID to use this feature.",new NoBiometricsRedirectListener(this));
        }
    }

    class NoBiometricEntryErrorRunnable implements Runnable {
        final BiometricCallback callback;

        NoBiometricEntryErrorRunnable(BiometricCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            AppUtils.showAlert(callback.sessionCheck.timerTask.fragment.getActivity(), "Login Error", "No Biometric entry was detected.",new NoBiometricEntryRedirectListener(this));
        }
    }

    /**
     * Runs on the UI thread after a successful biometric check. It sends the stored token and PIN
     * through the normal login request.
     */
    class LoginWithCredentialsRunnable implements Runnable {
        final BiometricCallback callback;

        LoginWithCredentialsRunnable(BiometricCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.sessionCheck.timerTask.fragment.submitLogin(callback.token, callback.pin);
        }
    }

    /**
     * BiometricPrompt calls these methods on the single-thread executor created in
     * SessionCheckRunnable. Each method therefore posts its UI work with runOnUiThread.
     */
    class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
        final String token;
        final String pin;
        final SessionCheckRunnable sessionCheck;

        BiometricCallback(SessionCheckRunnable sessionCheck, String token, String pin) {
            this.sessionCheck = sessionCheck;
            this.token = token;
            this.pin = pin;
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // The prompt was dismissed with its negative button; the login screen opens
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                // Goes through redirectToLogin, so this path clears the task stack above
                // LoginActivity.
                sessionCheck.timerTask.fragment.getActivity().runOnUiThread(sessionCheck.timerTask.fragment::redirectToLogin);
                return;
            }
            Log.d("Biometry", "An unrecoverable error occurred");
            Log.d("Biometry", errorCode + " - "+ errString);
            Runnable run;
            // No enrolment and a timeout get their own messages. Every other error code shows the
            // generic biometric error.
            if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                // no biometrics enrolled on the device
                run = new NoBiometricsErrorRunnable(this);
            } else if (errorCode == BiometricPrompt.ERROR_TIMEOUT) {
                // the prompt timed out
                run = new NoBiometricEntryErrorRunnable(this);
            } else {
                run = new BiometricErrorRunnable(this);
            }
            // The chosen runnable shows an alert. Its button then opens LoginActivity.
            sessionCheck.timerTask.fragment.getActivity().runOnUiThread(run);
        }

        @Override
        public void onAuthenticationFailed() {
            // A failed match only logs. The prompt stays open for another try, and the flow moves
            // on only through the error or success callbacks.
            super.onAuthenticationFailed();
            Log.d("Biometry", "Fingerprint not recognised");
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            Log.d("Biometry", "Fingerprint recognised successfully");
            sessionCheck.timerTask.fragment.getActivity().runOnUiThread(new LoginWithCredentialsRunnable(this));
        }
    }

    /**
     * Runs on the UI thread. It decides the sign-in path from the stored token, PIN, biometric
     * flag and sign-in method value.
     */
    class SessionCheckRunnable implements Runnable {
        final LoginTimerTask timerTask;

        SessionCheckRunnable(LoginTimerTask task) {
            this.timerTask = task;
        }

        @Override
        public void run() {
            String token;
            String pin;
            SharedPreferences preferences = timerTask.fragment.getActivity().getSharedPreferences("PREFS_FILE"+timerTask.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
            token = preferences.getString("SESSION_TOKEN", "");
            pin = preferences.getString("PIN", "");
            // Sets the static AppUtils flag before the branch below reads it.
            AppUtils.canLoginWithoutPin = preferences.getBoolean("CAN_LOGIN_WIHOUT_PIN",false);
            int signInMethod = preferences.getInt("SIGN_IN_METHOD",0);
            if (!token.isEmpty()) {
                // The biometric prompt is used only when the biometric flag is set and the method
                // value is 2 or 3. Method 1 needs canLoginWithoutPin to log in directly. Any other
                // case with a token goes to redirectToLogin.
                if (preferences.getBoolean("CAN_LOGIN_WITH_BIOMETRY",false) && (signInMethod == 2 || signInMethod == 3)) {
                    // The prompt delivers BiometricCallback events on this executor, not on the UI
                    // thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    BiometricPrompt biometricPrompt = new BiometricPrompt(timerTask.fragment.getActivity(), executor, new BiometricCallback(this, token, pin));
                    BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                    builder.setTitle("Biometric Authentication");
                    builder.setSubtitle("Biometric ID for \"" + timerTask.fragment.getResources().getString(R.string.app_name) + "\"");
                    builder.setDescription("Sign in to manager your rides.");

                    // The negative button is needed because this prompt does not allow a device
                    // credential; build() would fail without it. Pressing it sends
                    // ERROR_NEGATIVE_BUTTON to the callback.
                    builder.setNegativeButtonText("Cancel");

                    biometricPrompt.authenticate(builder.build());
                } else if ((signInMethod == 1) && (AppUtils.canLoginWithoutPin)) {
                    // The stored token is passed as the reference fallback, along with the stored
                    // PIN.
                    timerTask.fragment.submitLogin(token, pin);
                } else {
                    // direct to the login screen
                    timerTask.fragment.redirectToLogin();
                }
            } else {
                // direct to normal login screen
                timerTask.fragment.getActivity().startActivity(new Intent(timerTask.fragment.getActivity(), LoginActivity.class));
                // With no stored token, LoginActivity opens without the clear-top flag that
                // redirectToLogin sets.
                timerTask.fragment.getActivity().finish();
            }
        }
    }

    /**
     * Holds the fragment so that the nested runnables and callbacks can reach it through the
     * timerTask field.
     */
    class LoginTimerTask extends TimerTask {
        final SplashFragment fragment;

        LoginTimerTask(SplashFragment splash) {
            fragment = splash;
        }

        @Override
        public void run() {
            // Runs on the Timer thread. The session check reads preferences and may show a prompt
            // or alert, so it is posted to the UI thread.
            fragment.getActivity().runOnUiThread(new SessionCheckRunnable(this));
        }
    }
}
