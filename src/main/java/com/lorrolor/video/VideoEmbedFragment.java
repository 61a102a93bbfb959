/*
 * Shows an HTML embed in a WebView with JavaScript and a WebChromeClient. onPageSelected sets the
 * action bar title to the tabLive string and loads the page only on the first selection. refresh
 * reads the HTML saved under OWNER_VIDEO_STREAM_EMBED in the default preferences and loads it with
 * the site string as base URL.
 */
package com.lorrolor.video;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.R;

/* The "videoembed" tab: shows the owner's embedded video player (the HTML in OWNER_VIDEO_STREAM_EMBED
   from the owner settings). */
public class VideoEmbedFragment extends Fragment {
	private WebView webView;
	/**
	 * Per fragment instance: later selections keep the loaded page, and a recreated fragment loads
	 * it again. Calling refresh directly reloads it at any time.
	 */
	private boolean bFirstLoad = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_embed, container, false);
		webView = rootView.findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		return rootView;
	}

	/**
	 * Needs onCreateView to have run, so that webView is set, and needs an AppCompatActivity that
	 * has a support action bar.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabLive));

		if (bFirstLoad) {
			refresh();
			bFirstLoad = false;
		}
	}

	public void refresh() {
		String embedHTML = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_VIDEO_STREAM_EMBED", "");
		// The base URL makes relative links and the page's origin resolve against the site; with
		// no saved HTML the page is blank.
		webView.loadDataWithBaseURL(getResources().getString(R.string.site), embedHTML, "text/html", "UTF-8", null);
	}
}
