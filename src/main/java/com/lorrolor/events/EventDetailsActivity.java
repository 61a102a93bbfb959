/*
 * Shows one event's title, start, location, phone and optional image. The event is looked up in
 * the shared FeedAccount as the current JSON key's array at the current selection index. If the
 * array or the entry is missing, the activity closes before touching any view. The image comes
 * from the image cache when present and is downloaded otherwise.
 */
package com.lorrolor.events;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

/* The event EventListFragment selected: FeedAccount's array under its JSON key, at its selection index. */
public class EventDetailsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_details);

		Toolbar toolBar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.tabEvents));

		JSONArray events = FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().getJsonKey());
		// optJSONObject returns null for an index out of range, such as -1, or for an entry that
		// is not an object, so both cases end in the finish() below.
		JSONObject event = events != null ? events.optJSONObject(FeedAccount.getInstance().getSelectionIndex()) : null;
		if (event == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleTextView)).setText(event.optString("event_title"));
		((TextView) findViewById(R.id.dateTextView)).setText(event.optString("event_start"));
		((TextView) findViewById(R.id.locationTextView)).setText(event.optString("event_location"));
		((TextView) findViewById(R.id.phoneTextView)).setText(event.optString("event_phone"));

		String strImage = event.optString("event_image");
		// optString returns "" for a missing key, so an event without an image keeps the layout's
		// default image.
		if (!strImage.equalsIgnoreCase("")) {
			ImageView imageView = findViewById(R.id.eventImageView);
			// The cached bitmap is used first. Otherwise the download task fills the view when it
			// finishes, and this path adds nothing to the cache.
			Bitmap bitmap = FeedAccount.getInstance().getImage(strImage);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				new DownloadImageTask(imageView).execute(strImage);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
