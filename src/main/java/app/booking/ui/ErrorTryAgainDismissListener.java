/*
 * Handles Try Again in the generic error dialog: it closes the dialog, then taps the message view
 * again so MessageClickListener re-reads preferences and starts over.
 */
package app.booking.ui;

import android.content.DialogInterface;

class ErrorTryAgainDismissListener implements DialogInterface.OnClickListener {
    final BiometricErrorRunnable runnable;

    ErrorTryAgainDismissListener(BiometricErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runnable.callback.listener.fragment.messageView.performClick();
    }
}
