/*
 * Shows a scrolling grid of YouTube videos for one playlist or channel, optionally topped by a
 * paged slider of up to five videos when the slider source string resource is non-empty.
 * onCreateView stores the account settings in the shared FeedAccount singleton and starts
 * LoadCachedFilesTask to show the last saved listing at once. The first onPageSelected call then
 * runs refresh, which fetches fresh data through RetrieveYouTubeTask, and scrolling to the bottom
 * fetches the next page using nextPageToken. Every result, cached or fetched, goes through
 * setFeedItems, which writes the parsed arrays into FeedAccount and rebuilds
 * YoutubeGridRowAdapter. A tap on a grid cell or slider page stores the selection index and JSON
 * key in FeedAccount, then opens YoutubeActivity.
 */
package com.lorrolor.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own grid click listener, pull-to-refresh listener and slider page-change
 * listener, so all three callbacks share the fields below.
 */
public class YoutubeGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	/**
	 * Seconds handed to pagerView.enableAutoScroll, used only when the autoScroll string resource
	 * is "Y".
	 */
	private static final int AUTOSCROLL_SECS = 4;
	/**
	 * Filled lazily by whichever adapter constructor runs first, then shared by the grid and
	 * slider adapters.
	 */
	private LayoutInflater inflater = null;
	private ProgressBar loadingBar;
	private GridView itemsListView;
	private static final int timeoutSeconds = 20;
	/**
	 * setYoutubeOverride and setPlaylistOverride can preset the first two; when both are non-empty
	 * the preference lookup in onCreateView and refresh is skipped.
	 */
	private String strPlaylist, strYoutube, strSliderSource;
	/**
	 * onCreateView replaces this with a playlist-based or channel-based name, and
	 * LoadCachedFilesTask reads whatever name it holds.
	 */
	private String cacheFilename = "listing.xml";
	/**
	 * True while a feed request is running; onScroll checks it so a second next-page request is
	 * not started on top of one already running.
	 */
	private boolean bRefreshing = false;
	/**
	 * Set by loadNextFeedPage and cleared by refresh and onRefresh; setFeedItems restores the
	 * grid's scroll state only while it is true.
	 */
	private boolean bLoadedMore = false;
	/**
	 * When true, the grid gains two extra cells (slider and spacer) at positions 2 and 3, and
	 * every later cell is offset by two.
	 */
	private boolean bSlider = false;
	/**
	 * While true, checkSlider returns without fetching.
	 */
	private boolean bSliderSameAcct = false;
	private ExtendedViewPager pagerView = null;
	private LoadBannerTask bannerAd;
	/**
	 * Page size passed to youtubeJSONURL for the main feed.
	 */
	private final int MAX_ITEMS = 50;
	/**
	 * Caps both the slider request and TouchImageAdapter.getCount.
	 */
	private final int MAX_ITEMS_SLIDER = 5;
	/**
	 * Dictionary key under which the slider's JSON array is kept in FeedAccount; it is also set as
	 * the JSON key when a slider page is tapped.
	 */
	private String strSliderKey;
	/**
	 * Passed to RetrieveYouTubeTask in the account argument position for the slider request.
	 */
	private final String SLIDER_CHANNEL_ID = "2";
	private Tracker myTracker;
	/**
	 * Makes the banner task start at most once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Mirrors setUserVisibleHint; onResume does nothing beyond super while this is false.
	 */
	private boolean bVisible = false;
	/**
	 * Null before any fetch and "" right after a reset; onScroll requests another page only when
	 * it holds a non-empty token returned by the last fetch.
	 */
	private String nextPageToken = null;
	/**
	 * Makes onPageSelected run refresh only on the first selection.
	 */
	private boolean bFirstLoad = true;

	/**
	 * Inflates the grid, stores the account settings in FeedAccount, chooses the cache file name
	 * and starts loading the cached listing. It does not fetch from the network itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.videos_grid, container, false);
		loadingBar = view.findViewById(R.id.listProgressBar);
		itemsListView = view.findViewById(R.id.gridView);

		strSliderSource = getResources().getString(R.string.tabVideosSliderSource);
		// Any non-empty slider source turns the slider on.
		bSlider = (!strSliderSource.equalsIgnoreCase("")) ? true : false;
		strSliderKey = "slider1";

		// The FeedAccount singleton must hold user ID, username and API key before youtubeJSONURL
		// is logged below.
		FeedAccount.getInstance().setUserID(this.getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(this.getResources().getString(R.string.username));
		FeedAccount.getInstance().setAPIKey(CommonFunctions.getAPIKey(getActivity(), "YOUTUBE_API_KEY"));

		Log.i(this.getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL());
		Log.v(this.getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());

		// Playlist mode when FeedAccount has no channel ID; otherwise the view shows a channel and
		// gets an up button.
		if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
			// No Channel ID, so use the feed from the default (.XML).
			// Check if youtubeOverride is set
			if (strYoutube == null || strYoutube.equalsIgnoreCase("") || strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				strYoutube = sharedPrefs.getString("OWNER_YOUTUBE", "");
				Log.v(this.getClass().getSimpleName(), "YouTube: " + strYoutube);

				if (strYoutube == null || strYoutube.equalsIgnoreCase("")) {
					// No YouTube found, use Override
					strYoutube = getResources().getString(R.string.youtube);
					Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
				}

				FeedAccount.getInstance().setYoutube(strYoutube);

				strPlaylist = sharedPrefs.getString("OWNER_PLAYLISTID", "");
				Log.v(this.getClass().getSimpleName(), "Playlist Id: " + strPlaylist);

				if (strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
					// No Playlist, use Override
					strPlaylist = getResources().getString(R.string.playlistid);
					Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylist);
				}

				FeedAccount.getInstance().setPlaylistId(strPlaylist);
			}
			// For example, playlist "PL1" gives "videos_PL1.xml".
			cacheFilename = "videos_" + strPlaylist + ".xml";
		} else {
			((BVActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
			((BVActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The channel ID is inserted before the extension, so channel "UC9" turns
			// "listing.xml" into "listingUC9.xml".
			cacheFilename = cacheFilename.replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
		}

		((SwipeRefreshLayout) view.findViewById(R.id.ptr_layout)).setOnRefreshListener(this);
        // Captured because inside the anonymous scroll listener `this` is the listener, while
        // LoadBannerTask needs the fragment.
        final Fragment fragment = this;

        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scroll callbacks can arrive before setFeedItems has set any adapter.
				if (itemsListView.getAdapter() == null) {
					return;
				}

				// The last attached child is the last visible cell; its bottom edge shows whether
				// that cell is fully on screen.
				View lastitemView = itemsListView.getChildAt(itemsListView.getChildCount() - 1);

				// The condition holds only when the final adapter position is visible and its cell
				// ends inside the grid. For example, with 52 cells the last visible position must
				// be 51.
				if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
						lastitemView != null && lastitemView.getBottom() <= itemsListView.getHeight()) {
					// An empty or null token means there are no more pages.
					if (nextPageToken != null && !nextPageToken.equalsIgnoreCase("") && !bRefreshing) {
						Log.i(this.getClass().getSimpleName(), "Load Next Set of Data");
						loadNextFeedPage();
					}
				}

				// The banner is requested lazily, once the user has scrolled far enough that a
				// position past 3 is visible.
				if (!bAdLoaded) {
					if (itemsListView.getLastVisiblePosition() > 3) {
                        bannerAd = new LoadBannerTask(getActivity(), fragment);
						bannerAd.execute();
						bAdLoaded = true;
					}
				}
            }
        });

		myTracker = ((AnalyticsApplication) getActivity().getApplication())
				.getDefaultTracker();

		// The cached listing is shown right away; the network refresh waits for the first
		// onPageSelected call.
		new LoadCachedFilesTask(this).execute();

		return view;
	}
	
	/**
	 * Called by the host when this tab becomes current, unlike the ViewPager onPageSelected(int)
	 * below. It sets the action bar title, starts the first refresh, logs analytics and resumes
	 * slider autoscroll.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		// Set the Title
		if (getActivity() != null) {
			String strTitle;
			// The channel name wins over the generic tab title whenever FeedAccount has one.
			if (!FeedAccount.getInstance().getChannelName().equalsIgnoreCase("")) {
				strTitle = FeedAccount.getInstance().getChannelName();
			} else {
				strTitle = getResources().getString(R.string.tabVideos);
			}

			//Check if custom font is set for heading text
			if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
				// The span covers the whole title so the header font applies to every character.
				SpannableString s = new SpannableString(strTitle);
				s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((BVActivity) getActivity()).getSupportActionBar().setTitle(s);
			} else {
				((BVActivity) getActivity()).getSupportActionBar().setTitle(strTitle);
			}
		}

		// Later selections keep the loaded data; only pull-to-refresh reloads it.
		if (bFirstLoad) {
            refresh();
            bFirstLoad = false;
        }

		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction("Videos")
			.setLabel(null)
			.build());

		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            // The pager exists only after the grid has built its position-2 cell.
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
	}
	
	/**
	 * Stops slider autoscroll while another tab is showing.
	 */
	public void onPageUnselected() {
		Log.i(this.getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
	}

	/**
	 * Resumes the banner, reopens the mini player if a media session is open, and restarts
	 * autoscroll, but only for the visible tab.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(this.getClass().getSimpleName(), "onResume");

		if (!bVisible) return;

		if (bannerAd != null) {
            bannerAd.onResume();
        }

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			// Check if Media Player is active
			BVActivity parentActivity = (BVActivity) getActivity();
			if (parentActivity != null) {
				// Check if there's a mini player to load
				if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
					// The mini player is loaded only when the media service exists and reports an
					// open player.
					if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
						parentActivity.loadMiniPlayer(false, true);
					}
				}
			}
		}

		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        bVisible = isVisibleToUser;
    }

    /**
     * Requests the page after nextPageToken and shows the spinner. bRefreshing stays true until
     * the callback gets a non-null result.
     */
    private void loadNextFeedPage() {
		loadingBar.setVisibility(View.VISIBLE);

		bLoadedMore = true;
		bRefreshing = true;

		// Execute the task
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
			@Override
			public void youTubeComplete(String jsonKey, JSONArray result, String pageToken) {
				// A null result keeps the previous token and grid.
				if (result == null) return;
				nextPageToken = pageToken;
				FeedAccount.getInstance().setItemArrayDict(jsonKey, result);

				setFeedItems(result);
				bRefreshing = false;
			}
		}, getActivity(), strPlaylist, strYoutube, FeedAccount.getInstance().getItemArrayDict(strPlaylist), nextPageToken).execute(FeedAccount.getInstance().youtubeJSONURL(strPlaylist, nextPageToken, MAX_ITEMS));
	}

	@Override
	public void onStart() {
		super.onStart();

		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}
	
	/**
	 * Fetches the slider's five items only when the slider is on and nothing is stored under the
	 * slider key yet; refresh clears that key first, so each refresh fetches again.
	 */
	private void checkSlider() {
		// Load JSON Array of (5) videos from YouTube for the slider
		if (!bSlider) return;
		if (bSliderSameAcct) return;

		if (FeedAccount.getInstance().getItemArrayDict(strSliderKey) == null) {
			// Not Loaded yet.  Execute the task
			new RetrieveYouTubeTask( new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
				@Override
                public void youTubeComplete(String jsonKey, JSONArray result, String pageToken) {
					if (result == null) return;
					FeedAccount.getInstance().setItemArrayDict(strSliderKey, result);					
					// If the slider cell has not been built yet, YoutubeGridRowAdapter.getView
					// loads this stored array when it creates the pager.
					if (pagerView != null) loadSliderContent(result);
				}			
			}, getActivity(), strSliderKey, SLIDER_CHANNEL_ID, null, "", MAX_ITEMS_SLIDER)
			.execute(FeedAccount.getInstance().youtubeJSONURL(strSliderSource, "", MAX_ITEMS_SLIDER));
		}
	}
	
	/**
	 * Full reload: clears the token, the FeedAccount feed items and the slider array, resolves
	 * account and playlist as onCreateView does, shows every busy indicator, then starts the
	 * slider and main requests.
	 */
	public void refresh() {
        nextPageToken = "";
		bLoadedMore = false;
		FeedAccount.getInstance().setFeedItems(null);

		if (bSlider) {
			FeedAccount.getInstance().setItemArrayDict(strSliderKey, null);
		}
		
	    if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
	    	// No Channel ID, so use the feed from the default (.XML).
			// Check if youtubeOverride is set
			if (strYoutube == null || strYoutube.equalsIgnoreCase("") || strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				strYoutube = sharedPrefs.getString("OWNER_YOUTUBE", "");
				Log.v(this.getClass().getSimpleName(), "YouTube: " + strYoutube);

				if (strYoutube == null || strYoutube.equalsIgnoreCase("")) {
					// No YouTube found, use Override
					strYoutube = getResources().getString(R.string.youtube);
					Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
				}

				FeedAccount.getInstance().setYoutube(strYoutube);

				strPlaylist = sharedPrefs.getString("OWNER_PLAYLISTID", "");
				Log.v(this.getClass().getSimpleName(), "Playlist Id: " + strPlaylist);

				if (strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
					// No Playlist, use Override
					strPlaylist = getResources().getString(R.string.playlistid);
					Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylist);
				}

				FeedAccount.getInstance().setPlaylistId(strPlaylist);
			}
	    } else {
			// Gives the same channel-based name onCreateView computes, for example
			// "listingUC9.xml".
			cacheFilename = "listing" + FeedAccount.getInstance().getChannelID() + ".xml";
		}

		// refresh can run while no view exists, so each widget is null-checked.
		try {
			if (getView() != null) ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
			if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
			if (itemsListView != null) itemsListView.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		checkSlider();

		// Execute the task
		bRefreshing = true;
		
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
			@Override
			public void youTubeComplete(String jsonKey, JSONArray result, String pageToken) {
                // Unlike loadNextFeedPage, a null result is passed on, so setFeedItems shows the
                // no-videos or network-error dialog.
                nextPageToken = pageToken;

                FeedAccount.getInstance().setItemArrayDict(jsonKey, result);

				setFeedItems(result);
				bRefreshing = false;
			}
		}, getActivity(), this.strPlaylist, strYoutube, null, "").execute(FeedAccount.getInstance().youtubeJSONURL(this.strPlaylist, "", MAX_ITEMS));
	}

	/**
	 * Pull-to-refresh: reloads only the main feed from its first page and leaves the slider array
	 * in place.
	 */
	@Override
	public void onRefresh() {
		nextPageToken = "";
		bLoadedMore = false;
		
	    // In channel mode the account is re-read from preferences with no resource fallback, so an
	    // empty preference leaves it empty.
	    if (!FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
	    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			strYoutube = sharedPrefs.getString("OWNER_YOUTUBE", "");
			Log.v(this.getClass().getSimpleName(), "onRefresh - YouTube: " + strYoutube);
	    	FeedAccount.getInstance().setYoutube(strYoutube);
	    }

		// Reset
		FeedAccount.getInstance().setItemArrayDict(strPlaylist, null);
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);

		// Execute the task
		bRefreshing = true;
		
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
			@Override
			public void youTubeComplete(String jsonKey, JSONArray result, String pageToken) {
                nextPageToken = pageToken;

				FeedAccount.getInstance().setItemArrayDict(jsonKey, result);
				setFeedItems(result);
				bRefreshing = false;
			}
		}, getActivity(), this.strPlaylist, strYoutube, null, "").execute(FeedAccount.getInstance().youtubeJSONURL(this.strPlaylist, "", MAX_ITEMS));
	}
	
	/**
	 * Pauses the banner and stops autoscroll whenever the fragment leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(this.getClass().getSimpleName(), "onPause");
		
		if (bannerAd != null) bannerAd.onPause();
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
	}
	
	/**
	 * Releases the banner task and stops autoscroll; the pager itself is not cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}

        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
	}
	
	/**
	 * Reads the cached listing from app-private storage on a background thread and hands it to
	 * setFeedItems on the main thread. The AsyncTask result is always null, so all output goes
	 * through the posted Runnable.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		public LoadCachedFilesTask(YoutubeGridFragment youtubeListing) {
		}

		@Override
	    protected String doInBackground(String... url) {
			try {
				// Load cached feed file
				if (!getActivity().getFileStreamPath(cacheFilename).exists()) {
					Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
					return null;
				}

		        BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
                StringBuffer text = new StringBuffer();
		        String inputString;
		        while ((inputString = inputReader.readLine()) != null) {
		        	text.append(inputString + "\n");
		        }

                inputReader.close();

                // parseJSON is called with true for cached text; a null parse result jumps to the
                // catch, so an unreadable cache shows no dialog.
                final JSONArray finalItems = new RetrieveYouTubeTask().parseJSON(text.toString(), true);
                if (finalItems == null) throw new Exception();

                // The slider cache file is named from the slider key, "videos_slider1.xml", and
                // its parsed array is stored under that key for the slider cell to pick up.
                if (bSlider) {
                    // Load cached files for each slider
                    String fname = "videos_" + strSliderKey + ".xml";
                    if (getActivity().getFileStreamPath(fname).exists()) {
                        inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(fname)));
                        text = new StringBuffer();

                        while ((inputString = inputReader.readLine()) != null) {
                            text.append(inputString + "\n");
                        }

                        inputReader.close();
                    }

                    // Get cached array for the slider
                    JSONArray array = new RetrieveYouTubeTask().parseJSON(text.toString(), true);
                    FeedAccount.getInstance().setItemArrayDict(strSliderKey, array);
                }

				// Views may only be changed on the main thread, so the parsed array is posted to
				// the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
		            @Override
		            public void run() {
		            	setFeedItems(finalItems);
		            }
		        });
			} catch (Exception e) {
				e.printStackTrace();
		    }
			
			return null;
	    }
	}
	
	/**
	 * Turns a feed array into parallel arrays and a new grid adapter. A null array instead shows a
	 * dialog and an empty grid.
	 */
	public void setFeedItems(JSONArray jsonItems) {
		if (jsonItems == null) {
			if (getView() == null) return;
            // An account that is empty or the literal "undefined" means no videos are configured
            // rather than a network failure.
            Boolean bYouTubeEmpty = FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined");
            String alertTitle, alertMessage;
            alertTitle = (bYouTubeEmpty) ? "No Videos" : "Network Error";
            alertMessage = (bYouTubeEmpty) ? "There are no videos available at this time.  Please click Refresh on the Main tab or try again later." : "Failed to connect to network. Please try again later.";

            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this.getActivity());
            }

            builder.setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setPositiveButton("OK", null)
                    .show();

			// No content, so hide ProgressBar and exit.
			loadingBar.setVisibility(View.INVISIBLE);
			itemsListView.setEnabled(true);
			if (getView() !=null) ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
			// With null arrays getCount returns 0, or 2 with the slider on, so the grid shows at
			// most the slider rows.
			ListAdapter adapter = new YoutubeGridRowAdapter(this, null, null);
            GridView gridview = getView().findViewById(R.id.gridView);
            gridview.setAdapter(adapter);
            gridview.setOnItemClickListener(this);
			return;
		}

		// Stored under the playlist key, the same key onItemClick sets as the JSON key.
		FeedAccount.getInstance().setItemArrayDict(strPlaylist, jsonItems);
		
		// All four arrays share the JSON index; a missing field leaves its slot null.
		String[] titleArray, imageURLArray, videoIDArray, descArray;		
		int items = jsonItems.length();
		
		titleArray = new String[items]; 
		imageURLArray = new String [items];
		videoIDArray = new String[items];
		descArray = new String[items];
		JSONObject postData;
		
		for (int i = 0; i < items; i++) {
            try {
                postData = jsonItems.getJSONObject(i);

                if (postData.has("title")) {
                    titleArray[i] = postData.getString("title");
                }

                // thumbnailUrl is preferred; imageUrl is used only when it is absent.
                if (postData.has("thumbnailUrl")) {
                    imageURLArray[i] = postData.getString("thumbnailUrl");
                } else if (postData.has("imageUrl")) {
                    imageURLArray[i] = postData.getString("imageUrl");
                }

                if (postData.has("videoid")) {
                    videoIDArray[i] = postData.getString("videoid");
                }

                if (postData.has("description")) {
                    descArray[i] = postData.getString("description");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }   
		}

        // onItemClick reads the title array stored here to decide whether a tap can open details.
        FeedAccount.getInstance().setDescriptionArray(descArray);
        FeedAccount.getInstance().setVideoIDArray(videoIDArray);
        FeedAccount.getInstance().setTitleArray(titleArray);
        
        if (getView() != null) {
        	// The scroll state is captured before the adapter is swapped and restored only after a
        	// next-page load, so paging keeps the user's place while a refresh starts at the top.
        	Parcelable state = itemsListView.onSaveInstanceState();
        	ListAdapter adapter = new YoutubeGridRowAdapter(this, titleArray, imageURLArray);
        	if (itemsListView != null) {
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
				if (bLoadedMore) itemsListView.onRestoreInstanceState(state);
			}
        }
                
        if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
        if (getView() !=null) ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
	}
	
	/**
	 * Grid adapter. With the slider on, positions 0 and 1 are videos 0 and 1, position 2 is the
	 * slider, position 3 is a hidden placeholder, and position p above 3 shows video p-2.
	 */
	public class YoutubeGridRowAdapter extends BaseAdapter {
		private Fragment fragment;
		private String[] titleArray, imageURLArray;

		public YoutubeGridRowAdapter(Fragment fragment, String[] titleArray, String[] imageURLArray) {
			this.fragment = fragment;
			this.titleArray = titleArray;
			this.imageURLArray = imageURLArray;

			// Only the first adapter created fills the shared inflater.
			if (inflater == null)
	            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null array gives 0 cells and an empty array gives 1, which getView shows as a
			// no-videos row. For example, 10 titles with the slider on gives 12.
			int iItemsLen = (titleArray != null) ? Math.max(titleArray.length, 1) : 0;
			return (bSlider) ? iItemsLen + 2 : iItemsLen;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// convertView is never reused; each call inflates a new cell.
			View vi = null;

			try {
				if (bSlider && (position >= 2 && position <= 3)) {
					if (position == 2) {
						// The slider cell is square, with each side equal to the grid's width.
						vi = inflater.inflate(R.layout.categories_item_slider, parent, false);                

						ViewGroup.LayoutParams params = vi.getLayoutParams();
						params.height = itemsListView.getWidth();
						params.width = itemsListView.getWidth();

						if (bSlider) {
							// The field always points at the pager in the most recently built
							// slider cell, which is the one autoscroll and loadSliderContent act
							// on.
							pagerView = vi.findViewById(R.id.pagerView);

							pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener) fragment);
							if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
								pagerView.enableAutoScroll((BVActivity) getActivity(), AUTOSCROLL_SECS);
							}
							
							// Load cached data
                            if (FeedAccount.getInstance().getItemArrayDict(strSliderKey) != null) {
                                loadSliderContent(FeedAccount.getInstance().getItemArrayDict(strSliderKey));
                            }
						}
					} else {
						vi = inflater.inflate(R.layout.grid_item, parent, false);
						ViewGroup.LayoutParams params = vi.getLayoutParams();
						params.height = itemsListView.getWidth();
						// Hidden placeholder at position 3 that follows the slider cell.
						vi.setVisibility(View.GONE);
					}
				} else {
					if (bSlider && position > 3) {
						// Account for slider listings offset
						position = position - 2;
					}

					vi = inflater.inflate(R.layout.videos_item, parent, false);     
					TextView titleTextView = vi.findViewById(R.id.titleTextView);

					// An empty title array yields the no-videos row instead of a video cell.
					if (titleArray == null || titleArray.length == 0) return inflater.inflate(R.layout.no_videos_listing_row, parent, false);
					
					titleTextView.setText(titleArray[position]);
											
					ImageView thumbImageView = vi.findViewById(R.id.thumbImageView);
					if (itemsListView != null) {
						// Set the height to half of the width
						ViewGroup.LayoutParams params = thumbImageView.getLayoutParams();
						// Thumbnails are half as tall as the grid is wide.
						params.height = itemsListView.getWidth() / 2;
					}

					String strImage = imageURLArray[position];
					// Images are cached in FeedAccount keyed by URL; on a miss the row's spinner
					// is shown and the downloaded bitmap is cached for later rows.
					Bitmap cachedImage = FeedAccount.getInstance().getImage(strImage);
					if (cachedImage != null) {
						thumbImageView.setImageBitmap(cachedImage);
					} else {						
						if (strImage != null && !strImage.equalsIgnoreCase("")) {
							View rowView = (View) vi.findViewById(R.id.thumbImageView).getParent();
							if (rowView != null) {
								ProgressBar progressBar = rowView.findViewById(R.id.progressBar);
								if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
							}

							// Download image and cache image locally for fast retrieval
							new DownloadImageTask(thumbImageView, new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
									FeedAccount.getInstance().cacheImage(strImage, bitmap);
								}
							}).execute(strImage);
						}
					}		
				}
			} catch (Exception e) {
				// Any failure is logged and the possibly partial cell, or null, is returned.
				e.printStackTrace();
			}

			return vi;
		}			
	}

	/**
	 * Ignores taps when no titles are loaded. Otherwise it maps the grid position to a video
	 * index, stores it with the playlist key in FeedAccount, and opens YoutubeActivity.
	 */
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		if (FeedAccount.getInstance().getTitleArray() == null || FeedAccount.getInstance().getTitleArray().length == 0) return;
		
		// Same offset as getView; for example, position 6 selects video 4.
		if (bSlider && position > 3) position = position - 2;
		
		FeedAccount.getInstance().setSelectionIndex(position);
		FeedAccount.getInstance().setJsonKey(strPlaylist);

		//Start details activity
		startActivity(new Intent(getActivity(), YoutubeActivity.class));	
	}

	public void scrollToTop() {
		if (itemsListView!= null) itemsListView.smoothScrollToPosition(0);
	}
	
	/**
	 * On any slider scroll-state change while the grid sits at its top, it scrolls the grid so the
	 * third attached child's bottom meets the grid's bottom over 1000 ms.
	 */
	@Override
    public void onPageScrollStateChanged(int state) {
    	try {
    		if (itemsListView == null || itemsListView.getAdapter() == null) return;
        	
	    	View firstVisibleItem = itemsListView.getChildAt(0);
			View secondVisibleItem = itemsListView.getChildAt(2);
			
			if (firstVisibleItem == null || secondVisibleItem == null) return;
			
			if (firstVisibleItem.getTop() == 0) {
				// For example, a child bottom of 1500 px in a 1200 px grid scrolls down by 300 px.
				int height = secondVisibleItem.getBottom() - itemsListView.getHeight();
				itemsListView.smoothScrollBy(height, 1000);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int position) {}

	/**
	 * Builds a new TouchImageAdapter from the slider array and shows its first page. Any entry
	 * without a title aborts the whole update, leaving the old pages.
	 */
	private void loadSliderContent(JSONArray jsonItems) {
		if (pagerView == null) return;
		
		String[] titleArray, imageURLArray;
		int items = jsonItems.length();
		titleArray = new String[items]; 
		imageURLArray = new String[items];
		JSONObject postData;
		
		for (int i = 0; i < items; i++) {
			try {
				postData = jsonItems.getJSONObject(i);
	            titleArray[i] = postData.getString("title");

	            // Only imageUrl is read here, not thumbnailUrl.
	            if (postData.has("imageUrl")) imageURLArray[i] = postData.getString("imageUrl");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Load Slider Content
		pagerView.setAdapter(new TouchImageAdapter(titleArray, imageURLArray));
		pagerView.setCurrentItem(0);
	}
	
	/**
	 * Builds each slider page in code: a full-size image, a title bar at the bottom and a row of
	 * page dots.
	 */
	public class TouchImageAdapter extends PagerAdapter {
		private String[] titleArray, imageURLArray;
		
		public TouchImageAdapter(String[] titleArray, String[] imageURLArray) {		
			this.titleArray = titleArray;
			this.imageURLArray = imageURLArray;	

			if (inflater == null)
	            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// At least one page and at most MAX_ITEMS_SLIDER; for example, 8 titles give 5 pages
			// and 0 titles give 1.
			int imageCount = Math.max(titleArray.length, 1);
			return (imageCount > MAX_ITEMS_SLIDER) ? MAX_ITEMS_SLIDER : imageCount;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout layout = new RelativeLayout(container.getContext());
		    // The page is added to the container here, and destroyItem later removes the same
		    // object.
		    container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		    try {
		    	final ImageView img = new ImageView(container.getContext());
		    	img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
				img.setLayoutParams(imgParams);
				layout.addView(img);
				
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The slider key makes the detail screen use the slider array rather than
						// the playlist array.
						FeedAccount.getInstance().setSelectionIndex(position);
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						
						startActivity(new Intent(getActivity(), YoutubeActivity.class));					
					}				
				});
				
				// Load image
				if (imageURLArray.length > position) {
					final String strImage = imageURLArray[position];
					Bitmap cachedImage = FeedAccount.getInstance().getImage(strImage);
					if (cachedImage != null) {
						img.setImageBitmap(cachedImage);
					} else {
						if (strImage != null && !strImage.equalsIgnoreCase("")) {
							// Show Loading Progress Bar
							ProgressBar progressBar = new ProgressBar(container.getContext());
						    progressBar.setId(R.id.progressBar);
						    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							progressBar.setLayoutParams(params);
							layout.addView(progressBar);
							
							// Download
							new DownloadImageTask(img, new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
									FeedAccount.getInstance().cacheImage(strImage, bitmap);
								}
							}).execute(strImage);
						}
					}
				}
							
				LinearLayout titleLayout = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				titleLayout.setClipChildren(false);
				titleLayout.setOrientation(LinearLayout.VERTICAL);
				titleLayout.setLayoutParams(params);									
				titleLayout.setBackgroundColor(Color.parseColor("#dd942192"));							
				layout.addView(titleLayout);
				
				if (titleArray.length > position) {
					TextView tv = new TextView(container.getContext());
					tv.setId(position + 1234);
					String strTitle = titleArray[position];
					tv.setText(strTitle);
					tv.setTextColor(Color.WHITE);
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
					tv.setPadding(getDPSize(5), getDPSize(5), getDPSize(5), getDPSize(5));
					tv.setTextSize(16);
					// Titles are fixed at two lines, and longer ones end with an ellipsis.
					tv.setLines(2);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(titleParams);
					titleLayout.addView(tv);
				}

				LinearLayout pageIndicatorLayout = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams pageIndicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pageIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				pageIndicatorLayout.setLayoutParams(pageIndicatorParams);
				pageIndicatorLayout.setGravity(Gravity.CENTER);
				// Bottom padding lifts the dots above the title bar.
				pageIndicatorLayout.setPadding(0, 0, 0, getDPSize(57));
				List<ImageView> imageList = new ArrayList<ImageView>();

				// One dot per title, with the dot for this page tinted and the rest gray.
				for (int i=0; i < titleArray.length; i++) {
					ImageView imageView = new ImageView(getActivity());
					imageView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));

					if (i == position) {
						imageView.setColorFilter(Color.parseColor("#942192"));							
					} else {
						imageView.setColorFilter(Color.GRAY);
					}

					imageView.setPadding(getDPSize(5), 0, getDPSize(5), 0);								
					pageIndicatorLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	

					imageList.add(imageView);
				}

				layout.addView(pageIndicatorLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}							
			
		    return layout;
		}

		/**
		 * Converts dp to pixels, rounding to nearest; for example, 5 dp at density 2.75 gives
		 * 13.75 + 0.5 = 14.25, truncated to 14.
		 */
		private int getDPSize(int size) {
			return (int) (size * getResources().getDisplayMetrics().density + 0.5f);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    container.removeView((RelativeLayout) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
		    // instantiateItem returns the page view itself, so identity is the match test.
		    return view == object;
		}
	}

	/**
	 * Takes effect only if set before onCreateView or refresh, and only when a non-empty playlist
	 * override is also set.
	 */
	public void setYoutubeOverride(String youtubeAcct) {
		strYoutube = youtubeAcct;
	}

	/**
	 * Needs a non-empty account override as well; otherwise both values are read from preferences
	 * again.
	 */
	public void setPlaylistOverride(String playlistId) {
		strPlaylist = playlistId;
	}
}
