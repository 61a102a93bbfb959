/*
 * Robolectric tests of the donation screen. The helpers store the merchant in default shared
 * preferences, fill the card widget and press Donate with an amount, returning the amount field's
 * error text. One test walks the checks in order (amount, then card, then merchant) and asserts
 * that no payment dialog appears. The other runs a full donation and waits for the declined-card
 * dialog.
 */
package com.lorrolor.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {
    private DonationActivity activity;
    private EditText amount;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the views are looked
        // up.
        activity = Robolectric.buildActivity(DonationActivity.class).setup().get();
        amount = activity.findViewById(R.id.etAmount);
    }

    private void setMerchant(String name, String key) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("OWNER_MERCHANT_NAME", name).putString("OWNER_MERCHANT_KEY", key).commit();
    }

    private void enterCard() {
        // The children are addressed by index 0, 1 and 2, so this relies on the widget keeping
        // number, expiry and CVC in that order.
        ViewGroup card = activity.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4000000000000002");
        ((EditText) card.getChildAt(1)).setText("12/30");
        ((EditText) card.getChildAt(2)).setText("123");
    }

    private String donate(String value) {
        // Clearing the old error first keeps an error from an earlier call from being read as this
        // call's result.
        amount.setError(null);
        amount.setText(value);
        activity.findViewById(R.id.btnDonate).performClick();
        // Null means the amount passed its own check, whatever the card or merchant step did next.
        return amount.getError() == null ? null : amount.getError().toString();
    }

    @Test
    public void theAmountCardAndMerchantAreCheckedBeforePaying() {
        setMerchant("Lorrolor Media", "pk_test_lorrolor");
        assertEquals(activity.getString(R.string.info_enter_amount), donate(""));
        assertEquals(activity.getString(R.string.error_amount), donate("five"));
        // Zero is refused like unparseable text, so a numeric amount must also be above zero.
        assertEquals(activity.getString(R.string.error_amount), donate("0"));

        assertNull(donate("5"));
        // With a valid amount but an empty card, the complaint moves from the field to a toast.
        assertEquals(activity.getString(R.string.info_enter_card), ShadowToast.getTextOfLatestToast());

        enterCard();
        // An empty key counts as no merchant, even with a name set.
        setMerchant("Lorrolor Media", "");
        assertEquals(activity.getString(R.string.info_merchant_not_setup), donate("5"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCardIsDeclined() {
        setMerchant("Lorrolor Media", "pk_test_lorrolor");
        enterCard();
        assertNull(donate("5"));

        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Process Payment", shadowOf(dialog).getTitle().toString());
        assertEquals("Your card was declined.", shadowOf(dialog).getMessage().toString());
        // After the decline, Donate is enabled again for another attempt.
        assertTrue(activity.findViewById(R.id.btnDonate).isEnabled());
    }
}
