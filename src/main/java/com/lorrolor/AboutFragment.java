/*
 * Shows the HTML stored under OWNER_DESCRIPTION in the default shared preferences in a WebView.
 * When the host calls onPageSelected, it sets the action bar title and sends an About event to the
 * analytics tracker.
 */
package com.lorrolor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

/* The owner's about text (OWNER_DESCRIPTION from the blogs XML). */
public class AboutFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);
		// An unset preference gives an empty page rather than null.
		String sDescription = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_DESCRIPTION", "");
		((WebView) v.findViewById(R.id.webView)).loadDataWithBaseURL(null, sDescription, "text/html", "utf-8", null);
		return v;
	}

	/**
	 * Casts the host to AppCompatActivity and its application to AnalyticsApplication, so it must
	 * run while attached to such a host, after layout.
	 */
	public void onPageSelected() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.more_row_about));
		((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name)).setAction("About").build());
	}
}
