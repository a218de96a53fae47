package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command (see README): runs the app as the phone would, on Robolectric, with the
 * stand-ins from stubs/ running. It launches the launcher activity, lets the splash timer run, then
 * follows each screen that opens, printing it and writing its PNG to target/screens/. With
 * -Dreference=... -Dpin=..., it types them into the login screen and presses Login, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppRun.defaultServers();
        try {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AppRun.show(screen, "01-start");
            // Numbering starts at 2 because 01 is the start screen.
            int step = 2;
            while (true) {
                // A final copy for the lambda, since screen is reassigned on each pass.
                Activity current = screen;
                // The form is filled only on the login screen and only when a reference is given.
                // The PIN defaults to empty.
                if (screen instanceof LoginActivity && System.getProperty("reference") != null) {
                    ((EditText) screen.findViewById(R.id.etReferenceNumber)).setText(System.getProperty("reference"));
                    ((EditText) screen.findViewById(R.id.etPin)).setText(System.getProperty("pin", ""));
                    screen.findViewById(R.id.btnLogin).performClick();
                }
                // Waits up to 6 s for either a new screen or a dialog. Progress dialogs are left
                // out because they show while a call is still running. A timeout is not an error:
                // openNext decides below.
                AppRun.await(() -> org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity() != null
                        || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)), 6000);
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A dialog ends the run once its picture is taken.
                if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                    AppRun.show(dialog.getWindow().getDecorView(), "dialog", String.format("%02d-dialog", step++));
                    break;
                }
                Activity next = AppRun.openNext(screen);
                // No screen was started, so there is nothing more to follow.
                if (next == null) break;
                screen = next;
                AppRun.show(screen, String.format("%02d-%s", step++, screen.getClass().getSimpleName()));
            }
        } finally {
            // Stops the servers even if a step throws.
            AppRun.stopServers();
        }
    }
}
