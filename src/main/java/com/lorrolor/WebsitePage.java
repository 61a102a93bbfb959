/*
 * Full-screen activity that loads a site straight into a WebView in portrait orientation. The
 * address comes from the OWNER_SITE shared preference, or from the site string resource when that
 * preference is empty or absent. It reuses the main layout with its pager hidden, and sends a
 * "Website Page" analytics event from a tracker it creates in onCreate, which onStart then relies
 * on.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WebsitePage extends Activity {

	private WebView mWebView;
	private Tracker myTracker;
	private GoogleAnalytics mGaInstance;	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(getClass().getSimpleName(), "Start");

		//Get the site URL from the settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The empty default makes a missing preference and an empty one take the same fallback.
		String sOwnerSite = prefs.getString("OWNER_SITE", "");
		Log.i(getClass().getSimpleName(), "sOwnerSite=" +  sOwnerSite);
		
		// Fall back to the default site when none is configured
		if (sOwnerSite.equals("")) {
			sOwnerSite = getResources().getString(R.string.site);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mWebView = (WebView)findViewById(R.id.webView);
		// The main layout also holds a pager; hiding it leaves the WebView as the only visible
		// content.
		findViewById(R.id.pager).setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mWebView.loadUrl(sOwnerSite);

		// Get the tracker object
		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.newTracker(getResources().getString(R.string.GoogleAnalytics));
		myTracker.enableAdvertisingIdCollection(true);
		
		// Report event to analytics
		myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Website Page").setLabel(null).build());
		
	}
	
	/**
	 * Only sets the screen name on the tracker; no hit is sent from here.
	 */
	public void onStart() {
		super.onStart();
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}
	
}
