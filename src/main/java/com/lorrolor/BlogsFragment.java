/*
 * Shows a list of blog posts, first from the cached blogs.xml file and then from the network, with
 * an optional live-event row and an optional survey row above the posts. LoadCachedFilesTask
 * parses the cache and passes the items to setFeedItems, which copies them into the shared
 * FeedAccount arrays that BlogsListingRowAdapter reads. After that it either forces a refresh
 * because the app version changed, or runs CheckForNewItems, which calls refresh when the server's
 * latest id is above the stored one. refresh and onRefresh start RetrieveBlogsXML, and its
 * finishedBlogsXML callback feeds setFeedItems again. Live-event data arrives in retrieveIAP,
 * which binds the billing service and fills in the event in queryComplete, while a Timer redraws
 * the list when the event starts or ends.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.liveevent.LiveEventTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogsFragment extends Fragment  implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, LiveEventTask.LiveEventDelegate, QueryBillingTask.QueryBillingDelegate, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    /**
     * The list view from this fragment's layout; setFeedItems gives it a new adapter on every load
     * and enables it again after a refresh has disabled it.
     */
    private ListView itemsListView;
    /**
     * Shared with BlogsListingRowAdapter, which creates it from the activity the first time it is
     * still null.
     */
    private LayoutInflater inflater = null;
    private ProgressBar loadingBar;
    private Tracker myTracker;

    /**
     * Address that returns the server's latest blog id as plain text, read from the default
     * preferences key URL_GETLATESTBLOGID; it is empty when nothing is stored.
     */
    private String mURL_XML_LatestID = null;
    /**
     * Category id passed to RetrieveBlogsXML so each fragment fetches and parses its own feed.
     */
    private String strCategoryID = "";
    /**
     * Category name; when it is non-empty, onPageSelected uses it as the action bar title instead
     * of the resource strings.
     */
    private String strCategory = "";
    private String title = "";
    /**
     * Compared with the server value in CheckForNewItems. It stays 0 until checkForBlogs reads
     * LATEST_BLOG_ID, so with 0 any positive server id counts as newer.
     */
    private int latestblogid = 0;
    private boolean bFirstTab=false;
    /**
     * When true, every onPageSelected reloads the cache, because every instance of this fragment
     * writes the same singleton FeedAccount arrays.
     */
    private boolean bMultipleBlogs=false;
    /**
     * Set true in onCreateView and cleared only after the first tab's immediate load, so it
     * decides whether onPageSelected must read the cache.
     */
    private boolean bFirstLoad=true;
    /**
     * Survey address and row text from preferences; the survey row appears only when both are
     * non-empty, and the adapter refreshes both fields from preferences.
     */
    private String sOwnerSurvey = "";
    private String sOwnerSurveyText ="";
    /**
     * Title shown on the feature row in place of the BLOG_TITLE preference; setCategory and the
     * category constructor both set it.
     */
    private String titleOverride = "";
    /**
     * Set once the billing query or the splash activity reports a purchase; onItemClick then opens
     * the player directly instead of the splash.
     */
    private boolean bPurchasedIAP = false;
    /**
     * True while the event is running; it switches the event row to "Listen Now" and lets
     * promptEvent show its dialog.
     */
    private boolean bLiveEventNow = false;
    /**
     * At most one pending timer; scheduleEventRefresh cancels the old one before creating another,
     * and onDestroy cancels it so it cannot fire afterwards.
     */
    private Timer mEventTimer = null;
    private boolean bDarkTheme = false;
    private SurveyMonkey surveyMonkey = null;
    /**
     * Activity handed in through checkForBlogs; refresh uses it as the context when getActivity
     * returns null.
     */
    private Activity mainActivity = null;
    /**
     * Alias for this fragment, used inside inner and anonymous classes where this would point to
     * the inner object.
     */
    private final BlogsFragment activity = this;

    private LoadBannerTask bannerAd;
    /**
     * Event data from LiveEventTask. queryComplete and the purchase flow add event_name,
     * event_desc, event_price and event_purchased to it, and the rows, click handling and timer
     * all read it.
     */
    private Map<String, String> itemIAP;
    private IInAppBillingService mService;

    /**
     * Leaves the category id empty and the selected index at 0.
     */
    public BlogsFragment() {

    }

    /**
     * Takes this fragment's category id and title from the categories FeedAccount at position
     * iSelected, so that index must be valid for both of its arrays.
     */
    public BlogsFragment(boolean bFirstTab, int iSelected) {
        this.iSelected=iSelected;
        this.bFirstTab=bFirstTab;
        this.strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[iSelected];
        this.titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[iSelected];
    }

    public BlogsFragment(boolean bFirstTab) {
        this.iSelected=0;
        this.bFirstTab=bFirstTab;
    }

    private int iSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout first so that every findViewById below runs against this fragment's
        // own view tree.
        View fragView = inflater.inflate(R.layout.blogs_list, container, false);

        super.onCreate(savedInstanceState);

        // Read on each view creation, so a changed preference takes effect the next time the view
        // is built.
        mURL_XML_LatestID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("URL_GETLATESTBLOGID", "");
        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
        // Resetting to true lets the next onPageSelected load the cache even after the view has
        // been recreated.
        bFirstLoad=true;
        // isMultipleBlogs reads only tab resources, so its answer is fixed for the life of the
        // app.
        bMultipleBlogs=isMultipleBlogs();

        loadingBar = (ProgressBar) fragView.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) fragView.findViewById(R.id.listView);

        // The lookup returns null when the layout has no such button, so the listener is attached
        // only when it exists.
        Button buttonFollow = (Button) fragView.findViewById(R.id.btnDonate);
        if (buttonFollow != null) {
            buttonFollow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    startActivity(new Intent(getActivity(), DonationActivity.class));

                }
            });
        }

        // The resource holds the literal "Y" to switch on the dark theme; the flag is read later
        // by the adapter to paint rows.
        if (getResources().getString(R.string.bDarkTheme).equals("Y")){
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme=true;
        }

        // A pull gesture on this layout calls onRefresh.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The cast requires the app's Application class to be AnalyticsApplication; onPageSelected
        // and launchSurvey send their hits through this tracker.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();

        // Only the first tab loads when its view is built; other tabs wait for their host to call
        // onPageSelected. bFirstLoad is cleared only here, so tabs that are not first reload the
        // cache on each selection.
        if (bFirstTab){
            onPageSelected();
            bFirstLoad=false;
        }

        return fragView;
    }

    /**
     * Called when this tab becomes visible, and also directly from onCreateView for the first tab.
     * It loads cached posts, sets the title, starts the live-event lookup, shows the banner and
     * sends a screen view.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        // The cache is read on the first selection and on every selection when several blog tabs
        // share FeedAccount, since another tab may have overwritten its arrays.
        if (bFirstLoad || bMultipleBlogs) {
            new LoadCachedFilesTask(this).execute();
        }

        // Title order: category name first, then the tabBlogs string when it is non-empty, then
        // the app name.
        if (strCategory!=null && !strCategory.equalsIgnoreCase("")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strCategory);
        } else if (!getResources().getString(R.string.tabBlogs).equalsIgnoreCase("")){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabBlogs));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        // Starts a live-event lookup only when the feature is on and no event is loaded yet.
        handleLiveEvent();

        // The banner task is created once; later selections only make its view visible again.
        if (bannerAd==null){
            bannerAd=new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else {
            bannerAd.makeSureAdViewIsVisible();
        }

        // Sends a screen view and a "Main" event, both under the app name as screen name and
        // category.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Main")
                .setLabel(null)
                .build());

    }

    @Override
    public void onPause() {
        // Passes the pause on to the banner before the fragment pauses.
        if (bannerAd != null) {
            bannerAd.onPause();
        }
        super.onPause();
    }

    /** Called before the fragment is destroyed. */
    @Override
    public void onDestroy() {
        // Releases the banner and drops the reference so finishedBlogsXML would create a new one;
        // cancelling the timer stops EventTimerTask from touching the fragment after it is
        // destroyed.
        if (bannerAd!= null) {
            bannerAd.onDestroy();
            bannerAd=null;
        }
        if (mEventTimer != null) {
            mEventTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Passes the resume on to the banner.
        if (bannerAd!= null) {
            bannerAd.onResume();
        }
        super.onResume();
    }

    /**
     * Entry point for a caller that has only an activity. It stores the activity as refresh's
     * fallback context and, when the latest-id address is still empty, loads it and the stored
     * latest id from preferences before starting CheckForNewItems.
     */
    public void checkForBlogs(Activity activity) {

        mainActivity=activity;

        // With a null activity the preferences cannot be read, so the check runs with whatever
        // address is already set.
        if (mainActivity != null) {
            if (mURL_XML_LatestID == null || mURL_XML_LatestID.equalsIgnoreCase("")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                mURL_XML_LatestID = prefs.getString("URL_GETLATESTBLOGID", "");
                Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
                // The id is stored as a long and narrowed to int for comparison with the parsed
                // server value.
                latestblogid = (int) prefs.getLong("LATEST_BLOG_ID", 0);
                Log.v(getClass().getSimpleName(), "Latest BlogId:" + latestblogid);
            }
        }

        // retrieve the latest blog id
        new CheckForNewItems(this).execute(mURL_XML_LatestID);
    }

    /**
     * Swipe handler. It shows the progress bar, blocks taps on stale rows and fetches this
     * category's feed; the result arrives in finishedBlogsXML.
     */
    @Override
    public void onRefresh() {

        // Hidden again, and the list enabled again, in setFeedItems on both success and failure.
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);

        // perform the background task to retrieve RSS feeds
         new RetrieveBlogsXML(getActivity(), this, myTracker, strCategoryID).execute("");

    }

    /**
     * The View parameter lets this serve as a click handler; it is ignored.
     */
    public void refresh(View view){

        refresh();

    }

    /**
     * Refresh started from code, from the cache task, the new-items check, the billing result or
     * the event timer. It mirrors the swipe state so the user sees the reload.
     */
    public void refresh(){

        // The view updates are wrapped because this can run after the view is gone; a failure
        // there is logged and the feed request still goes out.
        try {
            // getView is null before onCreateView or after the view is destroyed, so the spinner
            // is set only while the layout exists.
            if (getView() != null) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                swipeRefreshLayout.setRefreshing(true);
            }

            if (loadingBar!=null) {
                loadingBar.setVisibility(View.VISIBLE);
            }

            if (itemsListView!=null) {
                itemsListView.setEnabled(false);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // perform the background task to retrieve RSS feeds
        new RetrieveBlogsXML(getActivity() != null ? getActivity() : mainActivity, this,myTracker,strCategoryID).execute("");

    }

    /**
     * Receives parsed posts from the cache task or from RetrieveBlogsXML. A null list means the
     * request failed; any other list replaces the shared arrays and rebuilds the list.
     */
    public void setFeedItems(List<Map<String,String>> feedItemList) {

        // Failure path: show an error dialog, stop both progress indicators and rebuild the list
        // from whatever is already in FeedAccount.
        if (feedItemList==null){
            // When the fragment is detached nothing happens on failure, because the dialog and
            // views need the activity.
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();

                loadingBar.setVisibility(View.INVISIBLE);
                itemsListView.setEnabled(true);
                if (getView() != null) {
                    try {
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (getView() != null) {
                    // The new adapter reads the current FeedAccount arrays, so the list keeps the
                    // previous posts, or shows the no-items row when the arrays are null.
                    BlogsListingRowAdapter listingRow = new BlogsListingRowAdapter(getActivity());
                    ListView itemsListView = (ListView) getView().findViewById(R.id.listView);
                    itemsListView.setAdapter(listingRow);
                    itemsListView.setOnItemClickListener(this);
                }
            }
        } else {
            // An empty list gives zero-length arrays, so the adapter shows no post rows and no
            // no-items row.
            int numItems = feedItemList.size();

            // All six arrays are replaced together at the same length, because the adapter,
            // onItemClick and BlogActivity index them by the same position.
            FeedAccount.getInstance().setItemIDArray(new String[numItems]);
            FeedAccount.getInstance().setTitleArray(new String[numItems]);
            FeedAccount.getInstance().setLinkArray(new String[numItems]);
            FeedAccount.getInstance().setDateArray(new String[numItems]);
            FeedAccount.getInstance().setDescriptionArray(new String[numItems]);
            FeedAccount.getInstance().setPicArray(new String[numItems]);

            for (int i = 0; i <numItems ; i++) {
                Map<String,String> feedItem = feedItemList.get(i);
                // Each map is expected to use the keys blogid, title, link, pubDate, description
                // and image; a missing key leaves null in that slot.
                FeedAccount.getInstance().getItemIDArray()[i] = feedItem.get("blogid");
                FeedAccount.getInstance().getTitleArray()[i] = feedItem.get("title");
                FeedAccount.getInstance().getLinkArray()[i]= feedItem.get("link");
                FeedAccount.getInstance().getDateArray()[i] = feedItem.get("pubDate");
                FeedAccount.getInstance().getDescriptionArray()[i] = feedItem.get("description");
                // A non-empty image file name is joined to a fixed image base address; an empty
                // entry tells the adapter to hide the thumbnail frame.
                if (feedItem.get("image") != null && !feedItem.get("image").equalsIgnoreCase("")) {
                    FeedAccount.getInstance().getPicArray()[i] = "https://www.media-site.example/images/" + feedItem.get("image");
                } else {
                    FeedAccount.getInstance().getPicArray()[i] =  "";
                }

            }
            // A new adapter is needed because the one already set holds references to the arrays
            // that were just replaced.
            if (getView()!=null) {
                BlogsListingRowAdapter listingRow = new BlogsListingRowAdapter(getActivity());
                ListView itemsListView = (ListView) getView().findViewById(R.id.listView);
                itemsListView.setAdapter(listingRow);
                itemsListView.setOnItemClickListener(this);

                // The field-held list gets the same adapter and is enabled again, undoing the
                // disabling done by refresh or onRefresh.
                if (this.itemsListView!=null){
                    this.itemsListView.setAdapter(listingRow);
                    this.itemsListView.setOnItemClickListener(this);
                    this.itemsListView.setEnabled(true);
                }

            }

            // Hides the spinner that refresh or onRefresh showed.
            if (loadingBar!=null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }

            // Stops the swipe indicator; it is only reached while the view exists.
            if (getView()!=null) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                swipeRefreshLayout.setRefreshing(false);
            }

        }

    }

    /**
     * Downloads the server's latest blog id as text and compares it with latestblogid; a larger
     * server value triggers refresh on the main thread. Any failure ends in returning null with no
     * refresh. The constructor argument is not kept, and the task reads the outer fields directly.
     */
    public class CheckForNewItems extends AsyncTask<String,Void,String> {

        public CheckForNewItems(BlogsFragment listFragment) {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");
                // A null or empty address makes new URL throw; the catch below logs it,
                // strLatestID stays "", parseInt then fails, and no refresh happens.
                String URL_WithID = params[0];

                URLConnection urlConnection = null;
                InputStream inputStream = null;
                String strLatestID = "";
                try {
                    StringBuilder sb = new StringBuilder();

                    // Both the connect and the read timeout are set to 20 seconds, so a stalled
                    // server ends in an exception instead of a hang.
                    urlConnection = new URL(URL_WithID).openConnection();

                    // Setting the maximum interval of timeout to 20 seconds
                    urlConnection.setConnectTimeout((int) TimeUnit.SECONDS
                            .toMillis(20));
                    // Setting the timeout to read the web page to 20 seconds
                    urlConnection.setReadTimeout((int) TimeUnit.SECONDS
                            .toMillis(20));

                    inputStream = urlConnection.getInputStream();

                    // Lines are joined without separators, so a reply of "42" followed by a
                    // newline becomes "42".
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    // Closing the input stream to save memory resources
                    in.close();
                    // Stays "" if the download failed at any step, which the parse below rejects.
                    strLatestID = sb.toString();
                    Log.i(getClass().getSimpleName(), "Latest Blog ID: " + strLatestID);
                    Log.i(getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);

                } catch (Exception e) {
                    // Writing exception to log
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the stream is released whether the read succeeded or
                    // failed.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // The reply must be a bare integer; surrounding spaces or any other text cause
                    // NumberFormatException, which is logged, and nothing is refreshed.
                    int latestservervalue = Integer.parseInt(strLatestID);
                    // checking the output to see if it is a valid number
                    if (latestservervalue == Float.NaN) {
                        Log.i(getClass().getSimpleName(), "Not valid value from the server.");
                        return null;
                    } else {
                        // Example: stored 120 and server 120 returns with no action; server 121
                        // passes and refresh is posted.
                        if (latestservervalue <= latestblogid) {
                            Log.i(getClass().getSimpleName(), "We already have the most recent items");
                            return null;
                        }

                        // refresh touches views, so it is posted to the main looper instead of
                        // running on this background thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                                refresh();
                            }
                        });
                    }

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is always null; the only effect of this task is the posted refresh.
            return null;

        }
    }

    /**
     * Reads blogs.xml from the app's private files, parses it with RetrieveBlogsXML.parseXML and
     * shows the items on the main thread. It then decides whether to refresh because of a version
     * change or to run the latest-id check. A missing file or any failure falls back to a network
     * refresh.
     */
    public class LoadCachedFilesTask extends AsyncTask<String,Void,String> {

        private BlogsFragment fragment;

        public LoadCachedFilesTask (BlogsFragment fragment){
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String... params) {


            try {

                // getActivity can be null once the fragment is detached; the NullPointerException
                // that follows is caught below and turned into a refresh.
                File cachedFile = getActivity().getFileStreamPath("blogs.xml");

                // No cache yet, as on a first run, so the posts come from the network and the rest
                // of the task is skipped.
                if (cachedFile.exists() == false) {
                    Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Refresh!");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                            refresh();
                        }
                    });

                    return null;
                }

                // Opens the same private file by name that the existence check above looked at.
                FileInputStream fIn = getActivity().openFileInput("blogs.xml");

                // Lines are joined back with '\n' so the parser gets the file's text with its line
                // breaks.
                BufferedReader r = new BufferedReader(new InputStreamReader(fIn));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }

                // Closing the FileInputStream also ends the reader built on it.
                fIn.close();

                // This two-argument constructor is used only to call parseXML, with no delegate,
                // tracker or network request.
                RetrieveBlogsXML retrieveXML = new RetrieveBlogsXML(getActivity(), strCategoryID);
                final List<Map<String, String>> finalItems = retrieveXML.parseXML(total.toString());

                // setFeedItems changes views, so the result is handled on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // A null parse result leaves the list as it was, but the version check
                        // still runs.
                        if (finalItems != null) {
                            setFeedItems(finalItems);
                        }

                        try {
                            // The installed app's versionCode is compared with the value stored
                            // under PREF_CURRENT_VERSION.
                            int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                            Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(versionCode));
                            String CURRVERSION_PARAM = "PREF_CURRENT_VERSION";

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String currentVersion = settings.getString(CURRVERSION_PARAM, "");
                            Log.i(getClass().getSimpleName(), CURRVERSION_PARAM + ": " + currentVersion);

                            // Example: stored "12" with versionCode 13 gives true, so the app
                            // refreshes and stores "13"; an empty stored value, as on a first run,
                            // also counts as new.
                            boolean bNewVersion = (currentVersion.equalsIgnoreCase("")) || (Integer.parseInt(currentVersion) < versionCode);

                            // A new version always fetches from the network once; otherwise the
                            // cheaper latest-id check decides.
                            if (bNewVersion) {
                                Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");
                                refresh();
                                // apply writes in the background, so the new version is recorded
                                // without blocking the main thread.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(CURRVERSION_PARAM, String.valueOf(versionCode));
                                editor.apply();
                            } else {
                                //retrieve the latest xml from server to see if we have the most recent data.
                                new CheckForNewItems(activity).execute(mURL_XML_LatestID);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                            // Only a missing package ends up here; the list stays as loaded from
                            // the cache.
                            ex.printStackTrace();
                        }

                    }
                });

            } catch (Exception e) {
                // A read or parse failure of the cache falls back to a fresh download.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Builds the rows: an optional live-event row first, then an optional survey row, then one row
     * per post. The first post gets the feature layout when it has a picture. It keeps the array
     * references taken from FeedAccount at construction.
     */
    public class BlogsListingRowAdapter extends BaseAdapter {

        private Activity activity;
        /**
         * These are the arrays current at construction; setFeedItems replaces them and therefore
         * builds a new adapter each time.
         */
        private String[] titleArray;
        private String[] dateArray;
        private String[] imageURLArray;
        /**
         * Decided once per adapter; onItemClick recomputes the same checks, so they must agree for
         * clicks to land on the right row.
         */
        private boolean bShowEvent = false;
        private boolean bShowSurvey = false;

        public BlogsListingRowAdapter(Activity a) {
            activity = a;
            titleArray = FeedAccount.getInstance().getTitleArray();
            dateArray = FeedAccount.getInstance().getDateArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();

            // showLiveEventRow reads itemIAP, so the event row appears only in adapters built
            // after queryComplete has set event_name and while the event has not ended.
            bShowEvent = showLiveEventRow();
            // These calls write the outer survey fields, which showSurveyRow reads just below.
            sOwnerSurvey = PreferenceManager.getDefaultSharedPreferences(a).getString("OWNER_SURVEY", "");
            sOwnerSurveyText = PreferenceManager.getDefaultSharedPreferences(a).getString("SURVEY_TEXT", "");
            bShowSurvey = showSurveyRow();

            // Created only once and then shared through the outer field with later adapters.
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Only a null array yields the single no-items row; an empty array yields just the
            // extra rows.
            int numItems;
            if (titleArray == null)
                numItems = 1;
            else
                numItems = titleArray.length;
            // Example: 10 posts plus an event row and a survey row gives 12.
            if (bShowEvent) {
                numItems+=1;
            }
            if (bShowSurvey) {
                numItems+=1;
            }

            return numItems;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position alone; no data object is returned.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new view for every call without reusing convertView. It shifts the position
         * down by one for each extra row shown, so the post index comes out right.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {

                // Preferences are read on every call, so survey text and blog title changes show
                // on the next redraw.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                //Get owner info
                sOwnerSurvey = prefs.getString("OWNER_SURVEY", "");
                // Refreshes the survey row text from preferences.
                sOwnerSurveyText = prefs.getString("SURVEY_TEXT", "");

                // The feature title prefers titleOverride and falls back to the BLOG_TITLE
                // preference, then to the BlogTitle resource below.
                String strTitle = "";
                if (titleOverride!=null && !titleOverride.equalsIgnoreCase("")) {
                    strTitle = titleOverride;
                } else {
                    strTitle = prefs.getString("BLOG_TITLE", "");
                }
                Log.v(getClass().getSimpleName(), "BLOG_TITLE:" + strTitle);

                // Example with an event row: position 0 becomes -1 and draws the event, and
                // position 1 becomes 0 and moves on to the survey or the first post.
                if (bShowEvent) {
                    position-=1;
                    if (position==-1){
                        // The event name, second line and picture all come from itemIAP.
                        view = inflater.inflate(R.layout.live_event_row, parent, false);

                        ((TextView) view.findViewById(R.id.titleTextView)).setText(itemIAP.get("event_name"));

                        TextView liveEventSecondLine = (TextView) view.findViewById(R.id.liveEventSecondLine);

                        // While the event is live the second line invites listening; otherwise it
                        // shows the start time.
                        if (bLiveEventNow) {
                            liveEventSecondLine.setText("Listen Now");
                        } else {
                            // event_start must match the strict pattern "EEE, d MMM yyyy HH:mm:ss
                            // z"; a ParseException is caught at the end of getView and logged.
                            String start = itemIAP.get("event_start");
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                            sdf.setLenient(false);

                            Date qEventStart;
                            qEventStart = sdf.parse(start);
                            // Rewritten as weekday, full month, day and 12-hour time with AM/PM,
                            // in the US locale.
                            SimpleDateFormat eventstartdateparser = new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US);
                            String startdateformatted = eventstartdateparser.format(qEventStart);
                            String startsText = "Starts: " + startdateformatted;
                            liveEventSecondLine.setTextSize(14);
                            liveEventSecondLine.setText(startsText);
                        }
                        // The spinner next to the image is shown until DownloadImageTask fills it.
                        ImageView eventImageView = (ImageView) view.findViewById(R.id.thumbImageView);
                        if (eventImageView != null) {
                            View parentView = (View) eventImageView.getParent();
                            if (parentView != null) {
                                ProgressBar pgsBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
                                if (pgsBar != null) {
                                    pgsBar.setVisibility(View.VISIBLE);
                                }
                            }
                            new DownloadImageTask(eventImageView).execute(itemIAP.get("event_pic"));
                        }

                        //Set timer to handle start or end of event
                        if (!LiveEventTask.isEventLive(itemIAP)) {
                            // Before the event the timer fires at its start, during the event at
                            // its end. Each redraw of this row reschedules the timer and replaces
                            // the previous one.
                            scheduleEventRefresh(itemIAP.get("event_start"));
                        } else {
                            scheduleEventRefresh(itemIAP.get("event_end"));
                        }

                        // Returns early so the post code below does not also run for this row.
                        return view;
                    }
                }

                // Runs after the event shift. Example with both extra rows: position 1 becomes 0
                // above, then -1 here, and draws the survey.
                if (bShowSurvey) {
                    position-=1;
                    if (position==-1){
                         // Shows the survey text stored in preferences.
                         view = inflater.inflate(R.layout.survey_row, parent, false);
                        ((TextView) view.findViewById(R.id.titleTextViewSurvey)).setText(sOwnerSurveyText);
                        return view;
                    }
                }

                // No post data, so the single no-items row is drawn whatever the position.
                if (titleArray == null || titleArray.length == 0){
                    view = inflater.inflate(R.layout.no_items_listing_row, parent, false);
                    return view;
                } else {
                    // After the shifts, position indexes the FeedAccount arrays directly.
                    String sURL = imageURLArray[position];
                    // Only the first post, and only when it has a picture, uses the large feature
                    // layout; every other post uses the regular row.
                    if (position==0 && sURL!=null && !sURL.equalsIgnoreCase("")) {
                        view = inflater.inflate(R.layout.blogs_list_feature, parent, false);
                        // Get Original Image not thumbnail
                        sURL = sURL.replace("-s.jpg",".jpg");

                        // The feature row shows the blog title and also stores it in FeedAccount
                        // for later screens.
                        TextView blogTitle = (TextView) view.findViewById(R.id.blogTitle);
                        if (!strTitle.equalsIgnoreCase("")) {
                            blogTitle.setText(strTitle);
                            FeedAccount.getInstance().setBlogTitle(strTitle);
                        } else {
                            blogTitle.setText(getResources().getString(R.string.BlogTitle));
                            FeedAccount.getInstance().setBlogTitle(getResources().getString(R.string.BlogTitle));
                        }

                        // Set the background color so that the title stays on top
                        String monetizeSecColor = prefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));
                        // The stored color is hex digits without '#'; for example "336699" becomes
                        // "#336699". An unparseable value throws IllegalArgumentException, which
                        // is logged, and the title keeps the layout's background.
                        if (!monetizeSecColor.equalsIgnoreCase("")){
                            try {
                                //parsing of color
                                blogTitle.setBackground(new ColorDrawable(Color.parseColor("#" +  monetizeSecColor)));
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                    } else {
                        // Regular row with a date line under the title.
                        view = inflater.inflate(R.layout.blogs_list_row, parent, false);
                        TextView dateView = (TextView) view.findViewById(R.id.dateTextView);
                        // pubDate is parsed with the pattern "EEE, d MMM yyyy HH:mm z" and shown
                        // as "MMM dd, yyyy".
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);

                        dateView.setText(DateFormat.format("MMM dd, yyyy", sdf.parse(dateArray[position])).toString());
                        // An empty dateColor resource keeps the layout's own color; otherwise the
                        // value must be accepted by Color.parseColor.
                        if (!getResources().getString(R.string.dateColor).equals("")) {
                            dateView.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
                        }

                    }

                    //Common code
                    TextView titleView = (TextView) view.findViewById(R.id.titleTextView);
                    // Both layouts use the same titleTextView id, so one line sets the title for
                    // either.
                    titleView.setText(titleArray[position]);

                    // With a picture the spinner and frame are shown and the image is fetched in
                    // the background; without one the frame is removed so the text takes its
                    // space.
                    if (sURL!=null && !sURL.equalsIgnoreCase("")) {

                        // Both post layouts must contain thumbImageView, whose parent holds the
                        // spinner.
                        View parentView = (View) view.findViewById(R.id.thumbImageView).getParent();
                        if (parentView!=null) {
                            ProgressBar pgsBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
                            if (pgsBar!=null) {
                                pgsBar.setVisibility(View.VISIBLE);
                            }
                        }

                        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.thumbImageViewFrame);
                        if (frameLayout!=null) {
                            frameLayout.setVisibility(View.VISIBLE);
                        }

                        ImageView thumb_image = (ImageView) view.findViewById(R.id.thumbImageView);

                        // download the image in the background
                        new DownloadImageTask(thumb_image).execute(sURL);

                    } else {
                        // GONE, not INVISIBLE, so the empty frame takes no room in the row.
                        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.thumbImageViewFrame);
                        if (frameLayout!=null) {
                            frameLayout.setVisibility(View.GONE);
                        }
                    }

                    // Dark theme applies only to post rows: white titles on a black background.
                    if (bDarkTheme) {
                        titleView.setTextColor(Color.WHITE);
                        view.setBackgroundColor(Color.BLACK);
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

    }

    /**
     * Maps a tap back to a row in the same order as the adapter: event row, survey row, then
     * posts. A tap on a post records its index in FeedAccount and opens BlogActivity. While there
     * are no posts every tap is ignored, even on the event or survey rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

        if (FeedAccount.getInstance().getItemIDArray() == null || FeedAccount.getInstance().getItemIDArray().length == 0) {
            return;
        } else {

            // Checked again here rather than taken from the adapter, so it must give the same
            // answer the adapter had when it was built.
            if (showLiveEventRow()) {
                position-=1;
                if (position==-1) {

                    // Only a live event that is already purchased goes straight to the player;
                    // every other case opens the event splash screen.
                    if (LiveEventTask.isEventLive(itemIAP)) {
                        if (bPurchasedIAP) {
                            launchEvent();
                        } else {
                            showSplash();
                        }
                    } else {
                        showSplash();
                    }

                    return;
                }
            }

            // Same shift as the adapter: with both extra rows, a tap on position 1 is the survey.
            if (showSurveyRow()) {
                position-=1;
                if (position==-1){
                    //Show Survey
                    launchSurvey();
                    return;
                }
            }

            Log.v(getClass().getSimpleName(), "Blog ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
            Log.v(getClass().getSimpleName(), "Title: " + FeedAccount.getInstance().getTitleArray()[position]);
            Log.v(getClass().getSimpleName(), "Date/Time: " + FeedAccount.getInstance().getDateArray()[position]);

            // BlogActivity reads the chosen post from FeedAccount using these indices.
            FeedAccount.getInstance().setSelectionIndex(position);
            FeedAccount.getInstance().setCurrentIndex(position);

            //Launch Blog Page
            startActivity(new Intent(getActivity(), BlogActivity.class));
            return;
        }

    }

    /**
     * Smooth scroll back to the first row; it does nothing before the view exists.
     */
    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

    public void setCategoryId(String categoryId) {
        strCategoryID = categoryId;
    }

    public String getCategoryId() {
        return strCategoryID;
    }

    /**
     * Also sets titleOverride, so the feature row shows the category name instead of the
     * BLOG_TITLE preference.
     */
    public void setCategory(String strCategoryName){
        strCategory=strCategoryName;
        titleOverride = strCategory;
    }

    public String getCategory(){
        return strCategory;
    }

    /**
     * True when tab1 is "categories", or when more than one of tab1 to tab5 begins with "blogs".
     * Example: tab1 "blogs" and tab3 "blogs2" give a count of 2, which is true.
     */
    private boolean isMultipleBlogs() {

        boolean bResult = false;

        if (getResources().getString(R.string.tab1).equals("categories")){
            bResult = true;
        } else {
            int iNumber = 0;

            if (getResources().getString(R.string.tab1).startsWith("blogs")) {
                iNumber++;
            }
            if (getResources().getString(R.string.tab2).startsWith("blogs")) {
                iNumber++;
            }
            if (getResources().getString(R.string.tab3).startsWith("blogs")) {
                iNumber++;
            }
            if (getResources().getString(R.string.tab4).startsWith("blogs")) {
                iNumber++;
            }
            if (getResources().getString(R.string.tab5).startsWith("blogs")) {
                iNumber++;
            }

            if (iNumber > 1) {
                return true;
            }
        }

        return bResult;
    }

    /**
     * Only runs when the bLiveEvent resource is "Y" and no event is loaded. The address comes from
     * the OWNER_LIVE_EVENT preference, or else from the url_getLiveEvents template with USERID and
     * USERNAME replaced by the userid and username resources.
     */
    private void handleLiveEvent(){

        if (getResources().getString(R.string.bLiveEvent).equalsIgnoreCase("Y")) {
            if (itemIAP == null) {
                String urlgetLiveEvent = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_LIVE_EVENT", "");
                if (urlgetLiveEvent == null || urlgetLiveEvent.equalsIgnoreCase("")) {
                    urlgetLiveEvent = new String(getResources().getString(R.string.url_getLiveEvents)).replace("USERID", getResources().getString(R.string.userid)).replace("USERNAME", getResources().getString(R.string.username));
                }
                Log.v(getClass().getSimpleName(), "Live Event RSS URL: " + urlgetLiveEvent);
                // LiveEventTask reports back through retrieveIAP.
                new LiveEventTask(this).execute(urlgetLiveEvent);
            }
        }
    }

    /**
     * Stores the event map and binds to the billing service; the purchase query runs only after
     * mServiceConn reports the connection.
     */
    @Override
    public void retrieveIAP(Map<String, String> feedItemIAP) {

        this.itemIAP = feedItemIAP;

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is set because the service is bound with an implicit action.
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect it wraps the binder and queries the event's product id in a background task,
     * whose result comes to queryComplete, which also unbinds this connection.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so no later code uses a service that has gone away.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // The product id comes from the event map that retrieveIAP stored before binding.
            String id = itemIAP.get("id");

            QueryBillingTask qbTask = new QueryBillingTask(activity);
            qbTask.execute(new BillingParameters(id, getActivity().getPackageName(), mService));

        }
    };

    /**
     * Handles the billing query result. It unbinds, requires title, description and price in the
     * JSON, copies them into itemIAP and refreshes so the event row appears. It then prompts to
     * listen or shows the splash, depending on purchase state and whether the event is live.
     */
    @Override
    public void queryComplete(final Integer statusCode, final JSONObject json) {

        if (mServiceConn != null) {
            // The connection is released as soon as the answer arrives; this method does not use
            // the service again.
            getActivity().unbindService(mServiceConn);
        }


        // A null or incomplete answer leaves itemIAP without event_name, so showLiveEventRow stays
        // false and no event row is drawn.
        if (json == null) {
            Log.i(getClass().getSimpleName(), "ERROR: json was null in queryComplete");
            return;
        } else {
            try {
                if (!json.has("title")) {
                    Log.i(getClass().getSimpleName(), "ERROR: json doesn't have TITLE ");
                    return;
                } else if (!json.has("description")) {
                    Log.i(getClass().getSimpleName(), "ERROR: json doesn't have DESCRIPTION ");
                    return;
                } else if (!json.has("price")) {
                    Log.i(getClass().getSimpleName(), "ERROR: json doesn't have PRICE ");
                    return;
                }

                String eventName = json.getString("title");
                // Only the text before the first '(' is kept; for example "Spring Concert (Radio)"
                // becomes "Spring Concert ".
                String[] splitted = eventName.split("[\\(]");

                itemIAP.put("event_name", splitted[0]);
                itemIAP.put("event_desc", json.getString("description"));
                itemIAP.put("event_price", json.getString("price"));

                // The refresh rebuilds the adapter, which now sees event_name and adds the event
                // row.
                refresh();

                // bLiveEventNow is only set to true here, never cleared, so a later end is picked
                // up by the timer's recheck.
                boolean bEventLive = LiveEventTask.isEventLive(itemIAP);
                if (bEventLive) {
                    bLiveEventNow = true;
                }

                //Need to check if it was purchased
                //2 = purchased
                if (statusCode == 2) {
                    // Status code 2 marks a purchased item; the flag lets taps on a live event
                    // open the player directly.
                    Log.i(getClass().getSimpleName(), "Event has already been purchased");
                    bPurchasedIAP = true;
                    itemIAP.put("event_purchased", "Y");

                    // Purchased and live: ask whether to listen now.
                    if (bEventLive) {
                        promptEvent();
                    }

                } else {
                    // Live but not purchased: go straight to the splash screen to offer the
                    // purchase.
                    if (bEventLive) {
                        showSplash();
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Opens LiveEventActivity with every event field as an extra; request code 1 brings the result
     * back to onActivityResult. It does nothing without event data.
     */
    private void showSplash(){
        if (itemIAP == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), LiveEventActivity.class);
        intent.putExtra("id", itemIAP.get("id"));
        intent.putExtra("event_name",itemIAP.get("event_name"));
        intent.putExtra("event_desc",itemIAP.get("event_desc"));
        intent.putExtra("event_pic",itemIAP.get("event_pic"));
        intent.putExtra("event_background",itemIAP.get("event_background"));
        intent.putExtra("event_text_color",itemIAP.get("event_text_color"));
        intent.putExtra("event_price",itemIAP.get("event_price"));
        intent.putExtra("event_url",itemIAP.get("event_url"));
        intent.putExtra("event_start",itemIAP.get("event_start"));
        intent.putExtra("event_end",itemIAP.get("event_end"));
        intent.putExtra("event_purchased",itemIAP.get("event_purchased"));

        startActivityForResult(intent, 1);
    }

    /**
     * Asks whether to listen, and only while the event is live and loaded; "Yes" opens the player
     * and "No" just closes the dialog.
     */
    private void promptEvent(){
        if (itemIAP == null) {
            return;
        }

        if (!bLiveEventNow) {
            return;
        }

        AlertDialog.Builder builder;
        // The Material light alert theme is used from Lollipop on; older versions get the default
        // dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(itemIAP.get("event_name"))
                .setMessage("Would you like to listen to the event?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchEvent();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();


    }

    /**
     * Handles the result of showSplash (request code 1). A "function" extra of "launchEvent" means
     * the purchase went through, so the event is marked purchased, the list is refreshed and the
     * player opens if the event is live.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: {
                // If the request went well (OK)
                if (resultCode == Activity.RESULT_OK && data != null) {

                    Log.i(getClass().getSimpleName(), "Returned from Activity with Intent");

                    Bundle extras = data.getExtras();
                    // The splash screen returns its requested action in the "function" extra; any
                    // value other than "launchEvent" is only logged.
                    String sFunction = extras.getString("function");

                    switch(sFunction){

                        case "launchEvent":
                            bPurchasedIAP=true;
                            // Recorded in the map so later splash screens receive event_purchased
                            // "Y".
                            itemIAP.put("event_purchased", "Y");
                            bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
                            refresh();
                            if (bLiveEventNow) {
                                launchEvent();
                            }
                            break;
                        default:
                            Log.i(getClass().getSimpleName(), "NO FUNCTION DEFINED for onActivityResult");

                    }

                }
                break;
            }

        }
    }

    /**
     * Loads the event into the radio FeedAccount as a one-entry playlist of id, name, stream
     * address and picture, selects entry 0 and opens the player in live mode.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an open player instead of stacking another.
     */
    public void launchEvent(){

        if (itemIAP == null) {
            return;
        }

        com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

        com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = itemIAP.get("id");
        com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = itemIAP.get("event_name");
        com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = itemIAP.get("event_url");
        com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = itemIAP.get("event_pic");

        com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

        startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
                .putExtra("accttype", "listenlive")
                .putExtra("btnBack", getResources().getString(R.string.liveEvent))
                .putExtra("origin", this.getClass().getSimpleName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );

    }

    /**
     * Timer callback for an event's start or end. It runs on the Timer's own thread and posts its
     * work to the main thread because that work changes views.
     */
    private class EventTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i(getClass().getSimpleName(), "EventTimerTask - Run at " + new Date());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // The Timer is finished once it fires, so it is cancelled and cleared; a later
                    // scheduleEventRefresh creates a fresh one.
                    mEventTimer.cancel();
                    mEventTimer = null;
                    // Recomputed from the event times, so this turns true at the start and false
                    // at the end.
                    bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
                    // The refresh rebuilds the list, which redraws the event row with its new
                    // state and schedules the next boundary, or removes the row once the event has
                    // ended.
                    refresh();
                    promptEvent();
                    if (bLiveEventNow){
                        // A notification is posted only at the start, when the event has just gone
                        // live.
                        notifyLiveEvent();
                    }
                }
            });
        }
    }

    /**
     * A fixed id, so a second notification replaces the first instead of adding another.
     */
    public static final int NOTIFICATION_ID_LIVE_EVENT=50;

    /**
     * Cancels any pending timer and schedules EventTimerTask for the given time, which uses the
     * same strict pattern as the event row. java.util.Timer runs a task whose time is already past
     * right away.
     */
    private void scheduleEventRefresh(String liveEventDateTime){

        try {
            //Cancel Any Previous Timer
            if (mEventTimer!=null){
                mEventTimer.cancel();
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            sdf.setLenient(false);
            Date dDateTo = null;

            // A null or unparseable time throws here and is logged, so the old timer stays
            // cancelled and no new one is set.
            dDateTo = sdf.parse(liveEventDateTime);

            EventTimerTask eventTask = new EventTimerTask();
            mEventTimer = new Timer();
            mEventTimer.schedule(eventTask, dDateTo);

            Log.i(getClass().getSimpleName(),  "Schedule Event Refresh for "  + dDateTo.toString());


        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts a notification on the "liveevent" channel whose tap opens MainActivity as a launcher
     * intent. Notification.Builder with a channel id needs Android 8.0 or later. It does nothing
     * without event data.
     */
    private void notifyLiveEvent(){
        if (itemIAP == null) {
            return;
        }

        String title = itemIAP.get("event_name");
        String text = "Listen Now";

        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_IMMUTABLE means the intent's contents cannot be changed by whoever fires it.
        PendingIntent intent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;


            notification = new Notification.Builder(getActivity(),"liveevent")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(intent)
                    .setContentText(getResources().getString(R.string.app_name)).build();


        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID_LIVE_EVENT, notification);

    }

    /**
     * The event row is shown only when the event has a non-empty name and LiveEventTask says it
     * has not ended; any exception counts as hidden.
     */
    private boolean showLiveEventRow(){
        boolean bShow = false;
        try {
            if (itemIAP != null && itemIAP.get("event_name") != null && !itemIAP.get("event_name").equalsIgnoreCase("")) {
                //Check to see if the event has ended
                boolean bEventEnded = LiveEventTask.hasEventEnded(itemIAP);
                if (bEventEnded) {
                    bShow = false;
                } else {
                    bShow = true;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bShow;
    }

    /**
     * The survey row needs both the survey address and its text to be non-empty.
     */
    private boolean showSurveyRow() {
        boolean bShow = false;
        try {
            if (sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("") && sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")) {
                bShow = true;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bShow;
    }

    /**
     * Creates the survey SDK object lazily and opens the survey with request code 0, which
     * onActivityResult does not handle. It then logs a "Launch Survey" event labelled with the
     * survey text.
     */
    private void launchSurvey(){
        if (surveyMonkey == null) {
            surveyMonkey = new SurveyMonkey();
        }
        surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, new JSONObject());

        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Launch Survey")
                .setLabel(sOwnerSurveyText)
                .build());
    }

    /**
     * Network result from RetrieveBlogsXML. It updates the list and recreates the banner only if
     * onDestroy or an earlier failure left it null.
     */
    @Override
    public void finishedBlogsXML(List<Map<String, String>> feedItemList) {

        setFeedItems(feedItemList);
        if (bannerAd==null){
            bannerAd=new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        }
    }
}
