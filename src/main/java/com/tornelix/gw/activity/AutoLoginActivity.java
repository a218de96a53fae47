/*
 * Hosts AutoLoginFragment as the whole content area; the activity does nothing else.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.ui.AutoLoginFragment;

/**
 * Hosts the auto-login screen.
 */
public class AutoLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a first start. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AutoLoginFragment())
                    .commit();
        }
    }
}
