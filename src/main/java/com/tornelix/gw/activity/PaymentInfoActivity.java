package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelix.gw.utils.RideService;
import com.tornelix.westbend_taxi.R;

import app.booking.data.PaymentLabels;
import app.booking.model.ApiResult;
import app.booking.model.PaymentListResult;
import app.booking.model.PaymentMethod;

import java.util.List;

/**
 * The payment method for the booking (request 2104). It opens filled from the extras the booking
 * screen sends and lists the user's payment methods, the one with the PAYMENT_METHOD_ID extra
 * chosen. Choosing one fills the card fields from it (shown only for a card). Save returns the
 * chosen method's id, payment type and card type, the card fields as shown and IS_DEFAULT, under
 * the names the extras came with.
 */
public class PaymentInfoActivity extends AppCompatActivity {

    private EditText holderNameView;
    private EditText cardNumberView;
    private EditText expMonthView;
    private EditText expYearView;
    private EditText postalCodeView;
    private CheckBox defaultView;
    private View cardFieldsView;
    private PaymentMethod chosen;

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
        cardFieldsView = findViewById(R.id.llCardFields);

        // The method that was sent is shown, and returned until another one is chosen.
        Intent request = getIntent();
        // A missing int extra reads as 0 and a missing string extra as null.
        PaymentMethod sent = new PaymentMethod();
        sent.setId(request.getIntExtra("PAYMENT_METHOD_ID", 0));
        sent.setPaymentTypeId(request.getIntExtra("PAYMENT_METHOD_TYPE", 0));
        sent.setCardType(request.getIntExtra("CREDIT_CARD_TYPE", 0));
        sent.setHolderName(request.getStringExtra("CREDIT_CARD_HOLDER_NAME"));
        sent.setCardNumber(request.getStringExtra("CREDIT_CARD_NUMBER"));
        sent.setExpMonth(request.getIntExtra("CREDIT_CARD_EXP_MONTH", 0));
        sent.setExpYear(request.getIntExtra("CREDIT_CARD_EXP_YEAR", 0));
        sent.setPostalCode(request.getStringExtra("CREDIT_CARD_POSTAL_CODE"));
        // This must run after the views are found, since it writes into them. It also sets chosen,
        // which Save reads.
        choose(sent);
        // This is the same preferences file name that AppUtils.saveUserData uses: "PREFS_FILE"
        // plus the app name.
        String token = getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), MODE_PRIVATE)
                .getString("SESSION_TOKEN", "");
        RideService.getInstance().getUserPaymentMethods(this, new RideService.ResultCallback() {
            @Override
            public void onResult(ApiResult result) {
                // Only code 999 with a payment list fills the choices. Any other reply leaves the
                // sent method shown, with no list.
                if (result.getCode() == 999 && result instanceof PaymentListResult) {
                    // No choice exists before this point, so chosen is still the sent method and
                    // its PAYMENT_METHOD_ID picks the initial choice.
                    listMethods(((PaymentListResult) result).getPaymentMethods(), chosen.getId());
                }
            }
        }, "YOUR_API_KEY", token, true);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("CREDIT_CARD_HOLDER_NAME", holderNameView.getText().toString());
                result.putExtra("CREDIT_CARD_NUMBER", cardNumberView.getText().toString());
                // An empty month or year field goes back as 0.
                result.putExtra("CREDIT_CARD_EXP_MONTH", toNumber(expMonthView));
                result.putExtra("CREDIT_CARD_EXP_YEAR", toNumber(expYearView));
                result.putExtra("CREDIT_CARD_POSTAL_CODE", postalCodeView.getText().toString());
                result.putExtra("IS_DEFAULT", defaultView.isChecked());
                // The id and the two type codes come from the chosen method, not from the fields.
                // The card fields go back as edited.
                result.putExtra("CREDIT_CARD_TYPE", chosen.getCardType());
                result.putExtra("PAYMENT_METHOD_ID", chosen.getId());
                result.putExtra("PAYMENT_METHOD_TYPE", chosen.getPaymentTypeId());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * One choice per method, by its description; the one with this id is chosen.
     */
    private void listMethods(final List<PaymentMethod> methods, int chosenId) {
        RadioGroup group = findViewById(R.id.rgPaymentMethods);
        for (int i = 0; i < methods.size(); i++) {
            RadioButton choice = new RadioButton(this);
            // The id is the list position plus 1, and the listener subtracts 1 to get the method
            // back. For example, the third method has id 3.
            choice.setId(i + 1);
            choice.setText(methods.get(i).getDescription());
            group.addView(choice);
        }
        // The listener is set before the initial check below, so checking the sent method also
        // runs choose with the listed copy of it.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                choose(methods.get(checkedId - 1));
            }
        });
        // If several methods share the id, the last one ends up checked. If none matches, nothing
        // is checked and the sent method stays chosen.
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getId() == chosenId) {
                group.check(i + 1);
            }
        }
    }

    /**
     * Shows the method's card fields (0 for a month or year means none is stored: the field is
     * left empty) and its default flag.
     */
    private void choose(PaymentMethod method) {
        chosen = method;
        holderNameView.setText(method.getHolderName());
        cardNumberView.setText(method.getCardNumber());
        expMonthView.setText(method.getExpiryMonth() != 0 ? String.valueOf(method.getExpiryMonth()) : "");
        expYearView.setText(method.getExpiryYear() != 0 ? String.valueOf(method.getExpiryYear()) : "");
        postalCodeView.setText(method.getPostalCode());
        defaultView.setChecked(method.isDefault());
        showCardFields(method.getPaymentTypeId());
    }

    private void showCardFields(int paymentTypeId) {
        // Only the credit card type from PaymentLabels shows the card fields. Hidden fields are
        // still read and returned on Save.
        cardFieldsView.setVisibility(paymentTypeId == PaymentLabels.getCreditCardType(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * The number in a digits-only field, 0 when it is empty.
     */
    private static int toNumber(EditText field) {
        String text = field.getText().toString();
        // The text must be digits only: parseInt throws NumberFormatException on anything else and
        // on values above Integer.MAX_VALUE.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
