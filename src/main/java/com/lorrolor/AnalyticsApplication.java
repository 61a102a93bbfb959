package com.lorrolor;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    /* The app's Google Analytics tracker, made once for the property in R.string.GoogleAnalytics. */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getResources().getString(R.string.GoogleAnalytics));
        }
        return mTracker;
    }

    /* Drop the tracker so the next getDefaultTracker() makes a new one. */
    synchronized public void clearDefaultTracker() {
        mTracker = null;
    }
}
