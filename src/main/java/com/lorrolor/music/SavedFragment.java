/*
 * Lists the user's saved downloads from the app's local database, split into singles and mixtapes,
 * with live search, sort options, per-row delete, and launching the matching player. searchDB
 * starts a SearchTask with this fragment as the delegate, and searchMusicComplete splits the
 * results into aTracks and aMixtapes and installs a fresh SearchRowAdapter. That adapter maps list
 * positions onto headers, empty rows and items, and records each rendered item in a position-keyed
 * map that onItemClick reads to load the FeedAccount singleton before opening a player. Deleting
 * removes the database rows and mp3 files, then re-runs the search, while the banner ad follows
 * the fragment's and the pager page's lifecycle.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the list's click listener, the SearchView's query listener and the SearchTask
 * result delegate, so all three callbacks feed the same shared arrays.
 */
public class SavedFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {
    /**
     * Shared layout inflater, filled lazily by the first SearchRowAdapter built and reused by
     * every later adapter.
     */
    private LayoutInflater inflater=null;
    private ListView itemsListView;
    /**
     * Saved singles from the last search, replaced entirely by each searchMusicComplete call and
     * handed to FeedAccount when a single is tapped.
     */
    private JSONArray aTracks;
    /**
     * Saved entries whose track_type is "1", kept separately so they render under their own header
     * and open in MixtapeActivity.
     */
    private JSONArray aMixtapes;
    /**
     * Video list that the adapter counts and that a video click hands to the video FeedAccount.
     */
    private JSONArray aVideos;
    private LoadBannerTask bannerAd;

    private Tracker myTracker;
    private SearchView searchView;

    /**
     * Sort clause passed to every SearchTask; it stays null until an option is picked in
     * showOptionsMenu, and the choice then sticks for later searches.
     */
    private String strOrder;

    /**
     * Builds the view, wires the touch, search and options listeners, starts the banner ad, and
     * logs a "Search" analytics event each time the view is created.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.saved_list_fragment, container, false);
        Log.i(getClass().getSimpleName(), "Start");
        super.onCreate(savedInstanceState);


        itemsListView = (ListView) rootView.findViewById(R.id.listView);
        searchView = (SearchView) rootView.findViewById(R.id.searchView);


        // Add on touch listener to scroll listview and lose focus from search
        final BVActivity activity = (BVActivity) getActivity();
        // Any touch on the list hides the keyboard and drops focus from the search box, so
        // scrolling results does not leave the keyboard covering them.
        itemsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (activity.getCurrentFocus() != null) {
                    activity.getCurrentFocus().clearFocus();
                }
                // Calling performClick on ACTION_UP keeps click and accessibility handling
                // consistent for a view that has a custom touch listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // Returning false leaves the event to the ListView, so scrolling and item clicks
                // still work after focus is cleared.
                return false;
            }
        });


        // The screen is locked to portrait while this fragment's view exists.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The mini player is reopened only when the resource flag is "Y" and the media service
        // reports an open player; the two booleans are passed through to the activity unchanged.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            if(activity != null && MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                activity.loadMiniPlayer(false, true);
            }
        }

        // Load Banner Ad
        bannerAd = new LoadBannerTask(getActivity(), this);
        // The banner task is kept in a field so the lifecycle callbacks below can pause, resume
        // and destroy it.
        bannerAd.execute();


        // Every change to the query text runs a new database search through onQueryTextChange.
        searchView.setOnQueryTextListener(this);



        ImageView optionsButton = (ImageView) rootView.findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getClass().getSimpleName(), "Show Options Menu");
                showOptionsMenu(v);
            }
        });


        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The tracker is stored because onStart sends a screen view with it; onStart runs after
        // onCreateView, so the field is set by then.
        myTracker = application.getDefaultTracker();

        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Search")
                .setLabel(null)
                .build());

        return rootView;
    }


    /**
     * Forwards the pause to the banner ad; the null check covers a pause that arrives before the
     * view was created.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(bannerAd != null) {
            bannerAd.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(bannerAd != null) {
            bannerAd.onDestroy();
        }
    }

    /**
     * Resuming also clears search focus so the keyboard does not pop up again when the fragment
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(bannerAd != null) {
            bannerAd.onResume();
        }
        removeSearchFocus();
    }

    /**
     * Called when this page becomes the visible one: it re-shows the ad view and re-queries, so
     * the list matches the database at the moment the page appears.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

        if(bannerAd != null) {
            bannerAd.makeSureAdViewIsVisible();
        }

        searchDB();
        removeSearchFocus();
    }

    /**
     * Only pauses the ad and drops focus; the list contents are left as they are until the page is
     * selected again.
     */
    public void onPageUnselected() {
        Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());

