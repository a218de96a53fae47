/*
 * Shows the generic biometric error dialog on the UI thread: Try Again replays the message tap,
 * and Login Screen opens LoginActivity.
 */
package app.booking.ui;

import com.tornelix.gw.utils.AppUtils;

class BiometricErrorRunnable implements Runnable {
    final BiometricCallback callback;

    BiometricErrorRunnable(BiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showConfirmDialog(callback.listener.fragment.getActivity(),
                "Login Error", "Error with Biometrics.", "Try Again", "Login Screen", new ErrorTryAgainDismissListener(this), new ErrorLoginScreenListener(this));
    }
}
