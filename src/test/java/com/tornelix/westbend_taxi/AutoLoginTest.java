/*
 * Drives AutoLoginActivity against the local servers that start before each test and stop after
 * it. Each test writes the stored sign-in state with StartUpTest.store, then taps the screen's
 * message. The tests check which screen opens next for a stored PIN, a wrong PIN, denied
 * permissions and each biometric outcome. The biometric cases use AppRun's sensor callback and
 * prompt helpers, and StartUpTest.answer presses alert buttons and checks the screen that follows.
 */
package com.tornelix.westbend_taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;

import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import app.common.IntentExtras;

import static com.tornelix.westbend_taxi.StartUpTest.answer;
import static com.tornelix.westbend_taxi.StartUpTest.assertOpened;
import static com.tornelix.westbend_taxi.StartUpTest.store;
import static com.tornelix.westbend_taxi.StartUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto-login screen and the sign-in paths its message starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoLoginTest {

    /**
     * AppRun.alert matches these against the whole alert message, so they must match the app's
     * texts exactly.
     */
    private static final String NO_ENTRY = "No Biometric entry was detected.";
    private static final String ERROR = "Error with Biometrics.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file SessionManager opens, so the state written here is what the activity reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        AppRun.servers();
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    private AutoLoginActivity openAndTap() {
        AutoLoginActivity screen = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
        screen.findViewById(R.id.tvAutoLoginMessage).performClick();
        // Lets the tap's work run on the main looper before the screen is returned.
        AppRun.idleFor(100);
        return screen;
    }

    /** Opens the screen, taps the message and lets the sensor report this error on the prompt. */
    private AutoLoginActivity promptError(int code) {
        AutoLoginActivity screen = openAndTap();
        // Calls the system-side callback, and the biometric library passes the error on to the
        // activity as if the sensor had reported it.
        AppRun.sensor(screen).onAuthenticationError(code, "sensor error");
        return screen;
    }

    @Test
    public void openingKeepsRequirementsAndATapLogsInWithTheStoredPin() throws Exception {
        // Resets the statics first, so the checks below can only pass because of what this screen
        // loads.
        AppUtils.registrationRequirements = new ArrayList<>();
        AppUtils.requiresRegistration = false;
        store(prefs, "1234", 1, true, false);
        // Granted beforehand, so the tap goes on to log in instead of stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IntentExtras.PERMISSIONS);
        AutoLoginActivity screen = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
        // The requirements load when the screen opens, before any tap.
        waitFor(() -> AppUtils.requiresRegistration);
        assertEquals(Arrays.asList("First name", "Last name", "E-mail address", "Mobile phone number"),
                AppUtils.registrationRequirements);
        AppRun.show(screen, "auto-login");
        screen.findViewById(R.id.tvAutoLoginMessage).performClick();
        assertOpened(screen, BookRideActivity.class);
        // A successful login must replace the stored token with a new one.
        assertNotEquals("token-of-last-run", prefs.getString("SESSION_TOKEN", ""));
        assertEquals("101", AppUtils.userId);
    }

    @Test
    public void tapWithoutStoredSignInOrWithAWrongPinEndsOnTheLoginScreen() {
        store(prefs, "1234", 0, false, false);
        // With no stored sign-in, the tap opens the login screen with no alert.
        assertOpened(openAndTap(), LoginActivity.class);
        store(prefs, "9999", 1, false, false);
        answer("Sorry, automatic login failed.\nWrong PIN", AlertDialog.BUTTON_POSITIVE, openAndTap(), LoginActivity.class);
    }

    @Test
    public void deniedPermissionsLogOutAndOpenTheLoginScreen() {
        store(prefs, "1234", 1, true, false);
        AutoLoginActivity screen = openAndTap();
        // The tap asks for permissions, and the denial below answers that request.
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        AppRun.answerPermissions(screen, false);
        answer("Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                AlertDialog.BUTTON_POSITIVE, screen, LoginActivity.class);
        // Denying permissions logs out, which clears the stored token.
        assertEquals("", prefs.getString("SESSION_TOKEN", ""));
    }

    @Test
    public void biometricTimeoutAndErrorsOfferTryAgainOrTheLoginScreen() {
        store(prefs, "1234", 2, false, true);
        // A timeout shows NO_ENTRY. Its positive button opens the prompt again, and a lockout then
        // shows ERROR, whose positive button also reopens the prompt.
        AutoLoginActivity screen = promptError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT);
        AppRun.alert(NO_ENTRY).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppRun.promptShowing(screen));
        AppRun.sensor(screen).onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        AppRun.alert(ERROR).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppRun.promptShowing(screen));
        // After both retries the screen is still open.
        assertFalse(screen.isFinishing());

        // The negative button of either alert leads to the login screen instead.
        answer(NO_ENTRY, AlertDialog.BUTTON_NEGATIVE, promptError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT), LoginActivity.class);
        answer(ERROR, AlertDialog.BUTTON_NEGATIVE, promptError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED), LoginActivity.class);
    }

    @Test
    public void biometricCancelStaysNoEnrolmentLeavesSuccessLogsIn() {
        store(prefs, "1234", 3, false, true);
        AutoLoginActivity screen = openAndTap();
        assertTrue(AppRun.promptShowing(screen));
        // Cancelling closes the prompt without starting another screen.
        AppRun.pressPromptCancel(screen);
        AppRun.idleFor(300);
        assertFalse(AppRun.promptShowing(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());

        answer("No Biometrics enrolled. Go to your device Settings and register for Face or Touch ID to use this feature.",
                AlertDialog.BUTTON_POSITIVE, promptError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS), LoginActivity.class);

        // Granted before the successful check, so login can go on to the booking screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IntentExtras.PERMISSIONS);
        AutoLoginActivity last = openAndTap();
        // A biometric success with no crypto object is enough for the activity to log in.
        AppRun.sensor(last).onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        assertOpened(last, BookRideActivity.class);
    }
}
