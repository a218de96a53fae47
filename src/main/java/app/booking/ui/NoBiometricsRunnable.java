/*
 * Runs on the UI thread when no biometrics are enrolled. It shows an alert explaining enrolment,
 * and its button leads to LoginActivity through NoBiometricsDialogListener.
 */
package app.booking.ui;

import com.tornelix.gw.utils.AppUtils;

class NoBiometricsRunnable implements Runnable {
    final BiometricCallback callback;

    NoBiometricsRunnable(BiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showAlert(callback.listener.fragment.getActivity(),
                "Login Error", "No Biometrics enrolled. Go to your device Settings and register for Face or Touch ID to use this feature.", new NoBiometricsDialogListener(this));
    }
}
