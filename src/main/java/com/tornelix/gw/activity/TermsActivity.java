package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.ui.TermsFragment;

/**
 * Hosts the terms page; the caller passes the extras "url" and "showDialog".
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is re-created, the fragment manager restores the terms fragment;
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TermsFragment())
                    .commit();
        }
    }
}
