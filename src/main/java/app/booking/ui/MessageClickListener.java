/*
 * Decides how a tap on the auto-login message signs the user in, using values saved in the app's
 * private preferences. If biometry is enabled and the sign-in method is 2 or 3, it opens a
 * BiometricPrompt whose callback later runs the login. If the method is 1 or a pin-free login is
 * allowed, it logs in at once. Otherwise it sends the user to the login screen.
 */
package app.booking.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.tornelix.westbend_taxi.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MessageClickListener implements View.OnClickListener {
    final AutoLoginFragment fragment;

    MessageClickListener(AutoLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("PREFS_FILE" + fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Missing keys default to empty strings, false and 0, so a fresh install ends in
        // goToLogin.
        String token = prefs.getString("SESSION_TOKEN", "");
        String pin = prefs.getString("PIN", "");
        boolean canLoginWithoutPin = prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
        int signInMethod = prefs.getInt("SIGN_IN_METHOD", 0);
        // sign-in methods 2 and 3 go through the biometric prompt
        if (prefs.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false) &&
                (signInMethod == 2 ||
                        signInMethod == 3)) {
            // Each tap creates a new single-thread executor; BiometricCallback runs on it and
            // posts its work to the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            FragmentActivity activity = fragment.getActivity();
            BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                    executor, new BiometricCallback(this, token, pin));
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Biometric ID for \""
                            + fragment.getResources().getString(R.string.app_name) + "\"")
                    .setDescription("Sign in to manager your rides.")
                    .setNegativeButtonText("Cancel").build();
            biometricPrompt.authenticate(promptInfo);
        } else {
            // Example: with biometry off, method 2 and no pin-free login, the tap goes to
            // goToLogin. Method 1 logs in even when the stored pin is empty.
            if (signInMethod == 1 || canLoginWithoutPin) {
                fragment.loginWithReference(token, pin);
            } else {
                fragment.goToLogin();
            }
        }
    }
}
