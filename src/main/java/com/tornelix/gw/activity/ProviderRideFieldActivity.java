package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.model.RideOption;

import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;

/**
 * The provider's ride fields: one input per field of the "prfList" extra, filled with its value.
 * Save returns the same list under "prfList" with the values the user entered.
 */
public class ProviderRideFieldActivity extends AppCompatActivity {

    public interface RideFieldsCallback {
        void onFieldsUpdated(ArrayList<RideOption> fields);
    }

    private ArrayList<RideOption> fields;
    /**
     * inputs.get(i) is the input for fields.get(i); both lists are filled in the same order.
     */
    private final ArrayList<EditText> inputs = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_ride_field);
        // The booking screen leaves "prfList" out when it has no fields.
        fields = (ArrayList<RideOption>) getIntent().getSerializableExtra("prfList");
        // With an empty list no inputs are shown, and Save returns an empty list.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        LinearLayout fieldsLayout = findViewById(R.id.llFields);
        for (RideOption field : fields) {
            TextView label = new TextView(this);
            label.setText(field.getLabel());
            fieldsLayout.addView(label);
            EditText input = new EditText(this);
            input.setText(field.getValue());
            fieldsLayout.addView(input);
            inputs.add(input);
        }
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < fields.size(); i++) {
                    // Values are written by position into the list's own RideOption objects, so
                    // the same list goes back. An empty input gives "".
                    fields.get(i).setValue(inputs.get(i).getText().toString());
                }
                Intent result = new Intent();
                result.putExtra("prfList", fields);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
