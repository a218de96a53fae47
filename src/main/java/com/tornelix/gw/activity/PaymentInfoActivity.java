package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelix.westbend_taxi.R;

/**
 * Payment details for the booking (request 2104). It opens filled from the extras the booking
 * screen sends and Save returns them as entered, under the same names, plus IS_DEFAULT. The card
 * type, payment method id and payment method type are returned as they came.
 */
public class PaymentInfoActivity extends AppCompatActivity {

    private EditText holderNameView;
    private EditText cardNumberView;
    private EditText expMonthView;
    private EditText expYearView;
    private EditText postalCodeView;
    private CheckBox defaultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_info);
        holderNameView = findViewById(R.id.etCardHolderName);
        cardNumberView = findViewById(R.id.etCardNumber);
        expMonthView = findViewById(R.id.etExpMonth);
        expYearView = findViewById(R.id.etExpYear);
        postalCodeView = findViewById(R.id.etPostalCode);
        defaultView = findViewById(R.id.cbDefaultPayment);

        final Intent request = getIntent();
        holderNameView.setText(request.getStringExtra("CREDIT_CARD_HOLDER_NAME"));
        cardNumberView.setText(request.getStringExtra("CREDIT_CARD_NUMBER"));
        // 0 means no month or year was stored, so the field is left empty.
        if (request.getIntExtra("CREDIT_CARD_EXP_MONTH", 0) != 0) {
            expMonthView.setText(String.valueOf(request.getIntExtra("CREDIT_CARD_EXP_MONTH", 0)));
        }
        if (request.getIntExtra("CREDIT_CARD_EXP_YEAR", 0) != 0) {
            expYearView.setText(String.valueOf(request.getIntExtra("CREDIT_CARD_EXP_YEAR", 0)));
        }
        postalCodeView.setText(request.getStringExtra("CREDIT_CARD_POSTAL_CODE"));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("CREDIT_CARD_HOLDER_NAME", holderNameView.getText().toString());
                result.putExtra("CREDIT_CARD_NUMBER", cardNumberView.getText().toString());
                result.putExtra("CREDIT_CARD_EXP_MONTH", toNumber(expMonthView));
                result.putExtra("CREDIT_CARD_EXP_YEAR", toNumber(expYearView));
                result.putExtra("CREDIT_CARD_POSTAL_CODE", postalCodeView.getText().toString());
                result.putExtra("IS_DEFAULT", defaultView.isChecked());
                result.putExtra("CREDIT_CARD_TYPE", request.getIntExtra("CREDIT_CARD_TYPE", 0));
                result.putExtra("PAYMENT_METHOD_ID", request.getIntExtra("PAYMENT_METHOD_ID", 0));
                result.putExtra("PAYMENT_METHOD_TYPE", request.getIntExtra("PAYMENT_METHOD_TYPE", 0));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * The number in a digits-only field, 0 when it is empty.
     */
    private static int toNumber(EditText field) {
        String text = field.getText().toString();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
