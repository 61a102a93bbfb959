/*
 * Runs PushService against the local content server, with state seeded in the default shared
 * preferences. With LATEST_BLOG_ID set to 2, the service must post notification id 3 with the
 * newer post's title and text, and its content intent must open MainActivity. The second test
 * points url_latest_blogid, through OwnerStrings, at a plain-text variant of the latest-id URL and
 * waits for the same notification. The third test sets PREF_REFRESH_CONTENT to "0", and the
 * service must then return START_NOT_STICKY and stop itself.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void notifiesOfAPostNewerThanTheLatestSeenAndOpensTheApp() {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the service started next reads 2.
        prefs().edit().putLong("LATEST_BLOG_ID", 2).apply();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted some time after onStartCommand returns, so the test waits for
        // it.
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        TestSupport.await(() -> shadowOf(nm).getNotification(3) != null);
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("Winter concert announced", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Lorrolor winter concert takes place on the 20th.", n.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent is a PendingIntent, and its shadow exposes the intent it was built from.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    @Config(shadows = OwnerStrings.class)
    public void anIdAnsweredWithATrailingNewlineIsTaken() {
        // OwnerStrings has no resetter run for it, so the test clears it before setting its
        // override.
        OwnerStrings.reset();
        OwnerStrings.set(R.string.url_latest_blogid, "https://www.media-host.example/push/latestblogid.txt?format=text");
        prefs().edit().putLong("LATEST_BLOG_ID", 2).apply();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        TestSupport.await(() -> shadowOf(nm).getNotification(3) != null);
    }

    @Test
    public void anUpdateIntervalOfZeroStopsTheService() {
        prefs().edit().putString("PREF_REFRESH_CONTENT", "0").apply();
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // onStartCommand is called directly with a null intent, and its return value is checked.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
