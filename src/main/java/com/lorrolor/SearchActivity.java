/*
 * Runs a search screen that finds music and video items as the user types or submits in a toolbar
 * SearchView. When the searchURL string resource is non-empty, a submitted query goes to that
 * server, and the results fill only the music list. Otherwise two local SearchTasks run, one for
 * music and one for videos, and each calls back separately. Each callback stores its array in
 * aTracks or aVideos and installs a new SearchRowAdapter. The adapter lays those arrays out as a
 * header, result or placeholder rows, a second header, and more rows. A click hands the chosen
 * array and index to a FeedAccount singleton, then opens a player, a mixtape list or a video
 * screen.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveJsonFeedTask;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives query text through SearchView callbacks and local results through the SearchTask
 * delegate methods, and acts as the list's click listener.
 */
public class SearchActivity extends BVActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate
{
	/**
	 * Shown only after a search has something to display; hidden again when the query is cleared
	 * or too short.
	 */
	private ListView itemsListView;
	/**
	 * Music results in the order the adapter lists them; row maps store indexes into this array.
	 */
	private JSONArray aTracks;
	/**
	 * Video results; only local searches fill it, and it stays null in server mode after the query
	 * text changes.
	 */
	private JSONArray aVideos;
	/**
	 * Shown only for server searches and dismissed when the server answers, when the server
	 * returns null, or when the query text changes.
	 */
	private ProgressDialog loadingDialog;
    /**
     * Receives this activity's pause, resume and destroy calls.
     */
    private LoadBannerTask bannerAd;
    private Tracker myTracker;
	/**
	 * Filled lazily by the first SearchRowAdapter and shared by all later adapters.
	 */
	private LayoutInflater inflater=null;
    /**
     * True when the searchURL resource is non-empty; it selects server search on submit instead of
     * local search while typing.
     */
    private boolean bUseServer = false;