        if(bannerAd != null) {
            bannerAd.onPause();
        }
        removeSearchFocus();
    }

    /**
     * Hides the keyboard from whatever view holds focus and then clears the SearchView's focus;
     * either part is skipped when its target is null.
     */
    private void removeSearchFocus() {
        View getLastFocus = getActivity().getCurrentFocus();
        if (getLastFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getLastFocus.getWindowToken(), 0);
        }
        if(searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set screen name.
        myTracker.setScreenName(getResources().getString(R.string.app_name));

        // Send a screen view.
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Smooth-scrolls the list back to the first row, which is the saved-items header whenever
     * there are results.
     */
    public void scrollToTop() {
        if(itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }


    /**
     * Each keystroke starts a new SearchTask with the full current query text; returning false
     * lets the SearchView carry out its own default handling.
     */
    public boolean onQueryTextChange(String newText) {
        Log.v(getClass().getSimpleName(), "Search: " + newText);
        searchDB();
        // The list is made visible again after each change in case it was hidden elsewhere.
        itemsListView.setVisibility(View.VISIBLE);
        return false;
    }


    /**
     * Reads the current query, using an empty string when there is no SearchView, and starts an
     * ST_DOWNLOADS SearchTask with the chosen sort order; nothing runs if the fragment is detached
     * and has no activity.
     */
    private void searchDB() {
        BVActivity activity = (BVActivity) getActivity();
        String query = "";
        if (searchView != null) {
            query = searchView.getQuery().toString();
        }

        if (activity != null) {
            // This fragment is passed as the delegate, so the results come back through
            // searchMusicComplete and rebuild the list.
            SearchTask downloadsSearchTask = new SearchTask(this, activity, SearchTask.SearchType.ST_DOWNLOADS, query, 50, "", strOrder);
            downloadsSearchTask.execute("");
        }
    }

    /**
     * Replaces both arrays on every call, so an old result never mixes with a new one, then
     * installs a new adapter; the error argument is not consulted.
     */
    @Override
    public void searchMusicComplete(JSONArray aResults, String error) {

        aTracks = new JSONArray();
        aMixtapes = new JSONArray();
        // A null result leaves both arrays empty, which makes the adapter show its single
        // empty-listing row.
        if(aResults != null) {

            try {
                for (int x = 0; x < aResults.length(); x++) {

                    if(aResults.get(x) != null) {

                        // Entries with track_type "1" go to aMixtapes, and all others, including
                        // entries with no track_type at all, go to aTracks.
                        if(((JSONObject) aResults.get(x)).has("track_type") &&  ((JSONObject) aResults.get(x)).getString("track_type").equalsIgnoreCase("1")) {
                            aMixtapes.put(aResults.get(x));
                        } else {
                            aTracks.put(aResults.get(x));
                        }
                    }
                }


            } catch (JSONException e) {
                // A parse failure stops the loop, but entries already sorted are kept and still
                // shown.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A new adapter starts with an empty position map, so click data from the previous result
        // set cannot be reused against the new arrays.
        itemsListView.setAdapter(new SearchRowAdapter(getActivity()));
        itemsListView.setOnItemClickListener(this);

    }

    @Override
    public void searchVideosComplete(JSONArray aResults, String error) {

    }

    /**
     * Shows a one-item popup anchored to the row's more button; trackType "1" marks a mixtape and
     * any other value a single, and that value picks the delete branch in deleteItem.
     */
    public void showPopupMenu(View v, final String trackId, final String trackType) {

        final String[] menuSortOptions = new String[1];
        menuSortOptions[0] = "Delete";

        BVActivity activity = (BVActivity) getActivity();

        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, menuSortOptions));
        popup.setAnchorView(v);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(300);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // After the delete the popup is closed and the search re-run so the removed row
                // disappears from the list.
                if(position == 0) {
                    deleteItem(trackId, trackType);
                    popup.dismiss();
                    searchDB();
                }
            }
        });
        popup.show();

    }


    /**
     * Offers three sort choices; picking one stores the matching order string in strOrder and
     * re-runs the search with it.
     */
    public void showOptionsMenu(View v) {

        // The array index of each label must match the switch cases below, because the click
        // handler receives only the position.
        final String[] menuSortOptions = new String[3];
        menuSortOptions[0] = getString(R.string.sort_by_release);
        menuSortOptions[1] = getString(R.string.sort_by_artist);
        menuSortOptions[2] = getString(R.string.sort_by_title);

        BVActivity activity = (BVActivity) getActivity();

        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, menuSortOptions));
        popup.setAnchorView(v);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(600);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The popup is dismissed before the new search starts, whichever option was
                // picked.
                popup.dismiss();

                Log.i(getClass().getSimpleName(), "Sort By : " + position);
                switch (position) {

                    // Date DESC
                    case 0:
                        // Release date newest first.
                        strOrder = "Tracks.trackDate DESC";
                        searchDB();
                        break;

                    // Artist ASC
                    case 1:
                        // Artist name A to Z.
                        strOrder = "Tracks.artist ASC";
                        searchDB();
                        break;

                    // Title ASC
                    case 2:
                        // Title A to Z.
                        strOrder = "title ASC";
                        searchDB();
                        break;
                }
            }
        });
        popup.show();

    }

    /**
     * Looks up the map that getView stored for the tapped position; header and empty rows have no
     * stored entry, so getItem returns null for them and the tap does nothing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object objSelected = parent.getItemAtPosition(position);
        BVActivity activity = (BVActivity) getActivity();
        if(objSelected != null) {

            try {
                // The stored map holds "index" (position inside aTracks or aMixtapes) and
                // "searchType" (which list that index refers to).
                Map<String, Object> objectDetail = (Map<String, Object>)objSelected;
                SearchTask.SearchType type = (SearchTask.SearchType)objectDetail.get("searchType");

                switch (type) {
                    case ST_MUSIC:
                    case ST_DOWNLOADS:

                        // The whole singles list and the tapped index are loaded into FeedAccount
                        // twice, once for the browse state and once for the player state, both
                        // under the "savedsingles" key.
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", aTracks);
                        FeedAccount.getInstance().setSelectionIndex((Integer)objectDetail.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedsingles");

                        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
                        FeedAccount.getInstance().setSelectionIndexPlayer((Integer) objectDetail.get("index"));

                        // With the mini player flag set, playback opens in the activity's mini
                        // player; otherwise the full player activity is started with a "Favorites"
                        // back label.
                        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                            activity.loadMiniPlayer(true, false);
                        } else {
                            startActivity(new Intent(activity, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", getClass().getSimpleName()));
                        }
                        break;

                    // Mixtapes are handed over under the "savedmixtapes" key and opened in
                    // MixtapeActivity rather than the music player.
                    case ST_MIXTAPES:

                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", aMixtapes);
                        FeedAccount.getInstance().setSelectionIndex((Integer)objectDetail.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedmixtapes");
                        startActivity(new Intent(activity, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", getClass().getSimpleName()));
                        break;

                    // Videos go through the separate video FeedAccount singleton under the "saved"
                    // key before YoutubeActivity is opened.
                    case ST_VIDEOS:
                        com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("saved", aVideos);
                        com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer)objectDetail.get("index"));
                        com.lorrolor.video.FeedAccount.getInstance().setJsonKey("saved");
                        startActivity(new Intent(activity, YoutubeActivity.class));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a missing key or a wrong cast in the stored map, shows an
                // error dialog asking the user to search again instead of crashing.
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage("Unable to load this item.  Please try searching again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }



    /**
     * Removes the item's Downloads and DownloadsQueue rows and its mp3 files; each SQL statement
     * binds trackId as a parameter, and the database is closed in the finally block on success or
     * failure.
     */
    private void deleteItem(String trackId, String trackType) {

        BVActivity activity = (BVActivity)getActivity();

        SQLiteDatabase db = null;

        try {

            db = activity.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

            // Check if single or mixtape
            String strSQL = "";
            Cursor rsSongs;
            // Type "1" means a mixtape, whose download rows are keyed by the songIds of its tracks
            // in Songs, not by its own id.
            if (trackType.equalsIgnoreCase("1")) {

                // The subquery deletes every download whose id is a songId listed under this
                // trackId, so one statement clears all the mixtape's songs.
                strSQL = "DELETE from Downloads WHERE downloadId in ";
                strSQL = strSQL + "(select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                db.execSQL(strSQL, new Object[]{trackId});


                // Queued downloads for the same songs are cleared too, by the same songId
                // subquery.
                strSQL = "DELETE FROM DownloadsQueue where downloadId in ";
                strSQL = strSQL + "(select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                db.execSQL(strSQL, new Object[]{trackId});

                // Go through all the songs and delete the files
                strSQL = "SELECT songId FROM Songs where trackId = ?";
                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                // Songs is not changed by the deletes above, so it still lists the songIds needed
                // to find each file on disk.
                rsSongs =db.rawQuery(strSQL, new String[]{trackId});

                // Each songId is also the file name, so every song file of the mixtape is deleted
                // in turn.
                while(rsSongs.moveToNext()) {

                    deleteMusicFile(rsSongs.getString(0));
                }

                // The cursor is closed before leaving the branch; an exception thrown before this
                // point leaves it to the outer handlers.
                if(rsSongs != null && !rsSongs.isClosed()) {
                    rsSongs.close();
                }



            } else {

                // For a single, the item's own id is the downloadId, so both tables are cleared by
                // direct match.
                strSQL = "DELETE FROM  Downloads where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                db.execSQL(strSQL, new Object[]{trackId});

                strSQL = "DELETE FROM  DownloadsQueue where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                db.execSQL(strSQL, new Object[]{trackId});

                // The single's file is named after its own id.
                deleteMusicFile(trackId);

            }



        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection even after a SQL error or
            // OutOfMemoryError, which are only logged.
            if (db != null) {
                db.close();
            }

        }
    }

    /**
     * Deletes the file downloaded for one id; any failure, including a detached fragment with no
     * activity, is only logged.
     */
    private void deleteMusicFile(String trackId) {

        try {
            Log.i(getClass().getSimpleName(), "deleteMusicFile: " + trackId);
            // Path layout: public Downloads folder, then the package name as a subfolder, then the
            // id with ".mp3", for example .../Download/<package>/123.mp3 for id 123.
            String strFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getActivity().getPackageName() + "/" + trackId + ".mp3";

            File fileToDelete = new File(strFilePath);

            // A missing file is skipped without error, so deleting an item whose file is already
            // gone still succeeds.
            if (fileToDelete.exists()) {
                Log.v(getClass().getSimpleName(), "Deleted File: " + fileToDelete.toString());
                fileToDelete.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-queries only in mini player mode; otherwise the list is left as it is.
     */
    public void refreshActivityContent() {

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            searchDB();
        }
    }

    /**
     * No search runs on submit because onQueryTextChange has already searched for the same text;
     * returning false leaves the default submit handling to the SearchView.
     */
    public boolean onQueryTextSubmit(String query) {
        Log.v(getClass().getSimpleName(), "Search Clicked: " + query);
        return false;
    }




    /**
     * Adapter that lays out the list as a header, the singles (or one empty row), a
     * "Mixtapes/Albums" header, and the mixtapes, reading the fragment's arrays directly.
     */
    public class SearchRowAdapter extends BaseAdapter {

        /**
         * Click data keyed by list position; entries are added only as getView renders item rows,
         * so header and empty positions never get one.
         */
        private SparseArray<Map<String,Object>> aObjects;

        public SearchRowAdapter(Activity activity) {

            aObjects = new SparseArray<Map<String,Object>>();

            try {
                // The inflater is fetched only once and stored on the fragment, where every later
                // adapter reuses it.
                if(inflater == null)
                    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds one header row, one empty row when there are no singles, and one mixtape header
         * when mixtapes exist; for example 3 singles and 2 mixtapes give 5 + 1 + 1 = 7 rows.
         */
        public int getCount() {

            int count = 0;
            if(aTracks != null) {
                count = aTracks.length();
            }
            if(aMixtapes != null) {
                count = count + aMixtapes.length();
            }
            if(aVideos != null) {
                count = count + aVideos.length();
            }


            // A count of zero means nothing was found, and one row is still returned so the
            // empty-listing layout can be shown.
            if(count != 0) {

                // Add one for the header, plus one for the empty row when there are no tracks
                count++;
                // The empty row holds the singles section open under the first header, so the
                // mixtape header keeps a fixed place after it.
                if(aTracks != null && aTracks.length() == 0) {
                    count++;
                }

                // If there are mixtapes, then add one to show header for mixtapes
                if(aMixtapes.length() > 0) {
                    // The mixtape header row is counted only when there is at least one mixtape to
                    // sit under it.
                    count++;
                }
            } else {
                // Single row for the "nothing found" layout that getView shows when every list is
                // empty.
                count = 1;
            }


            return count;
        }

        /**
         * Returns the stored click map for the position, or null for headers, empty rows and rows
         * not yet rendered.
         */
        public Object getItem(int position) {
            Object objReturn = null;
            if(aObjects != null) {
                objReturn = aObjects.get(position);
            }
            return objReturn;
        }

        /**
         * The position doubles as the row id, since rows have no stable key of their own.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reports that some rows, the headers and empty rows, are not meant to be selected.
         */
        public boolean areAllItemsSelectable() {
            return false;
        }

        /**
         * Picks a row layout from the position; every call inflates a new view, and each item row
         * also records its index and type in aObjects for the click handler.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            BVActivity activity = (BVActivity) getActivity();

            // When all three lists are empty, every position shows the empty-listing layout, which
            // covers the single row counted by getCount.
            if((aTracks == null || aTracks.length() == 0) && (aMixtapes == null || aMixtapes.length() == 0) &&( aVideos == null || aVideos.length() == 0)) {
                vi = inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
            } else if(position == 0) {
                vi = inflater.inflate(R.layout.search_header, parent, false);
                TextView txtHeader = (TextView) vi.findViewById(R.id.listHeader);
                txtHeader.setText(getResources().getString(R.string.savedHeading1));
            } else {
                try {
                    final String trackId;

                    // Shifts past the header, so trackIndex 0 is the first single.
                    int trackIndex = position - 1;

                    // A new map per row; it is stored in aObjects only once the row's data has
                    // been read successfully.
                    Map<String, Object> objectDetail = new HashMap<String, Object>();

                    // If track row
                    if (trackIndex < aTracks.length()) {

                        // Singles occupy positions 1 through aTracks.length(); for example, with 3
                        // singles, positions 1 to 3 map to indexes 0 to 2.
                        vi = inflater.inflate(R.layout.saved_row_music, parent, false);

                        JSONObject track = aTracks.getJSONObject(trackIndex);
                        TextView artistTextView = (TextView) vi.findViewById(R.id.artistTextView);
                        artistTextView.setText(track.getString("artist"));

                        TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
                        titleTextView.setText(track.getString("title"));

                        // Artwork lookup order: a cached "<id>.jpg" in the app's private files,
                        // then FeedAccount's in-memory image for the URL, then a background
                        // download.
                        Bitmap bitmap = null;
                        String imageUrl = track.getString("artwork_url");

                        // Relies on the activity still being attached; if it is not, the outer
                        // catch logs the error and the row is returned without its data.
                        File cacheFile = activity.getFileStreamPath(track.getString("id") + ".jpg");
                        if (cacheFile.exists()) {
                            FileInputStream fIn = null;
                            try {
                                fIn = new FileInputStream(cacheFile);
                                bitmap = BitmapFactory.decodeStream(fIn);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fIn != null) {
                                    try {
                                        fIn.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }


                        // The in-memory cache is keyed by artwork URL, not by track id like the
                        // file cache.
                        if (bitmap == null) {
                            bitmap = FeedAccount.getInstance().getImage(imageUrl);
                        }

                        // Records the singles index and type so a tap on this row selects the
                        // right entry in aTracks.
                        objectDetail.put("index", trackIndex);
                        objectDetail.put("searchType", SearchTask.SearchType.ST_DOWNLOADS);
                        aObjects.put(position, objectDetail);
                        // Held in a final local so the more-button listener can capture it for the
                        // delete popup.
                        trackId = track.getString("id");
                        ImageView moreButton = (ImageView) vi.findViewById(R.id.moreButton);
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(getClass().getSimpleName(), "Show Row Menu");
                                // "0" tells deleteItem this row is a single, so only its own
                                // download rows and file are removed.
                                showPopupMenu(v, trackId, "0");
                            }
                        });
                        // Rows with an empty or null artwork URL keep the layout's default image
                        // and start no download.
                        if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                            ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);

                            // If Artwork for album already exists use that instead
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {

                                final SearchTask.SearchType searchType = (SearchTask.SearchType) objectDetail.get("searchType");
                                final String strImage = imageUrl;
                                // The finished bitmap is stored in the music or video FeedAccount
                                // cache by URL, chosen by the row's search type, so later renders
                                // of the row skip the download.
                                new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                    public void imageDownloadFinished(ImageView imageView, Bitmap imageBitmap) {

                                        switch (searchType) {
                                            case ST_MUSIC:
                                            case ST_DOWNLOADS:
                                            case ST_MIXTAPES:
                                                FeedAccount.getInstance().cacheImage(strImage, imageBitmap);
                                                break;
                                            case ST_VIDEOS:
                                                com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, imageBitmap);
                                                break;
                                        }
                                    }
                                }).execute(imageUrl);
                            }
                        }
                    } else {

                        // With no singles, trackIndex 0 is the empty row and trackIndex 1 the
                        // mixtape header; otherwise the header sits at trackIndex equal to
                        // aTracks.length(), for example at position 4 when there are 3 singles.
                        if(trackIndex == 0 && aTracks.length() == 0) {
                            vi = inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
                        } else if (trackIndex == aTracks.length() || (aTracks.length() == 0 && trackIndex == 1)) {
                            vi = inflater.inflate(R.layout.search_header, parent, false);
                            TextView txtHeader = (TextView) vi.findViewById(R.id.listHeader);
                            txtHeader.setText("Mixtapes/Albums");
                        } else if(trackIndex > aTracks.length()) {

                            // Rows past the mixtape header belong to aMixtapes when it has
                            // entries; otherwise they fall back to the empty-listing layout below.
                            if(aMixtapes.length() > 0) {




                                // The empty singles row takes one slot, so a length of zero counts
                                // as one when finding the offset.
                                int aTrackLength = aTracks.length();
                                if(aTrackLength == 0) {
                                    aTrackLength++;
                                }

                                    // Removes the singles slots and the mixtape header; with 3
                                    // singles, trackIndex 4 becomes mixtape 0, and with no
                                    // singles, trackIndex 2 becomes 2 - 1 - 1 = 0.
                                    trackIndex = trackIndex - aTrackLength - 1;


                                vi = inflater.inflate(R.layout.saved_row_music, parent, false);

                                // Mixtape rows reuse the singles layout and the same artwork
                                // lookup order as singles.
                                JSONObject track = aMixtapes.getJSONObject(trackIndex);
                                TextView artistTextView = (TextView) vi.findViewById(R.id.artistTextView);
                                artistTextView.setText(track.getString("artist"));

                                TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
                                titleTextView.setText(track.getString("title"));

                                Bitmap bitmap = null;
                                String imageUrl = track.getString("artwork_url");

                                File cacheFile = activity.getFileStreamPath(track.getString("id") + ".jpg");
                                if (cacheFile.exists()) {
                                    FileInputStream fIn = null;
                                    try {
                                        fIn = new FileInputStream(cacheFile);
                                        bitmap = BitmapFactory.decodeStream(fIn);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (fIn != null) {
                                            try {
                                                fIn.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                if (bitmap == null) {
                                    bitmap = FeedAccount.getInstance().getImage(imageUrl);
                                }

                                // The recomputed mixtape index is stored, not the position-based
                                // one, because onItemClick indexes straight into aMixtapes.
                                objectDetail.put("index", trackIndex);
                                objectDetail.put("searchType", SearchTask.SearchType.ST_MIXTAPES);
                                aObjects.put(position, objectDetail);
                                // Captured for the delete popup, as in the singles branch.
                                trackId = track.getString("id");
                                ImageView moreButton = (ImageView) vi.findViewById(R.id.moreButton);
                                moreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.i(getClass().getSimpleName(), "Show Row Menu");
                                        // "1" sends deleteItem down the mixtape branch, which
                                        // removes every song belonging to this entry.
                                        showPopupMenu(v, trackId, "1");
                                    }
                                });
                                if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                                    ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);

                                    // If Artwork for album already exists use that instead
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {

                                        final SearchTask.SearchType searchType = (SearchTask.SearchType) objectDetail.get("searchType");
                                        final String strImage = imageUrl;
                                        // Downloaded mixtape artwork is stored in the same
                                        // URL-keyed cache as singles artwork.
                                        new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                            public void imageDownloadFinished(ImageView imageView, Bitmap imageBitmap) {

                                                switch (searchType) {
                                                    case ST_MUSIC:
                                                    case ST_DOWNLOADS:
                                                    case ST_MIXTAPES:
                                                        FeedAccount.getInstance().cacheImage(strImage, imageBitmap);
                                                        break;
                                                    case ST_VIDEOS:
                                                        com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, imageBitmap);
                                                        break;
                                                }
                                            }
                                        }).execute(imageUrl);
                                    }
                                }
                            } else {

                                // Shown when a position lies past the singles but there are no
                                // mixtapes to fill it.
                                vi = inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
                            }


                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On a JSON or other error the view returned may be convertView, which can be null, or
            // a layout that was only partly filled.
            return vi;
        }
    }


}
