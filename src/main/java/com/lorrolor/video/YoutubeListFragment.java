/*
 * Shows a scrollable list of videos from a YouTube playlist feed, with an optional header image
 * above it. onCreateView writes account settings from resources and preferences into the shared
 * FeedAccount singleton, shows any header image saved on disk and loads the cached listing on a
 * background task. The network download starts on the first onPageSelected, or from refresh() or a
 * pull-to-refresh. DownloadRSSTask fetches the JSON, writes the raw response to the cache file,
 * parses it with parseJSON and hands the list to setFeedItems, which fills the parallel arrays,
 * FeedAccount and the list adapter. RefreshHeaderTask decides whether a newer header image exists
 * and saves it to videos_header.jpg. Tapping a row passes the arrays and the selected index
 * through FeedAccount and opens YoutubeActivity.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class YoutubeListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Used for both the connect and the read timeout of every download here, converted to
	 * milliseconds: 20 seconds becomes 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * Name of the private file that holds the last raw feed response. When a channel ID is set it
	 * becomes channel specific, for example "listing.xml" with channel ID "UC1" becomes
	 * "listingUC1.xml".
	 */
	private String cacheFilename = "listing.xml";
	/**
	 * Shared with YoutubeListingRowAdapter, which fills it once from the first adapter's activity.
	 * The onCreateView parameter of the same name shadows this field and is never stored in it.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Set in onCreateView when the bDarkTheme resource string equals "Y". The row adapter reads it
	 * to paint rows black with white titles.
	 */
	private boolean bDarkTheme = false;
	/**
	 * Assigned at the end of onCreateView. onPageSelected and onStart dereference it, so they need
	 * onCreateView to have run first.
	 */
	private Tracker myTracker;
	
	private ListView itemsListView;
	private ProgressBar loadingBar;
	
	private ImageView logoImageView;

	// The videos this list shows (FeedAccount's arrays are also filled by the other video screens)
	private String[] mTitleArray, mVideoIdArray, mDescArray;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View rootView;
        if (FeedAccount.getInstance().showHeader()) {
            rootView = inflater.inflate(R.layout.youtube_list, container, false);
        } else {
            rootView = inflater.inflate(R.layout.youtube_list_no_header, container, false);
        }
        
        // The loading bar is made visible before each download and hidden again by setFeedItems.
        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
        
        itemsListView = (ListView) rootView.findViewById(R.id.listView);
        
        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

        // An exact, case-sensitive match on "Y" turns the list background black and sets
        // bDarkTheme for the row adapter.
        if (this.getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(this.getClass().getSimpleName(),"Set Dark Theme");
			itemsListView.setBackgroundColor(Color.BLACK);
			bDarkTheme = true;
		}
        
        //Set UserID from Resource
		FeedAccount.getInstance().setUserID(this.getResources().getString(R.string.userid));
		// These values, together with the user ID set just above, are written into the shared
		// FeedAccount before the feed URLs are logged below and before any task builds
		// youtubeJSONURL() from them.
		FeedAccount.getInstance().setUsername(this.getResources().getString(R.string.username));
		FeedAccount.getInstance().setAPIKey(CommonFunctions.getAPIKey(getActivity(), "YOUTUBE_API_KEY"));
        
        Log.v(this.getClass().getSimpleName(),"YouTube RSS URL:" + FeedAccount.getInstance().youtubeRSSURL());
        Log.v(this.getClass().getSimpleName(),"YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());
        
        // This branch resolves the YouTube user and the playlist ID. A stored preference wins, and
        // an empty one falls back to the string resource. In the other branch the cache filename
        // is made channel specific instead.
        if (FeedAccount.getInstance().getChannelID() == "") {
	        //Get YouTube User from Preferences OVerride (if exists);
	        String youtubeUser = "";
	        
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
	        // The preference default is "", so a missing key and an empty value both lead to the
	        // resource fallback below.
	        youtubeUser = sharedPrefs.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(),"YouTube: " + youtubeUser);
	        
	    	//If Shared Preference is Empty Use Package Mame Override
	    	if (youtubeUser == null || youtubeUser.equalsIgnoreCase("")) {
	    		// Example: OWNER_YOUTUBE is unset, so getString returns "" and R.string.youtube is
	    		// used.
	    		youtubeUser = getResources().getString(R.string.youtube);
	    		Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + youtubeUser);
	    	}
	        
	    	FeedAccount.getInstance().setYoutube(youtubeUser); 
	    	
	    	//Get PlaylistId from Preferences Override (if exists);
	        String playlistId = "";
	        // The playlist ID is resolved the same way as the user: the OWNER_PLAYLISTID
	        // preference first, then R.string.playlistid.
	        playlistId = sharedPrefs.getString("OWNER_PLAYLISTID", "");
	        Log.v(this.getClass().getSimpleName(),"Playlist Id: " + playlistId);
	        
	    	//If Shared Preference is Empty Use Package Name Override
	    	if (playlistId == null || playlistId.equalsIgnoreCase("")) {
	    		playlistId = getResources().getString(R.string.playlistid);
	    		Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + playlistId);
	    	}
	        
	    	FeedAccount.getInstance().setPlaylistId(playlistId); 
	    	
        } else {
        	
        	// The channel ID is inserted before the extension, so "listing.xml" with channel "UC1"
        	// gives "listingUC1.xml". LoadCachedFilesTask below reads this name.
        	cacheFilename = cacheFilename.replace(".xml",FeedAccount.getInstance().getChannelID()+".xml");
        }


        // This fragment is the refresh listener, so a pull gesture calls onRefresh.
        final SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        ptrLayout.setOnRefreshListener(this);
        
        
        // Shows the header image that RefreshHeaderTask's delegate saved earlier, before any
        // network check runs.
        if (FeedAccount.getInstance().showHeader()) {
            //Load Existing Header
            File imageFile = this.getActivity().getFileStreamPath("videos_header.jpg");
            if (imageFile.exists()) {
                FileInputStream fiStream = null;
                try {
                    fiStream = this.getActivity().openFileInput("videos_header.jpg");
                    // An OutOfMemoryError while decoding is caught, so an oversized image leaves
                    // the logo unchanged instead of crashing the view creation.
                    Bitmap bitmap = BitmapFactory.decodeStream(fiStream);

                    if (this.logoImageView != null) {
                        logoImageView.setImageBitmap(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fiStream != null) {
                        try {
                            fiStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
		
		//Load Cached File
		new LoadCachedFilesTask(this).execute();
		
		// The tracker comes from the application object, so the host application must be an
		// AnalyticsApplication or this cast fails.
		myTracker = ((AnalyticsApplication)getActivity().getApplication()).getDefaultTracker();

		return rootView;
	}
	
	/**
	 * Sets the action bar title, refreshes the header, starts the first download when FeedAccount
	 * still reports a first load, and then sends an analytics screen view and event. The title
	 * cast needs the host activity to be a BVActivity.
	 */
	public void onPageSelected() {
		
		Log.i(this.getClass().getSimpleName(),"onPageSelected: " + this.getClass().getCanonicalName());
		
		if (getActivity() != null) {
			// Uses the channel name when one is set, otherwise the generic videos tab title.
			if (FeedAccount.getInstance().getChannelName() != "") {
				((BVActivity)getActivity()).getSupportActionBar().setTitle(FeedAccount.getInstance().getChannelName());
			} else {
				((BVActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabVideos));
			}
		}

        //Refresh Header Date
        if (FeedAccount.getInstance().showHeader()) {

            if (this.getView() != null) {
                View rootView = this.getView();
                // The header progress bar is a sibling of logoImageView, found through the logo's
                // parent. It stays visible until RefreshHeaderTask or the image delegate hides it.
                View headerView = (View) rootView.findViewById(R.id.logoImageView).getParent();
                if (headerView != null) {
                    ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            new RefreshHeaderTask(this).execute();
        }

		//Start Download
		if (FeedAccount.getInstance().getFirstLoad()) {
			//Do not reset when channel already set
			if (FeedAccount.getInstance().getChannelID() == "") {
				//Get YouTube User from Preferences OVerride (if exists);
				String youtubeUser = "";

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

				youtubeUser = sharedPrefs.getString("OWNER_YOUTUBE", "");
		        Log.v(this.getClass().getSimpleName(),"YouTube: " + youtubeUser);
		        
		    	//If Shared Preference is Empty Use Package Name Override
		    	if (youtubeUser == null || youtubeUser.equalsIgnoreCase("")) {
		    		youtubeUser = getResources().getString(R.string.youtube);
		    		Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + youtubeUser);
		    	}

		    	FeedAccount.getInstance().setYoutube(youtubeUser);
		    	
			  //Get PlaylistId from Preferences Override (if exists);
		        String playlistId = "";
		        playlistId = sharedPrefs.getString("OWNER_PLAYLISTID", "");
		        Log.v(this.getClass().getSimpleName(),"Playlist Id: " + playlistId);
		        
		    	//If Shared Preference is Empty Use Package Name Override
		    	if (playlistId == null || playlistId.equalsIgnoreCase("")) {
		    		playlistId = getResources().getString(R.string.playlistid);
		    		Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + playlistId);
		    	}
		        
		    	FeedAccount.getInstance().setPlaylistId(playlistId);
			}


	        // The bar stays visible until setFeedItems hides it, on both the success path and the
	        // error path.
	        loadingBar.setVisibility(View.VISIBLE); 
			new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());
			// The flag is cleared right after the task starts, not when it finishes, so a failed
			// first download is not retried by selecting the page again.
			FeedAccount.getInstance().setFirstLoad(false);
		}
		
	    // A screen view is sent first, then an event labelled "Videos" under the app name
	    // category.
	    myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	   
		myTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.app_name))
	    .setAction("Videos")
	    .setLabel(null)
	    .build());
		
	}
	
	/**
	 * Only sets the screen name. The hit itself is sent from onPageSelected.
	 */
	public void onStart() {
		super.onStart();
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}
	
    /**
     * Public entry for reloading the list: it resolves the account like onCreateView, shows the
     * refresh and loading indicators, disables taps and starts DownloadRSSTask.
     */
    public void refresh() {
		

		if (FeedAccount.getInstance().getChannelID() == "") {			
			//Get YouTube User from Preferences OVerride (if exists);
			String youtubeUser = "";

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			youtubeUser = sharedPrefs.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(),"YouTube: " + youtubeUser);
	        
	    	//If Shared Preference is Empty Use Package Mame Override
	    	if (youtubeUser == null || youtubeUser.equalsIgnoreCase("")) {
	    		youtubeUser = getResources().getString(R.string.youtube);
	    		Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + youtubeUser);
	    	}
	        
	    	FeedAccount.getInstance().setYoutube(youtubeUser);
	    	
		  //Get PlaylistId from Preferences Override (if exists);
	        String playlistId = "";
	        playlistId = sharedPrefs.getString("OWNER_PLAYLISTID", "");
	        Log.v(this.getClass().getSimpleName(),"Playlist Id: " + playlistId);
	        
	    	//If Shared Preference is Empty Use Package Name Override
	    	if (playlistId == null || playlistId.equalsIgnoreCase("")) {
	    		playlistId = getResources().getString(R.string.playlistid);
	    		Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + playlistId);
	    	}
	        
	    	FeedAccount.getInstance().setPlaylistId(playlistId);
		} else {
			// Here the name is assigned rather than edited in place, so repeated refreshes keep
			// giving the same name, for example "listingUC1.xml".
			cacheFilename = "listing" + FeedAccount.getInstance().getChannelID() + ".xml";
		}
    	
		// The indicator updates are guarded so that a failure here still lets the download below
		// start.
		try {
			if(this.getView() != null) {
				final SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
				ptrLayout.setRefreshing(true);
			}
			
	        if (loadingBar != null) {
	        	loadingBar.setVisibility(View.VISIBLE);
	        }

	        if (itemsListView != null) {
	        	// Taps are ignored while downloading. setFeedItems enables the list again on both
	        	// success and failure.
	        	itemsListView.setEnabled(false);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		//Download RSS Feed
        new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());
    }
	
	
	  //Parse JSON String and return List of Items
	private List<Map<String, String>> parseJSON(String json) throws JSONException {
		
        // Turns the feed JSON into one map per item with keys title, videoid, description and
        // imageUrl, kept in feed order. It runs on worker threads from both tasks. It returns null
        // when the fragment is detached, and JSON errors propagate to the caller. When search is
        // enabled it also upserts each video into a SQLite table.
        BVActivity activity = (BVActivity) getActivity();

        if (activity == null) {
        	return null;
        }
        
		SQLiteDatabase mydatabase = null;
		
		// Malformed text throws a JSONException here, which the calling task catches and logs.
		JSONObject jsonObject = new JSONObject(json);
		
		String channelId = FeedAccount.getInstance().getChannelID();
		// The allowSearch resource is compared ignoring case, so "y" and "Y" both turn on the
		// database writes.
		boolean bAllowSearch = getString(R.string.allowSearch).equalsIgnoreCase("Y");
		
		// A missing "items" key makes getJSONArray throw a JSONException, so the whole parse
		// fails.
		JSONArray items = jsonObject.getJSONArray("items");
		
		if (items == null) {
			return null;
		}
		
		int num = items.length();
		List<Map<String, String>> listToReturn = new ArrayList<Map<String, String>>();
	
		if (bAllowSearch) {
						
			 // The database is opened only when search is enabled, and it is closed after the loop
			 // below.
			 mydatabase = activity.openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName),Context.MODE_PRIVATE,null);
			 
			   //create the table if it does not exist and open it
			   mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Videos" + 
			   		    " (VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
		}

		// Videos saved without a channel ID are stored under ChannelId "1".
		if (channelId == null || channelId.equals("")) {
			channelId = "1";
		}

 	       
		// Every item must have snippet.title, snippet.resourceId.videoId and snippet.description.
		// Any missing key throws and aborts the whole parse, not just that item.
		for (int i = 0; i < num; i++) {
			
			JSONObject item = items.getJSONObject(i);
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", item.getJSONObject("snippet").getString("title"));
			map.put("videoid", item.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
			
			map.put("description", item.getJSONObject("snippet").getString("description"));
			
			// Thumbnails are optional. Without them imageUrl is "", and the row adapter passes
			// that empty string to DownloadImageTask.
			if (item.getJSONObject("snippet").has("thumbnails")) {
				map.put("imageUrl", item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));
			} else {
				map.put("imageUrl", "");
			}
			
			// The item is added to the list before the database step, so a failed insert never
			// removes it from the visible list.
			listToReturn.add(map);
			
        	if(bAllowSearch) {
       	    	try {    
           	    	// Example: "2016-12-15T12:13:23.000Z" parses through the seconds field. The
           	    	// trailing ".000Z" is left unread, and in UTC the stored value is
           	    	// 1481804003000 milliseconds.
           	    	String pubDate = item.getJSONObject("snippet").getString("publishedAt");
           	    	
        	    	//SQL Date Format - 2016-12-15T12:13:23.000Z
    				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    				DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    				// Strict parsing rejects out-of-range fields such as month 13. That throws, is
    				// caught below and skips only this item's insert.
    				DATE_FORMAT.setLenient(false);
    				Date formatDate = DATE_FORMAT.parse(pubDate);	
    				
    				if (formatDate == null) {
    					formatDate = new Date();
    				}
    				
      		    	
        	    	// INSERT OR REPLACE on the VideoId primary key overwrites an existing row, so
        	    	// downloading the same video again does not duplicate it.
        	    	String sql =  " INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) " +
      		    			" VALUES(?, ?, ?, ?, ?);";
      		    			        
      		    	Log.i(this.getClass().getSimpleName(),"SQL: " + sql);
      		
      		    	// Bound parameters carry the feed text, so quotes in titles or descriptions
      		    	// need no escaping.
      		    	mydatabase.execSQL(sql, new Object[] {
      		    			map.get("videoid"),
      		    			channelId,
      		    			map.get("title"),
      		    			map.get("description"),
      		    			formatDate.getTime() });
            	} catch (Exception e) {
            		// Errors here are per item: the loop continues with the next video.
            		e.printStackTrace();
            	}

        	}
		}
		
		if (mydatabase != null) {
			mydatabase.close();
		}
		
		return listToReturn;
	} 

	/**
	 * Pull-to-refresh handler. With a channel set, it reloads the user from preferences without
	 * the resource fallback. It then starts the feed download and, when the header is shown,
	 * forces a fresh header check.
	 */
	@Override
	public void onRefresh() {
		if (FeedAccount.getInstance().getChannelID() != "") {			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
	        String youtubeUser = sharedPrefs.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(), "onRefresh - YouTube: " + youtubeUser);
	        
	    	FeedAccount.getInstance().setYoutube(youtubeUser);
		}


        // The loading bar is shown and the list disabled until setFeedItems runs from
        // DownloadRSSTask.onPostExecute.
        loadingBar.setVisibility(View.VISIBLE); 
        itemsListView.setEnabled(false);
		//Download RSS Feed
        new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());

        //Downloading Header Image in Background
        if (FeedAccount.getInstance().showHeader()) {
            // Clearing the stored header date makes RefreshHeaderTask take its network branch and
            // fetch the check URL again.
            FeedAccount.setHeaderDate("");
            Activity activity = getActivity();
            // The header is looked up through the activity, so this relies on getActivity() being
            // non-null when the pull occurs.
            View headerView = (View) activity.findViewById(R.id.logoImageView).getParent();
            if (headerView != null) {
                ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            new RefreshHeaderTask(this).execute();
        }
	}
	
	@SuppressWarnings("deprecation")
	public void setFeedItems(List<Map<String, String>> items) {
		
		if (items == null) {
			
			String title = "";
			String message = "";
			
			//No Feed Items
			boolean bUserInputError = false;
			// A user or playlist that is empty or "undefined" counts as a configuration problem.
			// Example: playlistId "undefined" gives the "No Videos" dialog, while valid values
			// give "Network Error".
			if (FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined")) {
				bUserInputError = true;
			} else if (FeedAccount.getInstance().getPlaylistId().length() == 0 || FeedAccount.getInstance().getPlaylistId().equalsIgnoreCase("undefined")) { 
				bUserInputError = true;
			}		
			
			title = (bUserInputError ? "No Videos" : "Network Error");
			message = (bUserInputError ? "There are no videos available at this time.  Please click Refresh on the Main tab or try again later." : "Failed to connect to network. Please try again later.");
			
			//If Activity Not Active
			if (getActivity() != null) { 
				// On API 21 and later the dialog uses the Material light alert theme. Older
				// devices get the default builder.
				AlertDialog.Builder alertDialog = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(getActivity());
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton("OK", null);
				alertDialog.show();  

				loadingBar.setVisibility(View.INVISIBLE);

				itemsListView.setEnabled(true);

				if (this.getView() != null) {
					final SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
					ptrLayout.setRefreshing(false);
				
					//Set List Adapter
					YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(getActivity(), null, null);
					ListView listView = (ListView) this.getView().findViewById(R.id.listView);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(this);
				}
			}
			
			return;
			
		} 
		
		//Set Configuration
		FeedAccount.getInstance().setFeedItems(items);
		
		int size = items.size();
		
		// The arrays are parallel: index i of the title, image, video ID and description arrays
		// all come from item i. onItemClick depends on this to map a row position to its video.
		mTitleArray = new String[size];
		// The image URLs are kept only in the adapter. They are not stored in a field or in
		// FeedAccount.
		String[] mImageURLArray = new String[size];
		mVideoIdArray = new String[size];
		mDescArray = new String[size];
		
		for (int i = 0; i < size; i++) {
			Map<String, String> map = items.get(i);
			
			String title = map.get("title");
			String desc = map.get("description");
			String imageUrl = map.get("imageUrl");
			String videoId = map.get("videoid"); 
			
			mTitleArray[i] = title;
			mImageURLArray[i] = imageUrl;
			mVideoIdArray[i] = videoId;
			mDescArray[i] = desc;
		}
		
		// FeedAccount is updated here as well as on each tap, so its arrays match the visible list
		// right after loading.
		FeedAccount.getInstance().setDescriptionArray(mDescArray);
		FeedAccount.getInstance().setVideoIDArray(mVideoIdArray);
		FeedAccount.getInstance().setTitleArray(mTitleArray);
		
		//Set List Adapter
		if (this.getView() != null) {
			YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(getActivity(), mTitleArray, mImageURLArray);
			ListView listView = (ListView) this.getView().findViewById(R.id.listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			// itemsListView is enabled again here, undoing the disable done by refresh() and
			// onRefresh().
			if (itemsListView != null) {
		        itemsListView.setAdapter(adapter);
		        itemsListView.setOnItemClickListener(this);
		        itemsListView.setEnabled(true);
			}
		}
        
        //Remove the loading bar
        if (loadingBar != null) {
        	loadingBar.setVisibility(View.INVISIBLE);
        }
        
		// Stops the pull-to-refresh spinner, whichever path started the download.
		if (this.getView() != null) {
			final SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
			ptrLayout.setRefreshing(false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Without loaded titles the only row is the placeholder, so a tap does nothing.
		if (mTitleArray == null || mTitleArray.length == 0) {
			return;
		}
		
		// The selection is handed over through the shared FeedAccount before YoutubeActivity is
		// started. Other video screens also write these arrays, so they are set again right before
		// starting the activity.
		FeedAccount.getInstance().setTitleArray(mTitleArray);
		FeedAccount.getInstance().setVideoIDArray(mVideoIdArray);
		FeedAccount.getInstance().setDescriptionArray(mDescArray);
		FeedAccount.getInstance().setSelectionIndex(position);
		
		Intent intent = new Intent(getActivity(), YoutubeActivity.class);
        startActivity(intent);

	}
	
	
	/**
	 * The element and attribute names in the header check XML, matched ignoring case.
	 */
	private static final String TAG_VIDEOS_HEADER = "videosheader";
	private static final String TAG_LAST_UPDATE = "lastupdate";
	
	/**
	 * Runs a header check in the background. doInBackground yields the header image URL only when
	 * a newer header exists, otherwise null. onPostExecute then downloads that image, saves it to
	 * videos_header.jpg and hides the header progress bar.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        //Parse XML String and return the header URL
        private String parseHeaderURL(String xmlString) throws Exception {

            Log.v(this.getClass().getSimpleName(), "parseHeaderURL");

            // Walks the pull events. On a videosheader start tag, a lastupdate attribute that
            // shouldUpdateHeader rejects ends the parse with null. Otherwise the element's text is
            // returned as the image URL, for example from <videosheader
            // lastupdate="...">URL</videosheader>.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser  parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput( new StringReader(xmlString) );

            int event = parser.getEventType();
            String curTag = "";

            while (event != XmlPullParser.END_DOCUMENT)  {

                // TEXT events have no name, so curTag keeps the last named tag, and text is
                // matched against that tag.
                String name = parser.getName();
                if (name != null) {
                    curTag = parser.getName();
                }

                switch(event) {

                    case XmlPullParser.START_TAG:

                        if (curTag.equalsIgnoreCase(TAG_VIDEOS_HEADER)) {
                            for (int i=0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                if (attributeName.equalsIgnoreCase(TAG_LAST_UPDATE)) {
                                    // Namespace processing is off, so passing a null namespace
                                    // looks the attribute up by its raw name.
                                    String lastUpdate = parser.getAttributeValue(null, attributeName);

                                    // Exceptions from shouldUpdateHeader propagate out of this
                                    // method, are caught in doInBackground and lead to a null
                                    // result.
                                    if (!FeedAccount.getInstance().shouldUpdateHeader(YoutubeListFragment.this.getActivity(), lastUpdate)) {
                                        Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return null;
                                    }
                                }
                            }
                        }
                        break;

                    case XmlPullParser.TEXT:

                        // Whitespace between tags is skipped, so only real text inside
                        // videosheader returns a URL.
                        if (curTag.equalsIgnoreCase("") || parser.isWhitespace())
                        {
                            //Ignore White Space
                        }
                        else if (curTag.equalsIgnoreCase(TAG_VIDEOS_HEADER)) {
                            Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
                            return parser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }

                event = parser.next();
            }

            Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
            return null;

        }

        /**
         * The argument is not kept. As an inner class, the task reaches the fragment through
         * YoutubeListFragment.this.
         */
        public RefreshHeaderTask(YoutubeListFragment youtubeListFragment) {
		}

		@Override
        protected String doInBackground(String... urls) {
			
            InputStream is = null;
            FileOutputStream fos = null;
            String xmlStr = "";
            
            Log.v(this.getClass().getSimpleName(), "Videos sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(this.getClass().getSimpleName(), "Videos sHeaderURL: " + FeedAccount.getHeaderURL());
            
        	String refreshCheckURL = "";
        	
        	// When either the stored header date or the stored URL is empty, the check XML is
        	// fetched. Otherwise the decision is made locally from the stored values.
        	if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
        		  
                refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

                // With no check URL configured, no request is made and the header spinner is
                // simply hidden later.
                if (refreshCheckURL == null) {
                    return null;
                }

                try {
                    URL url = new URL(refreshCheckURL);
                    URLConnection uc = url.openConnection();
                    uc.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    uc.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    is = uc.getInputStream();

                    //Read and Save Contents in Cache
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String inputLine;

                    // Lines are joined without their newline characters before being saved and
                    // parsed.
                    while ((inputLine = in.readLine()) != null)
                        xmlStr += inputLine;

                    in.close();

                    // The raw check response is written to a private file before parsing.
                    fos = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                    fos.write(xmlStr.getBytes());
                    fos.close();


                    //Pass String to Parse XML on URI
                    return parseHeaderURL(xmlStr);

                } catch (Exception e) {
                    // Any failure falls through to the null return below, so onPostExecute only
                    // hides the header spinner.
                    e.printStackTrace();
                    
                } finally {
                    try {

                        if (is != null)
                            is.close();

                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                return null;

            } else {
        		Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
        		try {
					// Uses the stored date. A ParseException is treated the same as "no update
					// needed".
					if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					} 
				} catch (ParseException e) {
					e.printStackTrace();
				}

        		Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
				return null;
        	} 
        }

        @Override
        protected void onPostExecute(String headerURL) {

            // The fragment's view is gone, so there is nothing left to update.
            if (YoutubeListFragment.this.getView() == null) {
                return;
            }

            // A null URL means no update is needed or the check failed. Either way only the
            // spinner is hidden.
            if (headerURL == null) {
                View headerView = (View) YoutubeListFragment.this.getView().findViewById(R.id.logoImageView).getParent();
                if (headerView != null) {
                    ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                return;
            }

            // The delegate receives the downloaded bitmap and handles a null bitmap by just hiding
            // the spinner.
            DownloadImageTask task = new DownloadImageTask((ImageView) YoutubeListFragment.this.getView().findViewById(R.id.logoImageView),
                    new DownloadImageTask.DownloadImageDelegate() {
                        @Override
                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {

                            if (YoutubeListFragment.this.getView() == null) {
                                return;
                            }

                            View headerView = (View) YoutubeListFragment.this.getView().findViewById(R.id.logoImageView).getParent();

                            if (bitmap == null) {
                                if (headerView != null) {
                                    ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                }
                                return;
                            }

                            //Save in File
                            File file = getActivity().getFileStreamPath("videos_header.jpg");
                            if (file.exists()) {
                                file.delete();
                            }

                            FileOutputStream fos = null;
                            try {
                                fos = getActivity().openFileOutput("videos_header.jpg", Context.MODE_PRIVATE);

                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The spinner is hidden after the save attempt, whether or not writing
                            // the file succeeded.
                            if (headerView != null) {
                                ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }

                        }
                    });
            task.execute(headerURL);
        }
    }

	/**
	 * Reads the cached feed file on a worker thread, parses it and posts the items to the main
	 * thread. A missing file or a failed parse leaves the list untouched.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		

		
		public LoadCachedFilesTask(YoutubeListFragment youtubeListFragment) {
		}

		@Override
		protected String doInBackground(String... params) {


			try {
                final List<Map<String, String>> finalItems;


				// The name is read when the task runs, so it uses the channel-specific name set in
				// onCreateView.
				File feed = getActivity().getFileStreamPath(cacheFilename);
				if (feed.exists()) {
					InputStreamReader in = new InputStreamReader(getActivity().openFileInput(cacheFilename));
			        BufferedReader reader = new BufferedReader(in);
			        StringBuffer cachedData = new StringBuffer();
			        String buffer = "";
			        // A newline is appended after each line, so the text passed to parseJSON keeps
			        // the line breaks.
			        while ((buffer = reader.readLine()) != null) {
			        	cachedData.append(buffer + "\n");
			        }
			        reader.close();
			        
			        finalItems = parseJSON(cachedData.toString());
					// A null result means the fragment was detached. Throwing skips the post, and
					// the catch below only logs it.
					if (finalItems == null) {
						throw new Exception();
					}
			       
					//Add feed items to the adapter on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							setFeedItems(finalItems);
						}
					});
			        
				} else{
					Log.i(this.getClass().getSimpleName(),"Cached File Does NOT Exist.  Exit");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is unused; there is no onPostExecute here.
			return null;
		}

		

	}
	

	/**
	 * Downloads the feed URL passed as the first parameter, saves the raw response as the cache,
	 * parses it and delivers the list, or null on any failure, to the stored fragment's
	 * setFeedItems.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		
		private YoutubeListFragment fragment;

		
		public DownloadRSSTask(YoutubeListFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			InputStream is = null;
			FileOutputStream fos = null;
			
			List<Map<String, String>> itemList = null;
			try {
				
				String strURL = urls[0];
				Log.i(this.getClass().getSimpleName(), "Retrieve URL: " + strURL);
				
				String response = "";
				
				// Logs the requested and peer host, then returns the default verifier's answer for
				// the same arguments.
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				    @Override
				    public boolean verify(String hostname, SSLSession session) {
				    	Log.d(getClass().getSimpleName(), "Warning: URL Host: " + hostname + " vs. "
				                + session.getPeerHost());
				        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				    }
				};

				URL url = new URL(strURL);
				URLConnection urlConnection = url.openConnection();
				// The URL must be https. Any other scheme makes this cast throw, which is caught
				// below, so the result is null and the "Network Error" dialog appears.
				HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
				httpsConnection.setHostnameVerifier(hostnameVerifier);
				//Set refresh timeout to 20 seconds
				urlConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				is = urlConnection.getInputStream();
				
				//Read and Save Contents in Cache
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String inputLine;
				
				// Response lines are joined without newlines.
				while ((inputLine = in.readLine()) != null)
				response += inputLine;

				in.close();
				
				
				// The raw response is written to the cache before parsing, so the file holds the
				// latest download even if parsing then fails.
				fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				fos.write(response.getBytes());
				fos.close();
				
				//Fix formatting issues with JSON String
				String jsonString = Http.formatJSON(response);
				
				//Parse the JSON String
				Log.i(this.getClass().getSimpleName(), "json=" + jsonString);
				itemList = parseJSON(jsonString);
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// itemList is still null after any failure or a detached fragment, which setFeedItems
			// treats as an error.
			return itemList;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			
			// Runs on the main thread, where setFeedItems can update the views.
			this.fragment.setFeedItems(items);
		}
		
		
	}

	/**
	 * Builds one row per title with a thumbnail loaded in the background. Null arrays produce a
	 * single placeholder row.
	 */
	public class YoutubeListingRowAdapter extends BaseAdapter {

		private Activity activity;
		private String titleArray[];
		private String imageURLArray[];
		
		public YoutubeListingRowAdapter (Activity a, String[] titles, String[] imageURLs) {
			activity = a;
			this.titleArray = titles;
			this.imageURLArray = imageURLs;
			
			// The shared inflater is set only once, from the first adapter's activity.
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// A null array reports one row so the placeholder is drawn. An empty array reports
			// zero rows.
			return (titleArray == null ? 1 : titleArray.length);
		}

		@Override
		public Object getItem(int position) {
			// The item is just the boxed position. Callers use the position to index the
			// fragment's arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			
			try {
				

				// Rows alternate layouts: positions 0, 2, 4 use youtube_listing_row and 1, 3, 5
				// use the alt layout.
				if (position % 2 == 0) {
					// convertView is ignored. Every call inflates a new row and starts a new
					// thumbnail download.
					vi = inflater.inflate(R.layout.youtube_listing_row, parent, false);
				} else {
					vi = inflater.inflate(R.layout.youtube_listing_row_alt, parent, false);
				}
				
				TextView titleTextView = (TextView)vi.findViewById(R.id.titleTextView);

				// With no titles, the alternating row inflated above is replaced by the
				// no_videos_listing_row layout.
				if (this.titleArray == null || this.titleArray.length == 0) {
					return inflater.inflate(R.layout.no_videos_listing_row, parent, false);
				} else {
					String title = titleArray[position];
					titleTextView.setText(title);
					
					ImageView imageView = (ImageView) vi.findViewById(R.id.thumbImageView);
					DownloadImageTask task = new DownloadImageTask(imageView);
					// The image URL at the same index as the title. It is "" when the feed had no
					// thumbnails.
					task.execute(imageURLArray[position]);
					
					// Dark theme overrides the colors from the row layout, for both the even and
					// the odd layout.
					if (bDarkTheme) {
						titleTextView.setTextColor(Color.WHITE);
						vi.setBackgroundColor(Color.BLACK);
					}
				}
				
				
			} catch (Exception e) {

				// Exceptions are logged, and whatever vi holds at that point is returned.
				e.printStackTrace();

			}

			return vi;
		}
		
	}

	
	public void scrollToTop() {		
		// Scrolling is skipped when the view has not been created yet.
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}
    
}
