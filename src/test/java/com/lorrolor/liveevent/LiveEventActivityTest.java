/*
 * Robolectric tests of the live event screen, opened with the extras a list passes on. open()
 * builds the activity and idles the main looper so its posted work has run. The start date picks
 * between "Live Now" and a start line. The event_purchased extra, or a purchase recorded on
 * IInAppBillingService.Stub, decides whether the button buys or launches. A launch shows as the
 * activity finishing with RESULT_OK and a launchEvent function extra.
 */
package com.lorrolor.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.lorrolor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveEventActivityTest {
    @After
    public void forgetPurchases() {
        // Recorded purchases are cleared after each test, so one test's purchase can't unlock
        // another test's event.
        IInAppBillingService.Stub.clearPurchases();
    }

    /* The extras BlogsFragment.showSplash passes. */
    private static LiveEventActivity open(String start, String purchased) {
        Intent intent = new Intent().putExtra("id", "liveevent.winterconcert")
                .putExtra("event_name", "Winter Concert Live ")
                .putExtra("event_desc", "The Lorrolor winter concert, streamed live from the studio.")
                .putExtra("event_pic", "https://www.media-host.example/images/liveevent.jpg")
                .putExtra("event_background", "283593").putExtra("event_text_color", "ffffff")
                .putExtra("event_price", "$4.99")
                .putExtra("event_url", "https://www.media-host.example/stream/liveevent")
                .putExtra("event_start", start).putExtra("event_end", "Thu, 31 Dec 2099 22:00:00 GMT")
                .putExtra("event_purchased", purchased);
        LiveEventActivity activity = Robolectric.buildActivity(LiveEventActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper, so texts and button state are
        // final before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertLaunchesEvent(LiveEventActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("launchEvent", shadowOf(activity).getResultIntent().getStringExtra("function"));
    }

    @Test
    public void anUnboughtEventCantBeBoughtFromTheStandIn() {
        // A past start with no purchased extra: the event is live but not paid for.
        LiveEventActivity activity = open("Wed, 1 Jan 2020 19:00:00 GMT", null);
        assertEquals("Live Now", ((TextView) activity.findViewById(R.id.liveEventSecondLine)).getText().toString());
        Button buy = activity.findViewById(R.id.btnEvent);
        assertEquals("Buy $4.99", buy.getText().toString());

        buy.performClick();
        assertEquals("Purchase Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failed purchase leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEventBoughtBeforeMayPlay() {
        // The recorded product id matches the id extra, so the button launches even though
        // event_purchased is null.
        IInAppBillingService.Stub.recordPurchase("com.lorrolor", "liveevent.winterconcert");
        LiveEventActivity activity = open("Wed, 1 Jan 2020 19:00:00 GMT", null);
        activity.findViewById(R.id.btnEvent).performClick();
        assertLaunchesEvent(activity);
    }

    @Test
    public void aPurchasedEventPlaysOnlyOnceItIsLive() {
        // Bought but not started: the line shows the start and the button stays disabled.
        LiveEventActivity upcoming = open("Sun, 20 Dec 2099 19:00:00 GMT", "Y");
        assertEquals("Starts: Sun, 20 Dec 2099 19:00:00 GMT", ((TextView) upcoming.findViewById(R.id.liveEventSecondLine)).getText().toString());
        assertFalse(upcoming.findViewById(R.id.btnEvent).isEnabled());

        LiveEventActivity live = open("Wed, 1 Jan 2020 19:00:00 GMT", "Y");
        Button listen = live.findViewById(R.id.btnEvent);
        assertEquals("Listen Now", listen.getText().toString());
        listen.performClick();
        assertLaunchesEvent(live);
    }
}
