/*
 * Runs after a biometric timeout and shows a dialog on the UI thread: Try Again replays the
 * message tap, and Login Screen opens LoginActivity instead.
 */
package app.booking.ui;

import com.tornelix.gw.utils.AppUtils;

class BiometricTryAgainRunnable implements Runnable {
    final BiometricCallback callback;

    BiometricTryAgainRunnable(BiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.showConfirmDialog(callback.listener.fragment.getActivity(),
                "Login Error", "No Biometric entry was detected.", "Try Again", "Login Screen", new TryAgainDismissListener(this), new LoginScreenListener(this));
    }
}
