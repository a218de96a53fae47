package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.ui.SplashFragment;

/**
 * The app's start: shows the splash screen, which then opens the sign-in path.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is re-created, the fragment manager restores the splash fragment
        // itself; adding another one would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SplashFragment())
                    .commit();
        }
    }
}
