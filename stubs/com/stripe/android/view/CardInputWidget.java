/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): the card entry view, with fields for
 * the card number, the expiry date (MM/YY) and the CVC. getCard() gives the card once all three are
 * filled in validly, else null.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.stripe.android.model.Card;

/**
 * Builds a horizontal row of three plain EditText fields and reads a card from them; unlike
 * Stripe's widget, getCard() runs no Luhn check on the number and does not reject a past expiry
 * date, so any 12–19 digits with a month of 1–12 and a year read as 20YY pass.
 */
public class CardInputWidget extends LinearLayout {
    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3f);
        expiryField = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1f);
        cvcField = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1f);
    }

    private EditText addField(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    @Nullable
    public Card getCard() {
        String number = numberField.getText().toString().replace(" ", "");
        String cvc = cvcField.getText().toString().trim();
        String[] expiry = expiryField.getText().toString().trim().split("/");
        if (!number.matches("\\d{12,19}") || !cvc.matches("\\d{3,4}") || expiry.length != 2
                || !expiry[0].matches("\\d{1,2}") || !expiry[1].matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0]);
        if (month < 1 || month > 12) {
            return null;
        }
        return Card.create(number, month, 2000 + Integer.parseInt(expiry[1]), cvc);
    }

    public void clear() {
        numberField.setText("");
        expiryField.setText("");
        cvcField.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        numberField.setEnabled(enabled);
        expiryField.setEnabled(enabled);
        cvcField.setEnabled(enabled);
    }
}
