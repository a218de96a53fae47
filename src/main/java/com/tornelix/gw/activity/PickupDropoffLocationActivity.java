package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.ui.SearchCache;
import app.booking.model.Coordinate;
import app.vehicle.adapter.AddressSuggestionAdapter;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.westbend_taxi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location picker for the pickup (request 1001), the dropoff (1002) and the stops (1003). The
 * address is chosen from the place suggestions; Done returns a street address (TYPE_ADDRESS_ON_MAP
 * 0) with STREET_ON_MAP, NOTES, the place's COORDINATE and the PICKUP_DATE_TIME it was given.
 */
public class PickupDropoffLocationActivity extends AppCompatActivity {

    private AutoCompleteTextView addressView;
    private EditText notesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickup_dropoff_location);
        addressView = findViewById(R.id.actvAddress);
        notesView = findViewById(R.id.etNotes);
        // The row layout given here is the one each dropdown suggestion is drawn with.
        addressView.setAdapter(new AddressSuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line));
        // Starts from the location being edited, without looking it up again.
        addressView.setText(getIntent().getStringExtra("STREET_ON_MAP"), false);
        notesView.setText(getIntent().getStringExtra("NOTES"));
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressView.getText().toString();
                Coordinate coordinate = findCoordinate(address);
                // Text typed by hand, or text that is not in the latest predictions, has no
                // coordinate. The user is asked to pick a suggestion and stays on this screen.
                if (coordinate == null) {
                    AppUtils.showAlert(PickupDropoffLocationActivity.this, getTitle().toString(),
                            getString(R.string.choose_address), null);
                    return;
                }
                Intent result = new Intent();
                result.putExtra("TYPE_ADDRESS_ON_MAP", 0);
                result.putExtra("STREET_ON_MAP", address);
                result.putExtra("NOTES", notesView.getText().toString());
                result.putExtra("COORDINATE", coordinate);
                // The pickup date is passed back exactly as it was received, or null when it was
                // not sent, so the caller gets its own date back.
                result.putExtra("PICKUP_DATE_TIME", getIntent().getSerializableExtra("PICKUP_DATE_TIME"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * The coordinate of the suggestion whose description is the address text, from the
     * predictions the suggestion adapter published last; null when the text is not one of them.
     */
    private Coordinate findCoordinate(String address) {
        if (SearchCache.predictions == null) {
            return null;
        }
        for (JSONObject place : SearchCache.predictions) {
            try {
                // The whole text must match exactly, case included, and the first matching
                // prediction wins.
                if (address.equals(place.getString("description"))) {
                    JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                    return new Coordinate(location.getDouble("lat"), location.getDouble("lng"));
                }
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
        }
        return null;
    }
}
