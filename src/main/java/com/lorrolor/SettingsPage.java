/*
 * Shows the preferences from R.xml.settings and listens for changes only between onResume and
 * onPause, while the screen is in the foreground.
 */
package com.lorrolor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/* Settings: how often PushService checks for new posts (PREF_REFRESH_CONTENT, hours). A new interval
   restarts the service with it; 0 (never) stops it. */
public class SettingsPage extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes to other keys are ignored.
        if (!"PREF_REFRESH_CONTENT".equals(key)) {
            return;
        }
        // The interval is stored as a string and read as a whole number of hours.
        String hours = prefs.getString(key, "0");
        Log.i(getClass().getSimpleName(), "PREF_REFRESH_CONTENT = " + hours);

        Intent pushService = new Intent().setClassName(this, "com.lorrolor.PushService");
        // Stopping first makes a running service restart with the new interval: "6" stops and then
        // starts it, while "0" only stops it.
        stopService(pushService);
        if (Long.parseLong(hours) > 0) {
            startService(pushService);
        }
    }
}
