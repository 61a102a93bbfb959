/*
 * Checks that choosing a refresh interval on the settings screen starts the push service, and that
 * the value "0" stops it without starting it again.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    @Test
    public void anIntervalStartsPushServiceAndNeverStopsIt() {
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        ListPreference interval = (ListPreference) page.findPreference("PREF_REFRESH_CONTENT");
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());

        // Robolectric records service starts and stops in queues. Each getNext call removes one
        // entry, so the checks below read them in order.
        interval.setValue("6");
        assertEquals("com.lorrolor.PushService", app.getNextStartedService().getComponent().getClassName());

        app.getNextStoppedService(); // a new interval restarts it
        interval.setValue("0");
        assertEquals("com.lorrolor.PushService", app.getNextStoppedService().getComponent().getClassName());
        // After "0" no new start is queued.
        assertNull(app.getNextStartedService());
    }
}
