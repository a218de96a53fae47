/*
 * Handles Try Again in the timeout dialog: it dismisses the dialog and replays the message tap, so
 * the biometric-or-login choice is made again from current preferences.
 */
package app.booking.ui;

import android.content.DialogInterface;

class TryAgainDismissListener implements DialogInterface.OnClickListener {
    final BiometricTryAgainRunnable runnable;

    TryAgainDismissListener(BiometricTryAgainRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runnable.callback.listener.fragment.messageView.performClick();
    }
}
