/*
 * After a recognised biometric, runs the reference login on the UI thread with the token and pin
 * read when the prompt opened.
 */
package app.booking.ui;

class BiometricSuccessRunnable implements Runnable {
    final BiometricCallback callback;

    BiometricSuccessRunnable(BiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.fragment.loginWithReference(callback.token, callback.pin);
    }
}
