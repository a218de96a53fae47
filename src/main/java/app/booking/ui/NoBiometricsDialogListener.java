/*
 * Button handler of the no-biometrics alert: it starts LoginActivity and finishes the host
 * activity, because with nothing enrolled the biometric path cannot succeed and the user signs in
 * there.
 */
package app.booking.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;

class NoBiometricsDialogListener implements DialogInterface.OnClickListener {
    final NoBiometricsRunnable runnable;

    NoBiometricsDialogListener(NoBiometricsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.listener.fragment.getActivity().startActivity(new Intent(runnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        runnable.callback.listener.fragment.getActivity().finish();
    }
}
