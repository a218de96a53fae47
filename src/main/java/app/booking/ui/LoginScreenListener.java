/*
 * Handles the Login Screen button of the timeout dialog by starting LoginActivity and finishing
 * the host activity, so pressing back does not reopen the auto-login screen.
 */
package app.booking.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;

class LoginScreenListener implements DialogInterface.OnClickListener {
    final BiometricTryAgainRunnable runnable;

    LoginScreenListener(BiometricTryAgainRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.listener.fragment.getActivity().startActivity(new Intent(runnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        runnable.callback.listener.fragment.getActivity().finish();
    }
}
