package com.lorrolor.video;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

/* Plays the selected video in YouTube's embedded player, with its title and description: the item at
   the selection index of the JSON array under the json key (grid, slider, search, saved) or of the
   title, video id and description arrays (list). */
public class YoutubeActivity extends AppCompatActivity {
	/**
	 * The key the screen was opened with, kept across recreation because the shared one is cleared
	 * once read.
	 */
	private String jsonKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_player);

		Toolbar toolBar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FeedAccount account = FeedAccount.getInstance();
		int index = account.getSelectionIndex();
		// Recreated (on rotation), the screen keeps the key it was opened with
		jsonKey = savedInstanceState != null ? savedInstanceState.getString("jsonKey") : account.getJsonKey();
		String videoId = null, title = null, description = null;
		try {
			// A null array means the list selected the item, and the parallel title, video id and
			// description arrays hold it at the same index.
			JSONArray items = account.getItemArrayDict(jsonKey);
			if (items != null) {
				JSONObject item = items.getJSONObject(index);
				videoId = item.getString("videoid");
				title = item.optString("title", "");
				description = item.optString("description", "");
			} else {
				videoId = account.getVideoIDArray()[index];
				title = account.getTitleArray()[index];
				description = account.getDescriptionArray()[index];
			}
		} catch (Exception e) {
			// An out-of-range index or an item without "videoid" ends here and leaves videoId
			// null, so the screen closes below.
			e.printStackTrace();
		}
		// The key is for this selection only: the list selects by its arrays
		account.setJsonKey(null);

		// With no video id there is nothing to play: close before any view is filled.
		if (videoId == null) {
			finish();
			return;
		}
		Log.i(getClass().getSimpleName(), "Play video " + videoId);

		getSupportActionBar().setTitle(title);
		((TextView) findViewById(R.id.titleTextView)).setText(title);
		((TextView) findViewById(R.id.descTextView)).setText(description);

		WebView webView = findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The embedded player needs JavaScript; autoplay=1 asks it to start as soon as the page
		// loads.
		webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a rotation reads the same source, since the shared key is already null by then.
		outState.putString("jsonKey", jsonKey);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item counts as handled, not only home.
		return true;
	}
}
