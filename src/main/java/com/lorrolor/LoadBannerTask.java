/*
 * Banner ads are an ad service, which is not rebuilt here, and no ad SDK is in the app: this is the
 * plain form that lets its callers run. No banner is shown.
 */
package com.lorrolor;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class LoadBannerTask {

    public LoadBannerTask(Activity activity) {
    }

    public LoadBannerTask(Activity activity, Fragment fragment) {
    }

    public void execute() {
    }

    public void makeSureAdViewIsVisible() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
