package com.tornelix.gw.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.model.Address2;
import app.booking.model.Coordinate;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.westbend_taxi.R;

import java.util.Date;

/**
 * Map screen. It opens with its title. Its nested types carry a chosen location back to the
 * booking screen.
 */
public class MyMapActivity extends AppCompatActivity {

    /**
     * A place resolved to an address: the address, its display text and its coordinate.
     */
    public interface RideSelectionCallback {
        /**
         * addressText is the text to show for the address, and coordinate is the point it was
         * resolved to.
         */
        void onAddressResolved(Address2 address, String addressText, Coordinate coordinate);
    }

    /**
     * A location chosen for the pickup, the dropoff or a stop. Type 0 is a street address, 1 an
     * airport and 3 the profile's default place; stopNumber counts from 1.
     */
    public interface LocationSelectedListener {
        /**
         * stopNumber picks which stop is replaced. Stops carry no date; only the pickup and
         * dropoff below pass the ride's pickupDate along.
         */
        void onStopUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, int stopNumber, String label, int passengers, Coordinate location, String notes);

        void onPickupUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate);

        void onDropoffUpdated(int type, String name, String address, String city, String state,
                String zip, String country, String airportCode, String airportName, String terminal,
                String gate, String flightNumber, String label, int passengers, Coordinate location, String notes, Date pickupDate);
    }

    /**
     * Forgets the device position the map was last centred on, so a new map starts from the next
     * location fix.
     */
    public static void resetMap() {
        // currentLocation is shared through AppUtils, so clearing it here affects every screen
        // that reads it until the next fix sets it again.
        AppUtils.currentLocation = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title view shows this activity's title, as on the other plain_screen screens.
        setContentView(R.layout.plain_screen);
        ((TextView) findViewById(R.id.tvScreenTitle)).setText(getTitle());
    }
}
