/*
 * Collects a donation amount and a card, checks them in a fixed order, then has Stripe turn the
 * card into a token using the owner's key from default shared preferences. onCreate wires the
 * button to donate(), which returns early with an inline error or a toast at the first failed
 * check. Only after every check passes does it disable the button and show the progress bar. The
 * Stripe callback then either thanks the user and closes the screen, or shows the error and
 * re-enables the button for another try.
 */
package com.lorrolor.donation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.text.DecimalFormat;

/* A donation to the owner: an amount and a card, paid through Stripe with the owner's merchant settings
   (OWNER_MERCHANT_NAME, OWNER_MERCHANT_KEY from the blogs XML), as song requests pay. */
public class DonationActivity extends AppCompatActivity {
    /**
     * Groups thousands and always shows two decimals. For example, 1234.5 becomes "1,234.50", and
     * 0.125 becomes "0.12" under DecimalFormat's default half-even rounding.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");

    private EditText tvAmount;
    private CardInputWidget mCardInputWidget;
    private Button btnDonate;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        tvAmount = (EditText) findViewById(R.id.etAmount);
        mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widget);
        btnDonate = (Button) findViewById(R.id.btnDonate);
        mProgressBar = (ProgressBar) findViewById(R.id.pbDonate);

        // This copy is only used for the heading; donate() reads the name again at payment time.
        // An unset name gives the heading "Donate to ".
        String strMerchantName = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_MERCHANT_NAME", "");
        ((TextView) findViewById(R.id.merchantTextView)).setText("Donate to " + strMerchantName);

        btnDonate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                donate();
            }
        });
    }

    /**
     * Checks run in order: amount, card, merchant settings, connectivity. Each failure returns
     * before the button is disabled, so the user can correct the input and tap again.
     */
    private void donate() {
        String strAmount = tvAmount.getText().toString().trim();
        if (strAmount.isEmpty()) {
            tvAmount.setError(getString(R.string.info_enter_amount));
            return;
        }
        // Unparseable text such as "12,50" or "abc" becomes 0, so it gets the same non-positive
        // error as "0" or "-5".
        double dAmount;
        try {
            dAmount = Double.parseDouble(strAmount);
        } catch (NumberFormatException ex) {
            dAmount = 0;
        }
        if (dAmount <= 0) {
            tvAmount.setError(getString(R.string.error_amount));
            return;
        }

        // Null means the widget could not build a card from what was typed, so the user is asked
        // to enter one.
        Card card = mCardInputWidget.getCard();
        if (card == null) {
            Toast.makeText(this, getString(R.string.info_enter_card), Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strMerchantName = prefs.getString("OWNER_MERCHANT_NAME", "");
        String strMerchantKey = prefs.getString("OWNER_MERCHANT_KEY", "");
        // An empty name or an empty key blocks payment, because the key is what
        // PaymentConfiguration is set up with below. The error is attached to the amount field.
        if (strMerchantName.equalsIgnoreCase("") || strMerchantKey.equalsIgnoreCase("")) {
            tvAmount.setError(getString(R.string.info_merchant_not_setup));
            return;
        }

        if (!CommonFunctions.HasInternetConnection(this)) {
            Toast.makeText(this, getString(R.string.info_no_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }

        // Built before the asynchronous call and declared final so the success callback can use
        // it. For example, 25 gives "$25.00".
        final String strDonation = "$" + amountFormat.format(dAmount);
        // Keeps a second token request from starting while one is pending. Only onError turns the
        // button back on, because success closes the screen.
        btnDonate.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        // Stores the owner's key as the app-wide Stripe key before the next line reads it back
        // through getInstance. Reversing the two lines would read a configuration that was not set
        // yet.
        PaymentConfiguration.init(getApplicationContext(), strMerchantKey);
        Stripe stripe = new Stripe(getApplicationContext(), PaymentConfiguration.getInstance(getApplicationContext()).getPublishableKey());
        // The token request runs asynchronously; the two callbacks below are the only way the
        // screen leaves its busy state.
        stripe.createCardToken(card, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(@NonNull Token token) {
                // The button stays disabled on success; pressing OK finishes the activity.
                mProgressBar.setVisibility(View.GONE);
                new AlertDialog.Builder(DonationActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Thank You")
                        .setMessage("Thank you for your donation of " + strDonation + ".")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }

            @Override
            public void onError(@NonNull Exception exxx) {
                // Restores the idle state so the user can retry, and shows Stripe's own error
                // message.
                mProgressBar.setVisibility(View.GONE);
                btnDonate.setEnabled(true);
                new AlertDialog.Builder(DonationActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Unable to Process Payment")
                        .setMessage(exxx.getMessage())
                        .setPositiveButton("OK", null).show();
                exxx.printStackTrace();
            }
        });
    }
}
