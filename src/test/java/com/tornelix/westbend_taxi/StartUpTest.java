/*
 * Launches SplashActivity and LoginActivity under Robolectric with AppRun's servers running. It
 * checks which screen the splash opens for each stored sign-in choice, and what a login leaves in
 * preferences for the next start. store() writes a previous session into the app's preferences
 * file before launch() builds the splash. The helpers wait up to 15 s for asynchronous work, then
 * check the started activity and that the activity it came from is finishing. Alerts are found by
 * message text and answered with a button press; permission requests and the biometric prompt are
 * answered through AppRun helpers.
 */
package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.SplashActivity;
import com.tornelix.gw.utils.RideService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's splash screen picks the sign-in path from the stored preferences; the login
 * screen it leads to signs in with the reference number and PIN, and the next start uses what it stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

    /**
     * The application context, used only to open the preferences file by the same name the app
     * uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        // Started before each test and stopped in stop(), so each test talks to fresh servers.
        AppRun.servers();
        // The service keeps the session of the first application it served (one per process on a phone,
        // one per test here); the syncs save their lists there.
        ReflectionHelpers.setField(RideService.getInstance(), "sessionManager", null);
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    /** Stores Ann's last session (reference WB-1001) with this PIN and sign-in choice. */
    static void store(SharedPreferences prefs, String pin, int method, boolean withoutPin, boolean biometry) {
        // commit() writes synchronously, so the values are in place before launch() builds the
        // splash that reads them. The tests use method 1 with the without-PIN flag for silent
        // sign-in, and methods 2 and 3 with the biometry flag for the prompt.
        prefs.edit().putString("SESSION_TOKEN", "token-of-last-run").putString("PIN", pin)
                .putString("REFERENCE_NUMBER", "WB-1001").putInt("SIGN_IN_METHOD", method)
                .putBoolean("CAN_LOGIN_WIHOUT_PIN", withoutPin).putBoolean("CAN_LOGIN_WITH_BIOMETRY", biometry).commit();
    }

    static void waitFor(BooleanSupplier condition) {
        // The test fails if the condition is still false after 15000 ms.
        assertTrue(AppRun.await(condition, 15000));
    }

    /** The activity started the given screen and closed. */
    static void assertOpened(Activity from, Class<?> screen) {
        // Peeking waits without consuming; getNextStartedActivity then consumes the intent, so a
        // later check on the same activity sees only what it starts after this.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    /** Presses the button of the alert with this message; the activity then opens the screen and closes. */
    static void answer(String message, int button, Activity from, Class<?> screen) {
        // The alert is found by its exact message, so any change to the app's wording breaks these
        // tests.
        AppRun.alert(message).getButton(button).performClick();
        assertOpened(from, screen);
    }

    private static SplashActivity launch() {
        // setup() runs the activity through create, start and resume, which starts the splash
        // timer.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void silentLoginSavesTheSessionAsksPermissionsSyncsAndOpensBookRide() throws Exception {
        store(prefs, "1234", 1, true, false);
        SplashActivity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ivLogo).getVisibility());
        AppRun.show(splash, "startup-splash");
        // A permission request is the sign that the silent sign-in finished; by then the stored
        // token has been replaced and the profile name saved.
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertNotEquals("token-of-last-run", prefs.getString("SESSION_TOKEN", ""));
        assertEquals("WB-1001", prefs.getString("REFERENCE_NUMBER", ""));
        assertEquals("Ann Carter", prefs.getString("PROFILE_NAME", ""));
        // Granting the permissions lets the splash open BookRideActivity and close.
        AppRun.answerPermissions(splash, true);
        assertOpened(splash, BookRideActivity.class);
        // The provider's settings that the sign-in brought enable the three syncs; each list is stored.
        waitFor(() -> prefs.contains("AIRLINES") && prefs.contains("AIRPORTS") && prefs.contains("MEET_POINTS"));
        assertTrue(prefs.getString("AIRLINES", "").contains("{\"code\":\"WA\",\"name\":\"Westbend Air\"}"));
        assertTrue(prefs.getString("MEET_POINTS", "").contains("{\"airportCode\":\"WBX\",\"name\":\"Arrivals door 4, lower level\"}"));
    }

    @Test
    public void noSessionTokenOrNoSilentSignInOpensTheLoginScreen() {
        // Empty preferences open the login screen, and so does a stored session whose without-PIN
        // flag is false, even with biometry allowed.
        assertOpened(launch(), LoginActivity.class);
        store(prefs, "1234", 1, false, true);
        assertOpened(launch(), LoginActivity.class);
    }

    /** Leaving the splash before its 3 seconds are up: the session check does not run. */
    @Test
    public void splashLeftBeforeTheDelayChecksNothing() {
        // Collects any exception thrown by the delayed check after the activity is destroyed; the
        // previous handler is restored in finally so other tests are unaffected.
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            splash.pause().stop().destroy();
            // Idles 3500 ms, past the 3-second splash delay, so the delayed task would have run.
            AppRun.idleFor(3500);
            assertNull(uncaught[0]);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void failedLoginShowsTheErrorThenTheLoginScreen() {
        // A wrong stored PIN gives an alert that joins a fixed sentence with the server's message,
        // then the login screen.
        store(prefs, "9999", 1, true, false);
        answer("Sorry, automatic login failed.\nWrong PIN", AlertDialog.BUTTON_POSITIVE, launch(), LoginActivity.class);
    }

    @Test
    public void deniedPermissionsShowTheErrorThenTheLoginScreen() {
        store(prefs, "1234", 1, true, false);
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // Denying the permissions leads to the settings alert and then the login screen, even
        // though the sign-in itself succeeded.
        AppRun.answerPermissions(splash, false);
        answer("Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                AlertDialog.BUTTON_POSITIVE, splash, LoginActivity.class);
    }

    @Test
    public void biometricPromptCancelAndErrorsLeadToTheLoginScreenSuccessLogsIn() {
        // Method 2 with biometry shows the prompt; cancelling it opens the login screen.
        store(prefs, "1234", 2, false, true);
        SplashActivity splash = launch();
        waitFor(() -> AppRun.promptShowing(splash));
        AppRun.pressPromptCancel(splash);
        assertOpened(splash, LoginActivity.class);

        // Each biometric error code maps to its own alert text, and each leads to the login
        // screen.
        Object[][] errors = {
                {BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No Biometrics enrolled. Go to your device Settings and register for Face or Touch ID to use this feature."},
                {BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "No Biometric entry was detected."},
                {BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Error with Biometrics."}};
        for (Object[] error : errors) {
            store(prefs, "1234", 3, false, true);
            SplashActivity next = launch();
            waitFor(() -> AppRun.promptShowing(next));
            // The prompt's callback is invoked directly with the error code; the error string
            // passed does not appear in the expected alert.
            AppRun.sensor(next).onAuthenticationError((Integer) error[0], "sensor error");
            answer((String) error[1], AlertDialog.BUTTON_POSITIVE, next, LoginActivity.class);
        }

        // This launch still uses the method-3 values that the last pass of the loop stored.
        SplashActivity last = launch();
        waitFor(() -> AppRun.promptShowing(last));
        // A successful match carries on to sign in and ask for permissions, which replaces the
        // stored token.
        AppRun.sensor(last).onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        waitFor(() -> shadowOf(last).getLastRequestedPermission() != null);
        assertNotEquals("token-of-last-run", prefs.getString("SESSION_TOKEN", ""));
    }

    private static void signIn(LoginActivity screen, String reference, String pin) {
        ((EditText) screen.findViewById(R.id.etReferenceNumber)).setText(reference);
        ((EditText) screen.findViewById(R.id.etPin)).setText(pin);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void freshInstallSignsInOnTheFormThenTheNextStartLogsInSilently() throws Exception {
        // A fresh install has nothing stored, so the splash starts the login screen, which
        // openNext builds.
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        LoginActivity login = AppRun.openNext(splash);
        AppRun.show(login, "login");
        signIn(login, "WB-1001", "1234");
        assertOpened(login, BookRideActivity.class);

        // The second launch finds what the form sign-in stored and signs in silently, without the
        // form.
        SplashActivity next = launch();
        waitFor(() -> shadowOf(next).getLastRequestedPermission() != null);
        AppRun.answerPermissions(next, true);
        assertOpened(next, BookRideActivity.class);
    }

    /** An empty field or a wrong PIN: an alert, and the screen stays. The fingerprint box chooses sign-in method 3. */
    @Test
    public void emptyFieldOrWrongPinStaysAndTheFingerprintBoxIsStored() {
        // Built directly, with no splash before it and nothing stored.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "WB-1001", "");
        AppRun.alert("Please enter your reference number and PIN.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn(login, "", "1234");
        AppRun.alert("Please enter your reference number and PIN.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn(login, "WB-1001", "9999");
        AppRun.alert("Wrong PIN").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the three rejected attempts no screen was started, the activity is still open and
        // no token was stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", prefs.getString("SESSION_TOKEN", ""));

        ((CheckBox) login.findViewById(R.id.cbBiometricLogin)).setChecked(true);
        // With the fingerprint box checked, a good sign-in stores method 3, both flags true, and
        // the reference and PIN.
        signIn(login, "WB-1001", "1234");
        assertOpened(login, BookRideActivity.class);
        assertEquals("3 true true WB-1001 1234", prefs.getInt("SIGN_IN_METHOD", 0) + " " + prefs.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false)
                + " " + prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false) + " " + prefs.getString("REFERENCE_NUMBER", "")
                + " " + prefs.getString("PIN", ""));
    }
}
