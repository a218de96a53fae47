package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelix.westbend_taxi.R;

/**
 * The user's payment methods. It opens with its title. BookRideActivity hands this screen's result
 * (request 2103) to a PaymentResultCallback.
 */
public class MyPaymentMethodsActivity extends AppCompatActivity {

    /**
     * It has the same parameters as Activity.onActivityResult, so the host can forward its own
     * call unchanged for request 2103 (AppUtils.PAYMENT_METHODS_REQUEST).
     */
    public interface PaymentResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        ((TextView) findViewById(R.id.tvScreenTitle)).setText(getTitle());
    }
}
