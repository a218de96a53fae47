/*
 * Opens the Find-a-car screen: the shared plain_screen layout, with the activity's title put into
 * its title view.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelix.westbend_taxi.R;

/**
 * Find-a-car screen. It opens with its title.
 */
public class FindACarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        ((TextView) findViewById(R.id.tvScreenTitle)).setText(getTitle());
    }
}
