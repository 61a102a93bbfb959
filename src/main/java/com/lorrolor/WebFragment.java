/*
 * Shows a web page inside a fragment by wrapping the target URL in a full-screen iframe of a
 * locally built HTML page. The URL is either the one given to the two-argument constructor, which
 * is kept in the arguments bundle and read back in onCreateView, or the webUrl resource with
 * placeholders filled from the stored login row in the app's SQLite database. onCreateView must
 * run before onPageSelected, because it creates the progress dialog that setPageContent shows and
 * sets the tracker that onPageSelected reports to. The chrome client dismisses the dialog once
 * loading reaches 100.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WebFragment extends Fragment {
	private Tracker myTracker;
	private ProgressDialog loadingDialog;

	private WebView mWebView;
	/**
	 * An empty string means no override, so setPageContent loads the webUrl resource after running
	 * it through formatUrl.
	 */
	private String urlOverride;
	/**
	 * Action bar title; an empty value is replaced by the tabWeb string in onCreateView.
	 */
	private String strTitle;

	/**
	 * The no-argument form is the one the system uses when it recreates the fragment, so the
	 * fields start empty and are filled from the arguments if there are any.
	 */
	public WebFragment() {
		strTitle = "";
		urlOverride = "";
	}

	public WebFragment(String urlOverride, String title) {
		this.urlOverride = urlOverride; 
		this.strTitle = title;
		// Kept in the arguments too, for the fragment the system recreates
		Bundle args = new Bundle();
		args.putString("urlOverride", urlOverride);
		args.putString("title", title);
		setArguments(args);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);
		
		// Arguments take priority over the fields, and missing keys become "", which then selects
		// the default title or URL.
		if (getArguments() != null) {
			urlOverride = getArguments().getString("urlOverride", "");
			strTitle = getArguments().getString("title", "");
		}

		if (strTitle.equalsIgnoreCase("")) {

			strTitle = getResources().getString(R.string.tabWeb);
			
		}
		
		// Must exist before setPageContent runs, since that method shows it and the chrome client
		// later dismisses it.
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");
		
		setPageContent(v);

		// Get the tracker object
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();
		
		return v;
	}
	
	/**
	 * Sets the action bar title and sends a screen view, using myTracker from onCreateView;
	 * calling this before the view is created meets a null tracker.
	 */
	public void onPageSelected() {
		
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(strTitle);

		// Report view to analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	public WebView getWebView() {
		return mWebView;
	}
		
	@SuppressLint("SetJavaScriptEnabled")
	private void setPageContent(View v) {
		// When no view is passed it uses the fragment's own view; with neither, nothing is set up
		// and mWebView keeps its earlier value.
		if (v == null) {
			v = getView();
		}
		
		if (v == null) {
			return;
		}
		
		mWebView = (WebView)v.findViewById(R.id.webView);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width in density-independent pixels, used as the viewport width of the wrapper page;
		// e.g. 1080 pixels at density 3.0 gives 360.
		final int baseW = (int)(metrics.widthPixels / metrics.density);

		String url;
		// An override is used exactly as given, with no placeholder substitution.
		if (!urlOverride.equalsIgnoreCase("")) {
			
			url = urlOverride;
			
		} else {
		
			url = getActivity().getResources().getString(R.string.webUrl);
			
			// Reformat URL
			url = formatUrl(url);
		}

		// The stored login filled into the URL stays out of the log
		Log.i(getClass().getSimpleName(), "Load URL: " + (urlOverride.equalsIgnoreCase("") ? getActivity().getResources().getString(R.string.webUrl) : url));
						
		// The URL is HTML-encoded before going into the src attribute, so quotes or ampersands in
		// it cannot end the attribute early; the styles make the iframe fill the viewport with
		// scrolling hidden.
		String html = "<html><head><style>*{margin:0;padding:0} html, body {height:100%;width:100%;overflow:hidden} table {height:100%;width:100%;table-layout:static;border-collapse:collapse} iframe {height:100%;width:100%} .header {border-bottom:1px solid #000} .content {height:100%}</style><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + baseW + "\"/></head><body style=\"background:#000000;margin-top:0px;margin-left:0px\"><center><iframe src=\"" + TextUtils.htmlEncode(url) + "\" frameborder=\"0\"></iframe></center></body></html>";

		final String finalUrl = url;
		
		mWebView.setWebViewClient(new WebViewClient() {
			
	        // On a certificate error the page is opened outside the app through an ACTION_VIEW
	        // intent for the same URL, and the load inside the WebView is cancelled.
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

	        	// Launch external browser to show HTML page
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse(finalUrl));
	        	startActivity(intent);
	        	
	            handler.cancel();
	            
	        }
	            
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		Log.i(getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
	        }
	        
	    });
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			public void onProgressChanged(WebView view, int progress) {
	    		Log.i(getClass().getSimpleName(), "Progress Loading: " + progress);
				// The dialog closes only when progress reaches exactly 100; it is also cancelable
				// by the user.
				if (progress == 100) {
					loadingDialog.dismiss();
				}
			}
			
		});
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setDomStorageEnabled(true);
		
		// Loaded as data with an empty base URL, so only the iframe fetches from the network.
		mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
		
		loadingDialog.show();
		
	}
	
	/**
	 * Reads username, userId and token from the Login row whose loginId is '1', then fills
	 * --NAME-- and --USERNAME-- with the username, --UID-- with the id and --TOKEN-- with the
	 * token. If the query fails or finds no row, every placeholder becomes empty; e.g.
	 * "...?u=--UID--" turns into "...?u=".
	 */
	private String formatUrl(String url) {

		String replacementUid = "";
		String replacementUsername = "";
		String replacementToken = "";
		SQLiteDatabase db = null;
		Cursor c = null;
		String sql;

		try {

			db = getActivity().openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			sql = "SELECT username, userId, token FROM Login where loginId = '1'";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);

			c = db.rawQuery(sql, null);
			if (c != null && c.moveToNext()) {
				replacementUsername = c.getString(0);
				replacementUid = c.getString(1);
				replacementToken = c.getString(2);
			}
			// Closed and nulled here, so the finally block closes the database only when an
			// exception came before this point.
			db.close();
			db = null;
						
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			db = null;
		}

		// Replace --NAME-- with username
		url = url.replace("--NAME--", replacementUsername);
		
		// Replace --UID--
		url = url.replace("--UID--", replacementUid);
		
		// Replace --USERNAME-- with username
		url = url.replace("--USERNAME--", replacementUsername);
		
		// Replace --TOKEN--
		url = url.replace("--TOKEN--", replacementToken); 
		
		return url;
		
	}

}