    /**
     * The layout and action bar must exist before the list, toolbar and mini player are looked up,
     * so the order of these steps matters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(this.getClass().getSimpleName(),"Start");
        super.onCreate(savedInstanceState);

        // With the mini player enabled, the search list is inflated into the sliding panel at
        // index 0, under the player panel, rather than being the whole content view.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
        {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingPaneLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) SearchActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View myList = inflater.inflate(R.layout.search_list, slidingPaneLayout, false);
            myList.setId(1996);
            slidingPaneLayout.addView(myList, 0);

            initMiniPlayer();
        }
        else
        {
            setContentView(R.layout.search_list);
        }

        // Only an empty searchURL selects local search.
        bUseServer = !getResources().getString(R.string.searchURL).equalsIgnoreCase("");
        
		itemsListView = (ListView)findViewById(R.id.listView);
        final Activity activity = this;
        // Touching the list hides the keyboard and clears focus from the search field, so results
        // can be read without the keyboard covering them.
        itemsListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if(activity.getCurrentFocus() != null)
                {
                    activity.getCurrentFocus().clearFocus();
                }

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    v.performClick();
                }

                // Returning false leaves the touch to the ListView, so scrolling and item clicks
                // still work.
                return false;
            }
        });
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String primaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");

        Toolbar toolBar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolBar);
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("");

        // The owner color saved in preferences takes priority; the color resource, read as a
        // string, is used only when no owner color is saved.
        if(primaryColor == null || primaryColor.equalsIgnoreCase(""))
            primaryColor = getResources().getString(R.color.action_bar_bg_color);

        if(primaryColor != null && !primaryColor.equalsIgnoreCase(""))
        {
            try
            {
                // Removing any '#' and adding one back lets values such as "1E88E5" and "#1E88E5"
                // both parse; a value that still fails to parse is caught, and the bar keeps its
                // default color.
                primaryColor = primaryColor.replace("#", "");
                bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + primaryColor)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // If a player service is already open when this screen starts, the mini player is shown at
        // once so playback stays visible.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
        {
            initMiniPlayer();
            if(MediaPlayerController.getInstance().getMediaPlayerService() != null)
            {
                //user started new activity - make sure mini player is displayed
                if(MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                    loadMiniPlayer(false, true);
                }
            }
        }

        // The banner task starts here, and the lifecycle overrides below forward to it while it is
        // non-null.
        bannerAd = new LoadBannerTask(this);
        bannerAd.execute();

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        myTracker = application.getDefaultTracker();

        // Build and send an Event.
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Search").setLabel(null).build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(bannerAd != null)
            bannerAd.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bannerAd != null)
            bannerAd.onDestroy();
    }

    /**
     * Sends a screen-view hit each time the screen returns, and hides any keyboard left open by
     * the field that holds focus.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(bannerAd != null)
            bannerAd.onResume();

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());

        View v = getCurrentFocus();
        if(v != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

	/**
	 * The search field's starting state depends on whether the mini player is open.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        boolean isMiniPlayerActive = false;
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
        {
            if(MediaPlayerController.getInstance().getMediaPlayerService() != null)
            {
                if(MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())
                {
                    isMiniPlayerActive = true;
                }
            }
        }
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu_active, menu);

        final SearchView searchViewFinal = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchViewFinal.setQueryHint(getResources().getString(R.string.search_placeholder));
        // When the mini player is open the field starts collapsed and expands after a one-second
        // delay; otherwise it starts expanded with the keyboard ready.
        searchViewFinal.setIconified(isMiniPlayerActive);
        searchViewFinal.setIconifiedByDefault(isMiniPlayerActive);
        searchViewFinal.setOnQueryTextListener(this);

        if(isMiniPlayerActive)
        {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    searchViewFinal.setIconified(false);
                    searchViewFinal.setIconifiedByDefault(false);
                }
            }, 1000);
        }
    
		// The listener and hint are set before returning, so queries reach onQueryTextChange and
		// onQueryTextSubmit from the first keystroke.
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Together with onResume, a fresh start sends two screen-view hits.
     */
    @Override
    public void onStart() {
        super.onStart();
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The up button hides the keyboard before finishing, so it does not stay on screen over the
     * previous activity.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                View v = getCurrentFocus();
                if(v != null)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                }
                finish();
                break;
            }
        }
        // Returns true for every item, including items this switch does not handle.
        return true;
    }

	/**
	 * Runs on every keystroke; in local mode this means a new pair of SearchTasks per character
	 * once two characters are typed.
	 */
	@Override
	public boolean onQueryTextChange(String newText) 
	{
		Log.v(this.getClass().getSimpleName(), "Search: " + newText);

		// For example, "a" hides the list and "ab" starts a local search. In server mode every
		// edit takes the else branch, so typing after a server search clears its results.
		if(newText.length() >= 2 && !bUseServer)
		{
			searchDB(newText);
            itemsListView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Clearing both arrays makes the next adapter show the single no-results row until new
			// results arrive.
			loadingDialog.dismiss();
			itemsListView.setVisibility(View.INVISIBLE);
			aTracks = null;
			aVideos = null;
		}
		return false;
	}
    
    /**
     * In local mode, submitting runs the same search that typing already started; in server mode
     * it is the only path that queries the server.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Log.v(this.getClass().getSimpleName(), "Search Clicked: " + query);

        if(bUseServer)
            loadingDialog.show();

        searchDB(query);

        return false;
    }
    
    /**
     * Both paths leave their results in the shared arrays and install a new adapter when they
     * finish.
     */
    private void searchDB(String searchStr)
    {
		final String query = searchStr.trim();

		if(bUseServer)
		{
	        // The query is URL-encoded and appended to the resource URL. If encoding fails, the
	        // request goes out with the base URL alone.
	        String url = getResources().getString(R.string.searchURL);
	        try
	        {
	        	url += URLEncoder.encode(query, "UTF-8");
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
            final SearchActivity searchActivity = this;
            RetrieveJsonFeedTask task = new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate()
            {
                @Override
                public void jsonFeedComplete(String url, JSONArray jsonArray, String pageURL)
                {
                    // A null array only closes the dialog, so the list keeps whatever it showed
                    // before.
                    if(jsonArray == null)
                    {
                        loadingDialog.dismiss();
                        return;
                    }

                    // The server fills only the music array; videos stay as they were, and after a
                    // text change they are null, so only the Videos header follows the music rows.
                    aTracks = jsonArray;

                    SearchRowAdapter adapter = new SearchRowAdapter(searchActivity);
                    itemsListView.setAdapter(adapter);
                    itemsListView.setOnItemClickListener(searchActivity);
                    itemsListView.setVisibility(View.VISIBLE);
                    itemsListView.requestFocusFromTouch();
                    loadingDialog.dismiss();
                }
            }, this, query, null, 1);
	
	        task.execute(new String[]{url});
		}
		else
		{
	    	// The two tasks complete independently and in either order, each through its own
	    	// delegate method below.
	    	new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, query, 50).execute(new String[]{""});
	    	new SearchTask(this, this, SearchTask.SearchType.ST_VIDEOS, query, 50).execute(new String[]{""});
		}
    }

	/**
	 * Replaces only the music array. The new adapter still shows whatever aVideos holds, so videos
	 * from the previous keystroke may appear until the video task also returns.
	 */
	public void searchMusicComplete(JSONArray aResults, String query)
	{
		aTracks = aResults;
		SearchRowAdapter adapter = new SearchRowAdapter(this);
        itemsListView.setAdapter(adapter);
        itemsListView.setOnItemClickListener(this);
        itemsListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirror of searchMusicComplete for videos; a new adapter also resets the per-position row
	 * maps.
	 */
	public void searchVideosComplete(JSONArray aResults, String query)
	{
		aVideos = aResults;
		SearchRowAdapter adapter = new SearchRowAdapter(this);
        itemsListView.setAdapter(adapter);
        itemsListView.setOnItemClickListener(this);
        itemsListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Headers and placeholders store no map, so getItem returns null for them and the click is
	 * ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object selected = parent.getItemAtPosition(position);
        if(selected == null)
            return;

		// A wrong cast, a missing "searchType" (the switch then throws NullPointerException), or a
		// failed JSON lookup all land in the catch, which shows an error dialog.
		try
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>)selected;
			SearchTask.SearchType searchType = (SearchTask.SearchType)m.get("searchType");
			
			// Only music, downloads and video types act; any other type does nothing.
			switch(searchType)
			{
				case ST_MUSIC:
				case ST_DOWNLOADS:
                {
                    //detect if mixtape (for music list) here
                    if(getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") && m.get("trackType") != null && m.get("trackType").toString().equalsIgnoreCase("1"))
                    {
                        //this is a mixtape - launch a mixtape sub-list instead!
                        JSONArray aTemp = new JSONArray();
                        // Only the clicked mixtape is passed to MixtapeActivity, wrapped as a
                        // one-element array under its own key, which is why its selection index is
                        // 0.
                        aTemp.put(aTracks.get((Integer) m.get("index")));

                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("searchmixtapes", aTemp);
                        FeedAccount.getInstance().setSelectionIndex(0);
                        FeedAccount.getInstance().setJsonKey("searchmixtapes");
                        Intent i = new Intent(this, MixtapeActivity.class);
                        i.putExtra("accttype", "");
                        i.putExtra("btnBack", "Search");
                        i.putExtra("origin", this.getClass().getSimpleName());
                        startActivity(i);
                    }
                    else
                    {
                        // The whole result array is handed over with the clicked index, set both
                        // for browsing and for the player, so the player can move to neighbouring
                        // results.
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("search", aTracks);
                        FeedAccount.getInstance().setSelectionIndex(((Integer) m.get("index")));
                        FeedAccount.getInstance().setJsonKey("search");
                        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setJsonKeyPlayer("search");
                        FeedAccount.getInstance().setSelectionIndexPlayer(((Integer) m.get("index")));
                        // With the mini player enabled, playback starts in the panel on this
                        // screen instead of opening the full player activity.
                        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
                        {
                            loadMiniPlayer(true, false);
                        }
                        else
                        {
                            Intent intent = new Intent(this, MusicPlayerActivity.class);
                            intent.putExtra("accttype", "");
                            intent.putExtra("btnBack", "Search");
                            intent.putExtra("origin", this.getClass().getSimpleName());
                            startActivity(intent);
                        }
                    }
                    break;
                }
				// Video clicks use the video package's FeedAccount, separate from the music one
				// above.
				case ST_VIDEOS:
					com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("search", aVideos);
					com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer)m.get("index"));
					com.lorrolor.video.FeedAccount.getInstance().setJsonKey("search");
                    startActivity(new Intent(this, YoutubeActivity.class));
					break;
			}
		}
		catch(Exception e)
		{
			// Any failure while opening the item ends here and shows an error dialog instead of
			// closing the screen.
			e.printStackTrace();
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Error");
            adb.setMessage("Unable to load this item.  Please try searching again.");
            adb.setPositiveButton("OK", null);
            adb.show();
		}
	}
	
	/**
	 * Reads SearchActivity's aTracks and aVideos directly at draw time, so a new instance is
	 * installed whenever either array changes.
	 */
	public class SearchRowAdapter extends BaseAdapter
	{
		/**
		 * Maps list positions to the click data of result rows, filled as getView draws them;
		 * header and placeholder positions never get an entry.
		 */
		private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();
        BVActivity activity;
		
		/**
		 * The activity is used only to read the music header text.
		 */
		public SearchRowAdapter(BVActivity activity)
		{
            this.activity = activity;

            // Fills the outer activity's field, so the inflater is fetched once and shared by
            // later adapters.
            if(inflater == null)
                inflater = (LayoutInflater)SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The count must match getView's layout: a Music header, the music rows or one
		 * placeholder, a Videos header, then the video rows or one placeholder.
		 */
		public int getCount()
		{
            int count = 0;
            if(aTracks != null)
                count += aTracks.length();
            if(aVideos != null)
                count += aVideos.length();

            // With no results at all, one row shows the no-results layout.
            if(count == 0)
                count += 1;
            else
            {
                // Example: no music (null or empty) and 2 videos gives 2 + 1 placeholder + 2
                // headers = 5 rows; 3 tracks and 2 videos gives 3 + 2 + 2 = 7.
                if(aTracks == null || aTracks.length() == 0)
                    count += 1;
                if(aVideos != null && aVideos.length() == 0)
                    count += 1;

                // A null aVideos adds no placeholder; for example, 3 tracks give 5 rows, the last
                // being the Videos header alone.
                count+= 2;  //one for each header
            }

			return count;
		}
		
		/**
		 * Returns the map stored by getView for that position, or null for headers, placeholders
		 * and rows not yet drawn.
		 */
		public Object getItem(int position)
		{
			return ((aObjects != null) ? aObjects.get(position) : null);
		}
		
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * convertView is never reused; every call inflates a fresh row, so row types never mix
		 * when views are recycled.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
            View action_duplist_row = convertView;
            // Only when both arrays are null or empty does the single row count match this one
            // layout.
            if((aTracks == null || aTracks.length() == 0) && (aVideos == null || aVideos.length() ==0) )
            {
                action_duplist_row = inflater.inflate(R.layout.no_search_listing_row_content, parent, false);
            }
            else {
                // Position 0 is always the Music header; every other position is shifted down by
                // one into newPos.
                if (position == 0) {
                    action_duplist_row = inflater.inflate(R.layout.search_header, parent, false);
                    TextView t = (TextView) action_duplist_row.findViewById(R.id.listHeader);
                    if(activity != null) {
                        t.setText(activity.getResources().getString(R.string.search_heading1));
                    }
                    else
                        t.setText("Music");

                    return action_duplist_row;
                }

                try {

                    int newPos = position - 1;
                    // the videos may arrive before the music: until then the music shows as none found
                    JSONArray aTracks = (SearchActivity.this.aTracks != null) ? SearchActivity.this.aTracks : new JSONArray();
                    final Map<String, Object> m = new HashMap<String, Object>();
                    String url = null;
                    Bitmap bmp = null;
                    // With 3 tracks, positions 1 to 3 give newPos 0 to 2, which index straight
                    // into the music array.
                    if (newPos < aTracks.length()) {
                        action_duplist_row = inflater.inflate(R.layout.search_row_music, parent, false);
                        JSONObject t = aTracks.getJSONObject(newPos);

                        final TextView artistTextView = (TextView) action_duplist_row.findViewById(R.id.artistTextView);
                        artistTextView.setText(t.getString("artist"));

                        final TextView titleTextView = (TextView) action_duplist_row.findViewById(R.id.titleTextView);
                        titleTextView.setText(t.getString("title"));

                        url = t.getString("artwork_url");

                        bmp = FeedAccount.getInstance().getImage(url);
                        m.put("index", newPos);
                        m.put("searchType", SearchType.ST_MUSIC);
                        if (t.has("track_type"))
                            m.put("trackType", t.getString("track_type"));
                        // Stores the click data under the list position, the same key onItemClick
                        // passes to getItem.
                        aObjects.put(position, m);
                    } else if (newPos == 0 && aTracks.length() == 0) {
                        // With no music, newPos 0 becomes the "no music" placeholder, so the
                        // Videos header moves to newPos 1.
                        action_duplist_row = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
                    } else if (newPos == aTracks.length() || ((aTracks.length() == 0 && newPos == 1))) {
                        // The Videos header sits just after the last track, or after the
                        // placeholder when there is no music.
                        action_duplist_row = inflater.inflate(R.layout.search_header, parent, false);
                        TextView t = (TextView) action_duplist_row.findViewById(R.id.listHeader);
                        t.setText("Videos");
                        return action_duplist_row;
                    } else if (newPos > aTracks.length() && aVideos.length() > 0)
                    {
                        // The extra "aVideos.length() > 0" check sends an empty video list to the
                        // "no videos" placeholder below.
                        action_duplist_row = inflater.inflate(R.layout.search_row_videos, parent, false);
                        // iAdj counts the rows before the Videos header: the tracks, or 1 for the
                        // placeholder when there are none.
                        int iAdj = aTracks.length();
                        if (iAdj == 0)
                            iAdj++;
                        // Example with 3 tracks: position 5 gives newPos 4, so the index is 4 - 3
                        // - 1 = 0, the first video. With no tracks, position 3 gives newPos 2, so
                        // the index is 2 - 1 - 1 = 0.
                        JSONObject t = aVideos.getJSONObject(newPos - iAdj - 1);  //minus one for header
                        final TextView titleTextView = (TextView) action_duplist_row.findViewById(R.id.titleTextView);
                        titleTextView.setText(t.getString("title"));

                        // Thumbnail URL built from the item's "videoid" field; the same string is
                        // the cache key for getImage and cacheImage.
                        url = "http://i.ytimg.com/vi/" + t.getString("videoid") + "/default.jpg";

                        bmp = com.lorrolor.video.FeedAccount.getInstance().getImage(url);
                        m.put("index", (newPos - iAdj - 1));
                        m.put("searchType", SearchType.ST_VIDEOS);
                        aObjects.put(position, m);
                    } else {
                        // Reached only when videos arrived empty; null videos never reach this far
                        // because getCount stops at the Videos header.
                        action_duplist_row = inflater.inflate(R.layout.no_search_listing_row_videos, parent, false);
                    }

                    // Headers return earlier and placeholders leave url null, so only result rows
                    // load images.
                    if (url != null && !url.equalsIgnoreCase("")) {
                        ImageView imgView = (ImageView) action_duplist_row.findViewById(R.id.imageView);
                        // A cached bitmap is used right away; otherwise it is downloaded and
                        // stored in the FeedAccount for its type, so later redraws hit the cache.
                        if (bmp != null) {
                            imgView.setImageBitmap(bmp);
                        } else {
                            final String strImage = url;
                            final SearchType searchType = (SearchType) m.get("searchType");
                            // Captures the URL and search type in final locals so the callback
                            // caches under the same key and in the FeedAccount that getView read
                            // from.
                            DownloadImageTask t = new DownloadImageTask(imgView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bmp) {
                                    switch (searchType) {
                                        case ST_MIXTAPES:
                                        case ST_MUSIC:
                                        case ST_DOWNLOADS:
                                            FeedAccount.getInstance().cacheImage(strImage, bmp);
                                            break;
                                        case ST_VIDEOS:
                                            com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, bmp);
                                            break;
                                    }
                                }
                            });
                            t.execute(url);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON field missing from a result is only logged, and the row returns
                    // partly filled.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Placeholder rows and rows whose filling failed are returned as they are.
            return action_duplist_row;
            
        }
		
		// Header and placeholder rows are mixed with result rows
		public boolean areAllItemsSelectable()
		{
			// Reports that not every row is a selectable result.
			return false;
		}
	}
}
