package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.ServiceClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.BookingServer;
import stubs.server.WebServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens as a user would: the stand-in servers, the main looper, texts and PNGs. */
public final class AppRun {

    private static BookingServer booking;
    private static WebServer web;

    /**
     * Starts both stand-ins afresh from their data file, so each caller sees the start data, on free
     * ports, and points the app's service, directions and places URLs at them.
     */
    public static BookingServer servers() throws Exception {
        stopServers();
        // Port 0 lets the system choose a free port.
        booking = BookingServer.start(0);
        web = WebServer.start(0);
        ServiceClient.serviceUrl = ServiceClient.serviceUrl.replaceFirst(":\\d+", ":" + booking.getPort());
        AppUtils.directionsUrl = AppUtils.directionsUrl.replaceFirst(":\\d+", ":" + web.getPort());
        AppUtils.placesUrl = AppUtils.placesUrl.replaceFirst(":\\d+", ":" + web.getPort());
        return booking;
    }

    /** Starts both stand-ins on the ports that the app's settings name, as the start command does. */
    public static void defaultServers() throws Exception {
        stopServers();
        booking = BookingServer.start(BookingServer.DEFAULT_PORT);
        web = WebServer.start(WebServer.DEFAULT_PORT);
    }

    public static void stopServers() {
        // The last test's background calls (the syncs that a screen starts and does not await) end first, on
        // its servers and session, so that none of them lands in the next test.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait gives up after 15 s and its result is ignored, so the servers are stopped even
        // if work is still running.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 15000);
        // Results those tasks posted to the main thread are handled now, while their servers still
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        if (booking != null) booking.stop();
        if (web != null) web.stop();
        booking = null;
        web = null;
    }

    /** Lets the main looper run, with real time passing, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // Wall-clock time: each round runs the main looper, checks the condition, then sleeps 20
        // ms. The condition is checked at least once. An interrupt gives false at once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void idleFor(long millis) {
        // The condition never holds, so this always runs the full time.
        await(() -> false, millis);
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T openNext(Activity from) {
        // Robolectric hands out each started intent only once, so a second call returns the next
        // one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, in order, joined by " | ". */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (out.length() > 0) out.append(" | ");
            out.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Prints the screen (its activity and visible texts) and writes it to target/screens/NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        show(root, activity.getClass().getSimpleName(), name);
    }

    public static void show(View root, String title, String name) throws Exception {
        System.out.println("SCREEN " + name + ": " + title + " :: " + texts(root));
        // A root not yet laid out is drawn at 480 × 800.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Waits for an alert with this message to show and returns it. */
    public static AlertDialog alert(String message) {
        // Passes only once the latest alert is showing with exactly this message. An earlier alert
        // with the same text does not count.
        if (!await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 15000))
            throw new AssertionError("no alert: " + message);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the permission request the activity made last, as the user would: all allowed or all denied. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting at application level too lets the app's later permission checks see the grant.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the activity shows a biometric prompt. */
    public static boolean promptShowing(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null;
    }

    /**
     * The fingerprint sensor's side of the activity's biometric prompt: the system callback it reports
     * to (call it on the main thread); the prompt library passes each report on to the app.
     */
    public static android.hardware.biometrics.BiometricPrompt.AuthenticationCallback sensor(FragmentActivity activity) {
        Object model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        // Both methods are called by name through reflection.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(model, "getAuthenticationCallbackProvider"), "getBiometricCallback");
    }

    /** Presses the Cancel button of the activity's biometric prompt. */
    public static void pressPromptCancel(FragmentActivity activity) {
        Object model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        // The listener gets no dialog, only the negative-button code.
        ReflectionHelpers.<DialogInterface.OnClickListener>callInstanceMethod(model, "getNegativeButtonListener")
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppRun() {
    }
}
