/*
 * Gives the vehicle type fragment a host activity, placing the fragment over the whole content
 * area with no layout of its own.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.ui.VehicleTypeFragment;

/**
 * Hosts the vehicle type chooser, which sets this activity's result itself.
 */
public class VehicleTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VehicleTypeFragment())
                    .commit();
        }
    }
}
