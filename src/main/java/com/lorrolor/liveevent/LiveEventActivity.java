/*
 * Displays one live event from string extras sent by the caller and offers either playback or a
 * purchase. For a purchased event, the button is enabled only if the event was live at creation,
 * and a tap returns the launch result. For an unpurchased event, onCreate binds the Play in-app
 * billing service, and a tap asks it for a buy intent. The same result is returned once the
 * purchase completes or the item is reported as already owned. onDestroy releases the binding, and
 * buying does nothing until the service has connected.
 */
package com.lorrolor.liveevent;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.util.HashMap;
import java.util.Map;

/* Shows a paid live event with its price. A bought event that is live may play: the activity then returns
   "function" = "launchEvent" to the caller. An unbought one is bought through Play Billing first. */
public class LiveEventActivity extends AppCompatActivity {
    /**
     * Request code that links the billing result in onActivityResult to the purchase started in
     * buy().
     */
    private static final int REQUEST_PURCHASE = 1001;
    /**
     * Billing response meaning the user already owns this product; buy() treats it like a finished
     * purchase.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Extra names copied into the event map in onCreate. An extra the caller did not set is stored
     * as null.
     */
    private static final String[] EVENT_KEYS = {"id", "event_name", "event_desc", "event_pic", "event_background",
            "event_text_color", "event_price", "event_url", "event_start", "event_end", "event_purchased"};

    private final Map<String, String> event = new HashMap<String, String>();
    /**
     * Null until the billing service connects, and null again after it disconnects; buy() checks
     * it.
     */
    private IInAppBillingService mService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists. It
     * stays false for purchased events, which never bind.
     */
    private boolean bBound = false;

    /**
     * Its callbacks only swap mService, which is the one field buy() reads from the connection.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_event);

        for (String key : EVENT_KEYS) {
            event.put(key, getIntent().getStringExtra(key));
        }

        TextView titleView = (TextView) findViewById(R.id.titleTextView);
        TextView timeView = (TextView) findViewById(R.id.liveEventSecondLine);
        TextView descriptionView = (TextView) findViewById(R.id.descriptionTextView);
        titleView.setText(event.get("event_name"));
        descriptionView.setText(event.get("event_desc"));

        // Computed once when the screen opens. The status text and the Listen button's enabled
        // state both use this value and are not updated later.
        boolean bLive = LiveEventTask.isEventLive(event);
        if (bLive) {
            timeView.setText("Live Now");
        } else if (LiveEventTask.hasEventEnded(event)) {
            timeView.setText("Ended: " + event.get("event_end"));
        } else {
            timeView.setText("Starts: " + event.get("event_start"));
        }

        // Colors are hex strings stored without '#'. A missing value ("#null") or a malformed one
        // makes parseColor throw, which is caught. The layout then keeps its own colors, except
        // any set before the failing call.
        try {
            findViewById(R.id.liveEventLayout).setBackgroundColor(Color.parseColor("#" + event.get("event_background")));
            int textColor = Color.parseColor("#" + event.get("event_text_color"));
            titleView.setTextColor(textColor);
            timeView.setTextColor(textColor);
            descriptionView.setTextColor(textColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (event.get("event_pic") != null && !event.get("event_pic").equalsIgnoreCase("")) {
            new DownloadImageTask((ImageView) findViewById(R.id.thumbImageView)).execute(event.get("event_pic"));
        }

        Button button = (Button) findViewById(R.id.btnEvent);
        // Only "Y", in any letter case, counts as purchased. A missing extra is null, and
        // equalsIgnoreCase(null) is false, so it takes the buy branch.
        if ("Y".equalsIgnoreCase(event.get("event_purchased"))) {
            button.setText("Listen Now");
            button.setEnabled(bLive);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    returnLaunchEvent();
                }
            });
        } else {
            button.setText("Buy " + event.get("event_price"));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buy();
                }
            });

            // The explicit package is required because newer Android versions reject bindService
            // with an implicit intent.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    private void buy() {
        // A tap before the service connects, or after it disconnects, is ignored without feedback.
        if (mService == null) {
            return;
        }
        try {
            // Requests an in-app product whose SKU is the event id, with an empty developer
            // payload.
            Bundle buyIntentBundle = mService.getBuyIntent(QueryBillingTask.BILLING_API_VERSION, getPackageName(), event.get("id"), "inapp", "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            Log.i(getClass().getSimpleName(), "getBuyIntent: " + response);

            // An OK response carries a PendingIntent for Play's purchase screen. Its outcome
            // arrives in onActivityResult under REQUEST_PURCHASE.
            if (response == QueryBillingTask.BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                returnLaunchEvent();
            } else {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Purchase Unavailable")
                        .setMessage("The live event could not be bought. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (Exception ex) {
            // Failures of the remote call, or a null bundle or intent, are only logged, and the
            // screen stays open.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished purchase launches the event. A cancel gives a result code other than
        // RESULT_OK, and the RESPONSE_CODE extra must also equal the billing OK code.
        if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", 0) == QueryBillingTask.BILLING_RESPONSE_RESULT_OK) {
            returnLaunchEvent();
        }
    }

    private void returnLaunchEvent() {
        // The caller recognises this result by the "function" extra. Every path that plays the
        // event ends here.
        setResult(RESULT_OK, new Intent().putExtra("function", "launchEvent"));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (bBound) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }
}
