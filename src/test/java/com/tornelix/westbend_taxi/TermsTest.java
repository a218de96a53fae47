/*
 * Robolectric test of TermsActivity. open starts the screen with the terms URL and a showDialog
 * flag, then checks the URL the WebView was given and the screen title. The first screen is shown
 * with its alert, the alert's positive button is pressed, and then Accept is pressed. A second
 * screen, opened without the alert, gets Decline. Each answer must set the static
 * AppUtils.termsAccepted flag and finish its screen.
 */
package com.tornelix.westbend_taxi;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.tornelix.gw.activity.TermsActivity;
import com.tornelix.gw.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms page, its "To register" alert, and the Accept and Decline answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TermsTest {

    private static final String URL = "https://westbend-taxi.example/terms.html";

    private static TermsActivity open(boolean showDialog) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class)
                .putExtra("url", URL).putExtra("showDialog", showDialog);
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        // The shadow records the last URL the WebView was asked to load, so the assertion checks
        // the URL the screen passed on.
        assertEquals(URL, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Terms and Conditions", screen.getTitle().toString());
        return screen;
    }

    @Test
    public void termsPageShowsAndAcceptOrDeclineSetsTheAnswerAndCloses() throws Exception {
        TermsActivity screen = open(true);
        AlertDialog alert = AppRun.alert("To register,  you must accept the Terms & Conditions...");
        AppRun.show(screen, "terms");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The flag is static and outlives other code, so it is cleared first; a true left over
        // would let the next assertion pass without Accept doing anything.
        AppUtils.termsAccepted = false;
        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(AppUtils.termsAccepted);
        assertTrue(screen.isFinishing());

        TermsActivity again = open(false);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        again.findViewById(R.id.btnDecline).performClick();
        // The flag is still true from Accept above, so this holds only if Decline writes false.
        assertFalse(AppUtils.termsAccepted);
        assertTrue(again.isFinishing());
    }
}
