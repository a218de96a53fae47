/*
 * Each click trims both fields, and an empty one stops with an alert. Otherwise a LoginRequest
 * goes to RideService. The reply counts as a sign-in only when it is a LoginResult with code 999;
 * any other reply shows its message. On success the stored values and the profile are saved, then
 * the first screen opens and this one finishes.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.model.ApiResult;
import app.booking.model.LoginRequest;
import app.booking.model.LoginResult;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.westbend_taxi.R;

/**
 * Sign-in screen: the reference number and PIN log in, and what the splash and auto-login screens
 * read for the next start is stored (session token, reference number, PIN, sign-in method 1, or 3
 * with biometrics when the box is ticked). Then the first screen opens, as after the splash.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText referenceView;
    private EditText pinView;
    private CheckBox biometryBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        referenceView = findViewById(R.id.etReferenceNumber);
        pinView = findViewById(R.id.etPin);
        biometryBox = findViewById(R.id.cbBiometricLogin);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a value made only of spaces counts as empty below.
                login(referenceView.getText().toString().trim(), pinView.getText().toString().trim());
            }
        });
    }

    /**
     * Logs in as the splash's silent login does (SplashFragment.submitLogin), with the typed
     * reference number and PIN.
     */
    private void login(final String reference, final String pin) {
        // If either field is empty, an alert shows and nothing is sent, so the service never gets
        // a blank reference or PIN.
        if (reference.isEmpty() || pin.isEmpty()) {
            AppUtils.showAlert(this, getTitle().toString(), getString(R.string.enter_reference_and_pin), null);
            return;
        }
        LoginRequest request = new LoginRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setPlatform(4);
        request.setDeviceId(AppUtils.getDeviceId(this));
        request.setPin(pin);
        request.setDeviceName(AppUtils.getDeviceName(this));
        request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
        request.setReferenceNumber(reference);
        request.setAppVersion(AppUtils.appVersion);
        RideService.getInstance().loginWithDeviceIdCheckProfile(this, new RideService.ResultCallback() {
            @Override
            public void onResult(ApiResult result) {
                // Both tests are needed: a code-999 reply that is not a LoginResult cannot be
                // cast, so it falls through and shows its message like any failure.
                if (result.getCode() == 999 && result instanceof LoginResult) {
                    signedIn((LoginResult) result, reference, pin);
                } else {
                    AppUtils.showAlert(LoginActivity.this, getTitle().toString(), result.getMessage(), null);
                }
            }
        }, request);
    }

    private void signedIn(LoginResult loginResult, String reference, String pin) {
        boolean biometry = biometryBox.isChecked();
        // The file name joins a fixed prefix with the app_name string. apply queues the write
        // without blocking before the next screen opens.
        getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), MODE_PRIVATE).edit()
                .putString("SESSION_TOKEN", loginResult.getToken())
                .putString("REFERENCE_NUMBER", reference)
                .putString("PIN", pin)
                .putBoolean("CAN_LOGIN_WIHOUT_PIN", true)
                .putInt("SIGN_IN_METHOD", biometry ? 3 : 1)
                .putBoolean("CAN_LOGIN_WITH_BIOMETRY", biometry)
                .apply();
        // All three profile values are set in AppUtils before saveUserData is called.
        AppUtils.profileId = loginResult.getProfileId();
        AppUtils.profileName = loginResult.getProfileName();
        AppUtils.profileEmail = loginResult.getProfileEmail();
        AppUtils.saveUserData(this);
        // The FindACar_OnLaunch flag picks the first screen: Find-a-car or booking.
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch)) {
            startActivity(new Intent(this, FindACarActivity.class));
        } else {
            startActivity(new Intent(this, BookRideActivity.class));
        }
        // Finishing takes the sign-in screen off the back stack, so Back from the next screen does
        // not return here.
        finish();
    }
}
