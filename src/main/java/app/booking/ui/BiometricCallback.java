/*
 * Receives BiometricPrompt results and forwards each outcome to the fragment's UI thread through a
 * Runnable. Success starts the reference login with the token and pin captured at construction,
 * and errors choose a dialog by error code.
 */
package app.booking.ui;

import android.util.Log;

import androidx.biometric.BiometricPrompt;

class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    final MessageClickListener listener;
    final String token;
    final String pin;

    BiometricCallback(MessageClickListener listener, String token, String pin) {
        this.listener = listener;
        this.token = token;
        this.pin = pin;
    }

    @Override
    public void onAuthenticationError(int errorCode,
                                      CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Pressing the prompt's negative (Cancel) button is ignored, leaving the auto-login screen
        // unchanged.
        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            Log.d("Biometry", "An unrecoverable error occurred");
            Log.d("Biometry", errorCode + " - " + errString);
            // No enrolled biometrics opens the enrolment alert, a timeout opens the try-again
            // dialog, and every other error opens the generic error dialog.
            if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                // Callbacks arrive on the executor passed to the prompt, so the dialog is posted
                // to the UI thread.
                listener.fragment.getActivity().runOnUiThread(new NoBiometricsRunnable(this));

            } else if (errorCode == BiometricPrompt.ERROR_TIMEOUT) {
                listener.fragment.getActivity().runOnUiThread(new BiometricTryAgainRunnable(this));

            } else {
                listener.fragment.getActivity().runOnUiThread(new BiometricErrorRunnable(this));

            }
        }
    }

    /**
     * A rejected match is only logged; no dialog is shown from here.
     */
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        Log.d("Biometry", "Fingerprint not recognised");
    }

    @Override
    public void onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult result) {

        super.onAuthenticationSucceeded(result);
        Log.d("Biometry", "Fingerprint recognised successfully");
        listener.fragment.getActivity().runOnUiThread(new BiometricSuccessRunnable(this));
    }

}
