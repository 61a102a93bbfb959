/*
 * Shows a search box over a list of music and video results. Typing two or more characters
 * searches local data through two SearchTasks, one for music and one for videos, when no search
 * URL resource is set. Submitting shows a loading dialog and searches through the remote JSON feed
 * when a URL is set. Each result callback stores its JSONArray in a field and installs a fresh
 * SearchRowAdapter, which reads those fields directly and records a map per drawn row. onItemClick
 * reads that map back to load the right array and index into a FeedAccount singleton before
 * opening a player screen.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveJsonFeedTask;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

	private SearchView searchView;
	private ListView itemsListView;
	private LoadBannerTask bannerAd;
	private ProgressDialog loadingDialog;
	private JSONArray aTracks;
	private JSONArray aVideos;
	/**
	 * True when the searchURL resource is non-empty; it routes searchDB to the remote feed instead
	 * of SearchTask and turns off search-as-you-type.
	 */
	private boolean bUseServer = false;

	private Tracker myTracker;

	/**
	 * Filled lazily by the first SearchRowAdapter and reused by later ones; onCreateView's
	 * parameter of the same name shadows it.
	 */
	private LayoutInflater	inflater = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.search_list_fragment, container, false);
		Log.i(getClass().getSimpleName(), "Start");
		// begin building search view
		super.onCreate(savedInstanceState);

		// Computed before the query listener is attached, so onQueryTextChange and searchDB always
		// see the final mode.
		bUseServer = !(getResources().getString(R.string.searchURL).equalsIgnoreCase(""));

		itemsListView = (ListView)newView.findViewById(R.id.listView);
		searchView = (SearchView)newView.findViewById(R.id.searchView);
		// set up progress dialog
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");

		final BVActivity activity = (BVActivity)getActivity();
		// Any touch on the results hides the keyboard and drops focus; returning false leaves
		// scrolling and item clicks to the ListView itself.
		itemsListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				//Hide keyboard
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				if (activity.getCurrentFocus() != null) {
					activity.getCurrentFocus().clearFocus();
				}

				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return false;
			}
		});

		// Locks the whole host activity to portrait, not just this fragment.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The mini player is restored only when the bMiniPlayer flag is "Y", the player service
		// exists and it reports an open player.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") &&
				(activity != null) &&
				(MediaPlayerController.getInstance().getMediaPlayerService() != null) &&
				MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
			activity.loadMiniPlayer(false, true);
		}

		// instantiate and start ad banner loading
		bannerAd = new LoadBannerTask(getActivity(), this);
		// The ad task keeps running across the fragment's lifecycle; onPause, onResume, onDestroy
		// and the page callbacks forward to it.
		bannerAd.execute();

		searchView.setOnQueryTextListener(this);

		// onStart uses myTracker, so this assignment must happen before onStart; the fragment
		// lifecycle runs onCreateView first.
		myTracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();

		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Search")
				.setLabel(null)
				.build());

		return newView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bannerAd != null) {
			bannerAd.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.onDestroy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.onResume();
		}
		// Remove keyboard
		removeSearchFocus();
	}

	/**
	 * Called when this page becomes current: it makes sure the banner is shown and closes any
	 * keyboard left open by another page.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		if (bannerAd != null) {
			bannerAd.makeSureAdViewIsVisible();
		}

		removeSearchFocus();
	}

	/**
	 * Pauses the banner while the page is off screen; onPageSelected or onResume brings it back.
	 */
	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());
		if (bannerAd != null) {
			bannerAd.onPause();
		}

		removeSearchFocus();
	}

	/**
	 * Hides the keyboard for whichever view holds focus, then clears the SearchView focus so the
	 * keyboard does not reopen from it.
	 */
	private void removeSearchFocus() {
		// Remove keyboard
		View view = this.getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// set screen name
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Does nothing before onCreateView has found the list.
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		Log.v(getClass().getSimpleName(), "Search: " + newText);
		// For example, "a" hides the list and clears both result arrays, while "ab" in local mode
		// searches at once. In server mode every edit takes the else branch, so only a submit
		// searches. Returning false keeps the SearchView's default handling.
		if (newText.length() >= 2 && !bUseServer) {
			searchDB(newText);
			itemsListView.setVisibility(View.VISIBLE);
		} else {		
			loadingDialog.dismiss();
			itemsListView.setVisibility(View.INVISIBLE);
			aTracks = null;
			aVideos = null;
		}
        return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String newText) {
		Log.v(getClass().getSimpleName(), "Search Clicked: " + newText);
		// In local mode both callbacks dismiss the dialog, so the first result to arrive closes
		// it.
		loadingDialog.show();
		searchDB(newText);
        return false;
	}
	
	private void searchDB(String newText) {

		newText = newText.trim();

		BVActivity activity = (BVActivity)getActivity();

		if (bUseServer) {
			String urlString = getResources().getString(R.string.searchURL);
			try {
				// The encoded query is appended to the configured URL; if encoding throws, the
				// request goes out with the base URL alone.
				urlString += URLEncoder.encode(newText, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {

				// A null array means the fetch failed: only the dialog is closed and the old list
				// stays. Server results all count as tracks, and aVideos is left as it is.
				public void jsonFeedComplete(String urlString, JSONArray jsonArray, String errorMsg) {
					if (jsonArray == null) {
						loadingDialog.dismiss();
						return;
					}
					aTracks = jsonArray;
					SearchRowAdapter rowAdapter = new SearchRowAdapter();
					itemsListView.setAdapter(rowAdapter);
					itemsListView.setOnItemClickListener(SearchFragment.this);
					itemsListView.setVisibility(View.VISIBLE);
					// Pulls touch focus to the list so the SearchView gives up focus once results
					// appear.
					itemsListView.requestFocusFromTouch();
					loadingDialog.dismiss();
				}
			}, activity, newText, null, 1).execute(urlString);
		} else {
			// The two tasks run independently and each callback rebuilds the adapter, so the list
			// may redraw twice. Until music arrives, its section shows as none found.
			new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, newText, 50).execute("");
			new SearchTask(this, activity, SearchTask.SearchType.ST_VIDEOS, newText, 50).execute("");
		}
	}

	public void searchMusicComplete(JSONArray jsonArray, String searchTerm) {
		// A new adapter is made instead of notifying the old one; it reads both fields live, so it
		// shows whichever arrays have arrived so far.
		aTracks = jsonArray;
		SearchRowAdapter rowAdapter = new SearchRowAdapter();
		itemsListView.setAdapter(rowAdapter);
		itemsListView.setOnItemClickListener(this);
		itemsListView.setVisibility(View.VISIBLE);
		loadingDialog.dismiss();
	}

	public void searchVideosComplete(JSONArray jsonArray, String searchTerm) {
		aVideos = jsonArray;
		SearchRowAdapter rowAdapter = new SearchRowAdapter();
		itemsListView.setAdapter(rowAdapter);
		itemsListView.setOnItemClickListener(this);
		itemsListView.setVisibility(View.VISIBLE);
		loadingDialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns a map only for track or video rows that getView has already drawn;
		// headers and placeholders give null and are ignored here.
		Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
		BVActivity activity = (BVActivity)getActivity();
		if (item == null) {
			return;
		}
		try {
			SearchType searchType = (SearchType)item.get("searchType");
			switch (searchType) {
				case ST_MUSIC:
				case ST_DOWNLOADS:
					// Check if a Mixtape or Single Track
					if ((getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") &&
							(item.get("trackType") != null) &&
							(item.get("trackType").toString().equalsIgnoreCase("1")))) {
						// This is a Mixtape, load Mixtape screen
						// Put the selected item alone in a JSONArray
						JSONArray singleTrackArray = new JSONArray();
						singleTrackArray.put(aTracks.get((int)item.get("index")));
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("searchmixtapes", singleTrackArray);
						FeedAccount.getInstance().setSelectionIndex(0);
						FeedAccount.getInstance().setJsonKey("searchmixtapes");
						startActivity(new Intent(activity, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Search").putExtra("origin", this.getClass().getSimpleName()));
					} else {
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("search", aTracks);
						FeedAccount.getInstance().setSelectionIndex((Integer) item.get("index"));
						FeedAccount.getInstance().setJsonKey("search");
						FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKeyPlayer("search");
						FeedAccount.getInstance().setSelectionIndexPlayer((Integer) item.get("index"));
						if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
							activity.loadMiniPlayer(true, false);
						} else {
							startActivity(new Intent(activity, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Search").putExtra("origin", this.getClass().getSimpleName()));
						}
					}
					break;
				case ST_VIDEOS:
					// The video FeedAccount gets the full video array plus the index within it,
					// not the list position.
					com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("search", aVideos);
					com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) item.get("index"));
					com.lorrolor.video.FeedAccount.getInstance().setJsonKey("search");
			    	startActivity(new Intent(activity, YoutubeActivity.class));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Any failure while loading the item, such as a bad cast or JSON lookup, ends in the
			// same alert asking the user to search again.
			e.printStackTrace();
			new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Unable to load this item.  Please try searching again.")
					.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Row order is a Music header, then the tracks or one none-found row, then a Videos header,
	 * then the videos or one none-found row.
	 */
	public class SearchRowAdapter extends BaseAdapter {

		private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();

		public SearchRowAdapter() {
			if (inflater==null) {
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public int getCount() {
			// Three tracks and two videos give 5 + 2 headers = 7 rows. An empty track array with
			// two videos gives 2 + 1 placeholder + 2 = 5. With no results at all there is a single
			// row. A null aVideos adds no placeholder; only an empty array does.
			int iCount = (aTracks != null) ? aTracks.length() : 0;
			iCount += (aVideos != null) ? aVideos.length() : 0;
			if (iCount == 0) {
				iCount = 1;
			} else {
				// Add rows for empty-section placeholders and the two headers
				iCount += ((aTracks == null) || (aTracks.length() == 0)) ? 1 : 0;
				iCount += ((aVideos != null) && (aVideos.length() == 0)) ? 1 : 0;
				iCount += 2;
			}
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			// Null for positions that have not been drawn yet or that hold a header or
			// placeholder.
			return (aObjects != null) ? aObjects.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// With both sections empty or missing, every position is the single no-results row.
			if (((aTracks == null) || (aTracks.length() == 0)) && ((aVideos == null) || (aVideos.length() == 0))) {
				return inflater.inflate(R.layout.no_search_listing_row_content, parent, false);
			}
			if (position == 0) {
				// Music Header
				convertView = inflater.inflate(R.layout.search_header, parent, false);
				TextView textView = (TextView)convertView.findViewById(R.id.listHeader);
				textView.setText("Music");
				return convertView;
			} else {
				try {
					Bitmap image = null;
					String strImage = null;
					// Adjust item position to ignore header
					int itemPos = position - 1;
					// the videos may arrive before the music: until then the music shows as none found
					JSONArray aTracks = (SearchFragment.this.aTracks != null) ? SearchFragment.this.aTracks : new JSONArray();
					final Map<String, Object> item = new HashMap<String, Object>();

					if (itemPos < aTracks.length()) {
						convertView = inflater.inflate(R.layout.search_row_music, parent, false);
						JSONObject mediaJSON = aTracks.getJSONObject(itemPos);
						TextView textView = (TextView)convertView.findViewById(R.id.artistTextView);
						textView.setText(mediaJSON.getString("artist"));
						textView = (TextView)convertView.findViewById(R.id.titleTextView);
						textView.setText(mediaJSON.getString("title"));
						strImage = mediaJSON.getString("artwork_url");

						image = FeedAccount.getInstance().getImage(strImage);
						item.put("index", itemPos);
						item.put("searchType", SearchType.ST_MUSIC);
						if (mediaJSON.has("track_type")) {
							item.put("trackType", mediaJSON.getString("track_type"));
						}
						aObjects.put(position, item);
					} else if ((itemPos == 0) && (aTracks.length() == 0)) {
						// When there are no tracks, itemPos 0 holds the music placeholder, which
						// pushes the Videos header to itemPos 1.
						return inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
					} else if ((itemPos == aTracks.length()) || (aTracks.length() == 0) && (itemPos == 1)) {
						// Video Header
						convertView = inflater.inflate(R.layout.search_header, parent, false);
						TextView textView = (TextView)convertView.findViewById(R.id.listHeader);
						textView.setText("Videos");
						return convertView;
					} else if ((itemPos > aTracks.length()) && (aVideos.length() > 0)) {
						convertView = inflater.inflate(R.layout.search_row_videos, parent, false);
						// Compensate for Header of Music
						int mediaPos = itemPos - ((aTracks.length() == 0) ? aTracks.length() + 1 : aTracks.length() ) - 1;
						JSONObject videoJSON = aVideos.getJSONObject(mediaPos);
						TextView textView = (TextView)convertView.findViewById(R.id.titleTextView);
						textView.setText(videoJSON.getString("title"));

						// The thumbnail URL is built from the video's videoid, so video JSON
						// carries no artwork field.
						strImage = "http://i.ytimg.com/vi/" + videoJSON.getString("videoid") + "/default.jpg";

						image = com.lorrolor.video.FeedAccount.getInstance().getImage(strImage);
						item.put("index", mediaPos);
						item.put("searchType", SearchType.ST_VIDEOS);
						aObjects.put(position, item);
					} else {
						return inflater.inflate(R.layout.no_search_listing_row_videos, parent, false);
					}

					// A cached bitmap is shown at once. Otherwise DownloadImageTask fetches it,
					// and the callback stores it in the music or video FeedAccount cache according
					// to the row type, so later getView calls find it there.
					if ((strImage != null) && !strImage.equalsIgnoreCase("")) {
						final ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
						if (image != null) {
							imageView.setImageBitmap(image);
						} else {
							// start lazy load of download image
							final SearchType searchType = (SearchType)item.get("searchType");
							final String imageURL = strImage;
							new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {

								@Override
								public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
									switch (searchType) {
										case ST_MUSIC:
										case ST_DOWNLOADS:
										case ST_MIXTAPES:
											FeedAccount.getInstance().cacheImage(imageURL, bitmap);
											break;
										case ST_VIDEOS:
											com.lorrolor.video.FeedAccount.getInstance().cacheImage(imageURL, bitmap);
										default:
											break;
									}
								}

							}).execute(strImage);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If parsing throws midway, the partly filled view is still returned rather than
				// null.
				return convertView;
			}
		}


		public boolean areAllItemsSelectable() {
			return false;
		}
	}
}
