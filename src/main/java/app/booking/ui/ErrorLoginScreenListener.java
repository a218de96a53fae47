/*
 * Handles the Login Screen button of the generic biometric error dialog by starting LoginActivity
 * and finishing the host activity, so pressing back does not return to the auto-login screen.
 */
package app.booking.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;

class ErrorLoginScreenListener implements DialogInterface.OnClickListener {
    final BiometricErrorRunnable runnable;

    ErrorLoginScreenListener(BiometricErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.listener.fragment.getActivity().startActivity(new Intent(runnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        runnable.callback.listener.fragment.getActivity().finish();
    }
}
