/*
 * Shows a grid of blog categories, optionally preceded by a survey row and an image slider of
 * recent posts, and keeps it in step with two remote XML feeds. At creation a background task
 * reads the cached categories.xml, parses it and hands the list to setFeedItems. setFeedItems
 * fills the shared FeedAccount arrays, adds cover pictures from the cached blogs.xml and builds
 * the grid adapter. Then either an app update forces a full refresh, or the server's latest blog
 * id is fetched and a refresh runs only when it is newer. A refresh downloads both feeds, rewrites
 * both cache files and returns through setFeedItems on the main thread. The grid adapter, the
 * click handler and the slider adapter all read the FeedAccount arrays and the survey and slider
 * flags, so their position offsets must agree.
 */
package com.lorrolor.categories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.BlogsActivity;
import com.lorrolor.BlogActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as its own grid item click listener and pull-to-refresh listener, and is registered as
 * the page change listener of the slider pager, whose three page callbacks below are empty.
 */
public class CategoriesFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
    /**
     * Private app file holding the last downloaded categories feed; LoadCachedFilesTask reads it
     * at startup and DownloadRSSTask overwrites it on each successful categories download.
     */
    public static final String cacheFilename = "categories.xml";
    /**
     * Preference key of the counter that limits automatic survey launches; autoLaunchSurvey reads
     * and increments it.
     */
    public static final String SURVEY_COUNT_TAG = "SURVEY_COUNT";
    /**
     * Height in raw pixels for the survey row and its hidden companion cell, written straight into
     * layout params with no density scaling.
     */
    private final int SURVEY_ROW_HEIGHT = 225;
    /**
     * Applied separately as connect timeout and read timeout on every feed request, so a single
     * slow request can take longer than this in total before failing.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Filled lazily by whichever adapter constructor runs first and then shared by both adapters.
     */
    private LayoutInflater inflater = null;
    private GridView itemsListView;
    private LoadBannerTask bannerAd;
    private ProgressBar loadingBar;
    /**
     * The categories URL is built from a resource template in onCreateView; the blogs URL and the
     * latest-id URL come from preferences and are empty strings when unset.
     */
    private String mURL_XML_Cats = null;
    private String mURL_XML_Blogs = null;
    private String mURL_XML_LatestID = null;
    /**
     * Id from the first titled item of the cached blogs feed, set by setCategoryPictures only
     * while it is still zero; CheckForNewItems compares the server's latest id against it, so zero
     * means any positive id triggers a refresh.
     */
    private int latestblogid = 0;
    /**
     * Survey identifier and prompt text are reloaded from preferences at the end of every parseXML
     * call; the survey row, taps on it and automatic launches all need both to be non-empty.
     */
    private String sOwnerSurvey = "";
    private String sOwnerSurveyText = "";
    private SurveyMonkey surveyMonkey = null;
    private Tracker myTracker;
    /**
     * True when the slider id resource is non-empty; it adds two leading grid cells for the slider
     * and turns pull-to-refresh off.
     */
    private boolean bSlider = false;
    private ExtendedViewPager pagerView = null;
    /**
     * Caps both the number of slider pages and the number of blog items copied when a slide is
     * tapped; onCreateView overwrites it from a resource.
     */
    private int MAX_ITEMS_SLIDER = 5;
    private static final int AUTOSCROLL_SECS = 4;
    /**
     * Blog items parsed for the slider by loadSliderContent; TouchImageAdapter reads them for its
     * page count, images and tap handling.
     */
    private List<Map<String, String>> itemsBlogs = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.categories, container, false);

        super.onCreate(savedInstanceState);

        // The template's USERID and USERNAME tokens are replaced with resource values; a template
        // without those tokens passes through unchanged.
        mURL_XML_Cats = new String(getResources().getString(R.string.url_getCategories));
        mURL_XML_Cats = mURL_XML_Cats.replace("USERID", String.valueOf(getResources().getString(R.string.userid)));
        mURL_XML_Cats = mURL_XML_Cats.replace("USERNAME", String.valueOf(getResources().getString(R.string.username)));
        Log.v(getClass().getSimpleName(), "Categories RSS URL:" + mURL_XML_Cats);

        // Both blog URLs are only read here and must already be in default preferences; if missing
        // they stay empty and any download that uses them fails.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mURL_XML_Blogs = preferences.getString("URL_GETBLOGS", "");
        Log.v(getClass().getSimpleName(), "Blogs RSS URL:" + mURL_XML_Blogs);

        mURL_XML_LatestID = preferences.getString("URL_GETLATESTBLOGID", "");
        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);

        loadingBar     = (ProgressBar)fragView.findViewById(R.id.listProgressBar);
        itemsListView = (GridView) fragView.findViewById(R.id.gridView);
        // The progress bar stays visible until setFeedItems hides it, after cached or downloaded
        // data arrives or a download fails.
        loadingBar.setVisibility(View.VISIBLE);

        bSlider = !getResources().getString(R.string.categoriesSliderId).equalsIgnoreCase("");

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.ptr_layout);

        // With the slider shown, the swipe gesture no longer calls onRefresh, so reloads come only
        // through refresh(), for example from the startup task or CheckForNewItems.
        if (bSlider) {
            swipeRefreshLayout.setEnabled(false);
            if (getActivity() != null) {
                // The resource must hold a plain integer; otherwise parseInt throws and view
                // creation fails.
                MAX_ITEMS_SLIDER = Integer.parseInt(getActivity().getResources().getString(R.string.categoriesSliderMaxItems));
            }
        } else {
            swipeRefreshLayout.setOnRefreshListener(this);
        }
        myTracker = ((AnalyticsApplication)getActivity().getApplication()).getDefaultTracker();
        // Loading starts from the cache on a background thread; the grid stays empty under the
        // spinner until that task posts its results back to the main thread.
        new LoadCachedFilesTask(this).execute();

        return fragView;
    }

    /**
     * A no-argument overload, separate from the empty ViewPager callback onPageSelected(int): it
     * sets the action bar title, starts or re-shows the banner ad and sends a screen view and a
     * "Categories" event to analytics.
     */
    public void onPageSelected()
    {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        // The banner task is built once, here or at the end of parseXML, and on later calls is
        // only made visible again; onDestroy clears it so the next call builds a fresh one.
        if (bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else {
            bannerAd.makeSureAdViewIsVisible();
        }

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Categories").setLabel(null).build());
    }

    /**
     * Compacts the three FeedAccount arrays, keeping in their original order only the entries
     * whose picture URL is non-null and non-empty; one pass counts survivors to size the new
     * arrays and a second copies them. Example: ids [1, 2, 3] with pictures [a, "", b] become ids
     * [1, 3] with pictures [a, b]. If anything throws, such as unset or shorter title and picture
     * arrays, the setters are never reached and the arrays keep their previous contents.
     */
    private void removeBlankCategories() {
        try {
            int newlength = 0;
            for(int i = 0; i < FeedAccount.getInstance().getItemIDArray().length; i++) {
                if (FeedAccount.getInstance().getPicArray()[i] != null &&
                    !FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")) {
                    newlength++;
                }
            }

            String[] newItemIDArray = new String[newlength];
            String[] newTitleArray = new String[newlength];
            String[] newPicArray = new String[newlength];
            int j = 0;
            for(int i = 0; i < FeedAccount.getInstance().getItemIDArray().length; i++) {
                if (FeedAccount.getInstance().getPicArray()[i] != null &&
                    !FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")) {
                    newItemIDArray[j] = FeedAccount.getInstance().getItemIDArray()[i];
                    newTitleArray[j] = FeedAccount.getInstance().getTitleArray()[i];
                    newPicArray[j] = FeedAccount.getInstance().getPicArray()[i];
                    j++;
                }
            }
            // The three setters run only after both loops finish, so the arrays are swapped only
            // when the whole copy succeeds.
            FeedAccount.getInstance().setItemIDArray(newItemIDArray);
            FeedAccount.getInstance().setTitleArray(newTitleArray);
            FeedAccount.getInstance().setPicArray(newPicArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns categories XML into one map per item element, keyed by child tag name, and keeps only
     * items with a non-empty categoryid. After parsing it starts the banner if none exists and
     * reloads the survey fields from preferences. It is called from the background threads of
     * LoadCachedFilesTask and DownloadRSSTask, so the survey fields are current before
     * setFeedItems builds the adapter that checks showSurveyRow.
     */
    private List<Map<String, String>> parseXML(String xml) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();
        List<Map<String, String>> itemlist = null;
        Map<String, String> currentItem = null;
        Map<String, String> channelinfo = null;
        // lastTag holds the name of the previous parser event, so a TEXT event, whose own name is
        // null, is stored under the start tag just before it; <categoryid>7</categoryid> gives
        // "categoryid" → "7". After a text event lastTag becomes null, which the TEXT branch
        // checks.
        String lastTag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    itemlist = new ArrayList<Map<String, String>>();
                    channelinfo = new HashMap<String, String>();
                    break;
                case XmlPullParser.START_TAG:
                    // Attributes inside an open item are stored in the item map under lastTag +
                    // ":" + attribute name; outside any item they go into channelinfo under the
                    // current tag name + ":" + attribute name.
                    if (currentItem!=null) {
                        for (int i=0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(null, attributeName);
                            currentItem.put(lastTag + ":" + attributeName, attributeValue);
                        }
                    } else {
                        for (int i=0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(null, attributeName);
                            channelinfo.put(name + ":" + attributeName, attributeValue);
                        }
                    }
                    // Items are not nested: an <item> start while one is already open is ignored,
                    // and the first </item> closes the open item.
                    if (name.equalsIgnoreCase("item") && currentItem == null) {
                        currentItem = new HashMap<String, String>();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("item") && currentItem != null){
                        // An item is added only if its categoryid text is present and non-empty;
                        // an item with just a category title is discarded, and the map is dropped
                        // either way.
                        if (itemlist!=null && currentItem.get("categoryid")!=null && !currentItem.get("categoryid").equalsIgnoreCase("")) {
                            itemlist.add(currentItem);
                        }
                        currentItem = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (lastTag!=null && currentItem!=null && !parser.isWhitespace()) {
                        currentItem.put(lastTag, parser.getText());
                    }
                    // Outside items only the first non-whitespace text seen for each tag is kept
                    // in channelinfo and logged; channelinfo is not part of the returned result.
                    if (currentItem==null && channelinfo.get(lastTag)==null) {
                        try {
                            if (!parser.isWhitespace()) {
                                Log.i(getClass().getSimpleName(), "Tag Name: " + lastTag + " = " + parser.getText());
                                channelinfo.put(lastTag, parser.getText());
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
            lastTag = name;
        }
        // Starts the banner ad only if onPageSelected has not already done so.
        if (bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        }

        // Survey settings are stored in preferences by other code; empty defaults leave
        // showSurveyRow false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sOwnerSurvey = preferences.getString("OWNER_SURVEY", "");
        Log.v(getClass().getSimpleName(), "Survey Monkey:" + sOwnerSurvey);

        sOwnerSurveyText = preferences.getString("SURVEY_TEXT", "");
        Log.v(getClass().getSimpleName(), "Survey Text:" + sOwnerSurveyText);

        return itemlist;
    }

    @Override
    public void onPause() {
        // Forwards the fragment's pause to the banner, if one has been created.
        if (bannerAd != null) {
            bannerAd.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroys the banner and clears the field so a later onPageSelected or parse builds a new
        // one.
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Resumes the banner before the fragment's own resume, mirroring the order used in
        // onPause.
        if (bannerAd != null) {
            bannerAd.onResume();
        }
        super.onResume();
    }

    /**
     * Fills empty category picture slots in FeedAccount from the cached blogs.xml, using the image
     * of blog items that share the category's id, and records latestblogid on the way. It returns
     * without changes when the file is missing, unreadable or empty, and stops parsing early once
     * every category has a picture. It must run after setFeedItems has filled the id array and
     * before the adapter drops categories without pictures.
     */
    private void setCategoryPictures() throws XmlPullParserException, IOException
    {
        String blogsXML = "";
        try {
            if (getActivity().getFileStreamPath("blogs.xml").exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                blogsXML = builder.toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A read failure leaves blogsXML empty, so a missing or broken cache just means no
        // category pictures are added.
        if (blogsXML==null || blogsXML.equalsIgnoreCase(""))
            return;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(blogsXML));
        int eventType = parser.getEventType();
        List<Map<String, String>> itemlist = null;
        Map<String, String> currentItem = null;
        Map<String, String> channelinfo = null;
        String lastTag = "";

        // This loop follows the same lastTag and item rules as parseXML, but here the work is done
        // at each </item> instead of collecting a list.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    itemlist = new ArrayList<Map<String, String>>();
                    channelinfo = new HashMap<String, String>();
                    break;
                case XmlPullParser.START_TAG:
                    if (currentItem!=null) {
                        for (int i=0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(null, attributeName);
                            currentItem.put(lastTag + ":" + attributeName, attributeValue);
                        }
                    } else {
                        for (int i=0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(null, attributeName);
                            channelinfo.put(name + ":" + attributeName, attributeValue);
                        }
                    }
                    if (name.equalsIgnoreCase("item") && currentItem == null) {
                        currentItem = new HashMap<String, String>();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("item") && currentItem != null){
                        // Only blog items with a non-empty title are used for latestblogid and
                        // pictures; untitled items are skipped.
                        if (itemlist!=null && currentItem.get("title")!=null && !currentItem.get("title").equalsIgnoreCase("")) {
                            if (latestblogid == 0) {
                                // Only the first titled item in file order sets the id; a missing
                                // or non-numeric blogid throws out of this method, and
                                // setFeedItems catches that, leaving the remaining pictures unset.
                                latestblogid = Integer.parseInt(currentItem.get("blogid"));
                            }
                            String category = currentItem.get("categoryid");
                            // Blog items without a categoryid don't affect any picture and don't
                            // trigger the all-set check.
                            if (category != null && !category.equalsIgnoreCase("")) {
                                boolean hasAllPics = true;
                                for(int i = 0; i < FeedAccount.getInstance().getPicArray().length; i++) {
                                    // Because a slot is filled only while it is still empty, each
                                    // category takes the picture of the first matching blog item
                                    // in the file.
                                    if (FeedAccount.getInstance().getItemIDArray()[i].equalsIgnoreCase(category) && (FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase(""))) {
                                        // The picture URL is the fixed image host prefix plus the
                                        // item's image name, with "-s.jpg" changed to ".jpg", so
                                        // an image named "cover-s.jpg" becomes the host prefix
                                        // followed by "cover.jpg".
                                        FeedAccount.getInstance().getPicArray()[i] = "https://www.media-host.example/images/" + currentItem.get("image");
                                        FeedAccount.getInstance().getPicArray()[i] = FeedAccount.getInstance().getPicArray()[i].replace("-s.jpg", ".jpg");
                                    }
                                    if (FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")) {
                                        hasAllPics = false;
                                    }
                                }
                                // hasAllPics is true only when no slot in the whole array is still
                                // empty after this item; then the rest of the file is skipped.
                                if (hasAllPics) {
                                    Log.i(getClass().getSimpleName(), "All Pics have been set so return");
                                    return;
                                }
                            }
                        }
                        currentItem = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (lastTag!=null && currentItem!=null && !parser.isWhitespace()) {
                        currentItem.put(lastTag, parser.getText());
                    }
                    if (currentItem==null && channelinfo.get(lastTag)==null) {
                        try {
                            if (!parser.isWhitespace()) {
                                channelinfo.put(lastTag, parser.getText());
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
            lastTag = name;
        }
        return;
    }

    /**
     * Swipe-layout callback: the layout shows its own spinner, the grid is disabled so taps can't
     * hit stale positions, and setFeedItems re-enables it after the download.
     */
    public void onRefresh() {
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);
        new DownloadRSSTask(this).execute(mURL_XML_Cats);
    }

    /**
     * Programmatic counterpart of onRefresh that also switches on the swipe layout's spinner; the
     * view work is wrapped so a failure there, such as views not yet created, still lets the
     * download start.
     */
    public void refresh() {
        try {
            if (getView() != null) {
                ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
            }
            loadingBar.setVisibility(View.VISIBLE);
            itemsListView.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new DownloadRSSTask(this).execute(mURL_XML_Cats);
    }

    /**
     * Receives the parsed category list from the cache loader or from DownloadRSSTask, always on
     * the main thread. Null means the download or parse failed. Otherwise it rebuilds the
     * FeedAccount id, title and picture arrays from the list, attaches pictures, installs a new
     * grid adapter and stops both spinners.
     */
    public void setFeedItems(List<Map<String, String>> itemlist) {
        // On failure a network error dialog is shown, if the fragment is still attached, and the
        // grid is rebuilt from whatever FeedAccount already holds, so previously loaded categories
        // stay visible.
        if (itemlist == null) {
            if (getActivity() != null) {
                AlertDialog.Builder alertDialogBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Network Error");
                alertDialogBuilder.setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();
            }
            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);
            if (getView() != null) {
                ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
                CategoriesRowAdapter rowAdapter = new CategoriesRowAdapter(this);
                GridView listV = (GridView) getView().findViewById(R.id.gridView);
                listV.setAdapter(rowAdapter);
                listV.setOnItemClickListener(this);
            }
            return;
        }
        // Fresh arrays sized to the list replace the old ones; picture slots start null and are
        // filled only by setCategoryPictures, after which the adapter constructor drops entries
        // still lacking a picture.
        int count = itemlist.size();
        FeedAccount.getInstance().setItemIDArray(new String[count]);
        FeedAccount.getInstance().setTitleArray(new String[count]);
        FeedAccount.getInstance().setPicArray(new String[count]);

        for( int i = 0; i < count; i++ ) {
            Map<String, String> currentItem = itemlist.get(i);
            FeedAccount.getInstance().getItemIDArray()[i] = currentItem.get("categoryid");
            FeedAccount.getInstance().getTitleArray()[i] = currentItem.get("category");
        }
        // A failure while reading blog pictures is printed and the grid is still built with the
        // pictures found so far.
        try {
            setCategoryPictures();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adapter and click listener are set only while the fragment has a view; a result that
        // arrives after the view is gone still updates FeedAccount.
        if (getView() != null) {
            CategoriesRowAdapter rowAdapter = new CategoriesRowAdapter(this);
            if (itemsListView!=null) {
                itemsListView.setAdapter(rowAdapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }
        if (loadingBar!=null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if (getView() != null) {
            ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
        }
    }

    /**
     * Empty ViewPager callbacks; the slider pager registers this fragment as its listener, so page
     * changes have no effect here.
     */
    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageSelected(int arg0) {
    }


    /**
     * Grid adapter mapping positions to cells: two survey cells first when a survey is configured,
     * then two slider cells when the slider is on, then one cell per category. onItemClick applies
     * the same offsets, so any change to the cell layout must be matched there.
     */
    public class CategoriesRowAdapter extends BaseAdapter {
        private String[] titleArray;
        private String[] imageURLArray;
        private Fragment fragment = null;
        private boolean bShowSurvey = false;

        /**
         * Compacts the FeedAccount arrays before taking references to them, so it must be built
         * after setFeedItems has filled the arrays and set pictures; the survey flag is fixed at
         * construction.
         */
        public CategoriesRowAdapter(Fragment f) {
            removeBlankCategories();
            fragment = f;
            titleArray = FeedAccount.getInstance().getTitleArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();
            bShowSurvey =  showSurveyRow();
            if (inflater == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        /**
         * Example: three categories with both survey and slider on give 3 + 2 + 2 = 7 cells; with
         * neither on, 3.
         */
        public int getCount() {
            int ret = titleArray==null ? 0 : titleArray.length;
            if (bShowSurvey) {
                ret += 2;
            }
            if (bSlider) {
                ret += 2;
            }
            return ret;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Every call inflates a new view and ignores convertView. With survey and slider both on,
         * position 0 is the survey cell, 1 a hidden filler, 2 the slider, 3 another hidden filler,
         * and 4 onward are categories 0 onward.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                if (bShowSurvey) {
                    // The survey shift runs first, so slider and category positions below are
                    // counted after the two survey cells.
                    position -= 2;
                    if (position == -2) {
                        view = inflater.inflate(R.layout.survey_row, parent, false);
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        // The survey cell is stretched to the full grid width at the fixed survey
                        // height.
                        layoutParams.height = SURVEY_ROW_HEIGHT;
                        layoutParams.width = itemsListView.getWidth();
                        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextViewSurvey);
                        titleTextView.setText(sOwnerSurveyText);
                        return view;
                    }
                    if (position == -1){
                        view = inflater.inflate(R.layout.grid_item, parent, false);
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        layoutParams.height = SURVEY_ROW_HEIGHT;
                        // Hidden filler cell paired with the survey cell, given the same height.
                        view.setVisibility(View.GONE);
                        return view;
                    }
                }
                if (parent != null) {
                    // After the survey shift, positions 0 and 1 belong to the slider: 0 holds the
                    // pager and 1 a hidden filler of the same height.
                    if (bSlider && position >= 0 && position <= 1) {
                        if (position == 0) {

                            view = inflater.inflate(R.layout.categories_item_slider, parent, false);
                            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                            // The slider cell is square, with both sides equal to the grid's
                            // current width.
                            layoutParams.height = itemsListView.getWidth();
                            layoutParams.width = itemsListView.getWidth();
                            if (bSlider) {
                                //set viewpager, adapter and listener
                                pagerView = (ExtendedViewPager) view.findViewById(R.id.pagerView);
                                pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener)fragment);
                                if (getActivity() != null && getActivity().getResources().getString(R.string.categoriesSliderAutoscroll).equalsIgnoreCase("Y")) {
                                    // Autoscroll is enabled only when the resource equals "Y",
                                    // ignoring case, and the hosting activity is cast to
                                    // BVActivity for it.
                                    pagerView.enableAutoScroll((BVActivity) getActivity(), AUTOSCROLL_SECS);
                                }
                                loadSliderContent();
                            }
                        } else {
                            view = inflater.inflate(R.layout.grid_item, parent, false);
                            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                            layoutParams.height = itemsListView.getWidth();
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        // Skips the two slider cells so category index 0 follows them; without the
                        // slider no shift is applied.
                        if (bSlider && position > 1) {
                            position = position - 2;
                        }
                        view = inflater.inflate(R.layout.categories_item, parent, false);
                        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                        titleTextView.setText(titleArray[position]);
                        ImageView thumbImageView = (ImageView) view.findViewById(R.id.thumbImageView);
                        if (itemsListView != null) {
                            ViewGroup.LayoutParams layoutParams = thumbImageView.getLayoutParams();
                            // The thumbnail's height is set to half the grid's width.
                            layoutParams.height = itemsListView.getWidth() / 2;
                        }
                        String urlString = imageURLArray[position];
                        // The cell's spinner is shown and a download started only for a non-empty
                        // picture URL; entries without one were already removed by
                        // removeBlankCategories.
                        if (urlString != null && !urlString.equalsIgnoreCase("")) {
                            View v = (View) view.findViewById(R.id.thumbImageView).getParent();
                            if (v != null) {
                                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                            new DownloadImageTask(thumbImageView).execute(urlString);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and the view built so far is returned, which may be null.
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Maps a tapped grid position back to a category index using the same offsets as getView,
     * stores it as the selection in FeedAccount and opens BlogsActivity. Example with survey and
     * slider on: position 4 becomes 4 − 2 − 2 = 0, the first category. Positions 0 and 1 launch
     * the survey.
     */
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        int position = arg2;
        // The survey check is re-evaluated from the current survey fields rather than from the
        // adapter's stored flag.
        if (showSurveyRow()) {
            position -= 2;
            if (position < 0) {
                launchSurvey();
                return;
            }
        }
        if (bSlider) {
            position = position - 2;
        }
        // Nothing happens when there are no categories, such as after a failed first load.
        if (FeedAccount.getInstance().getItemIDArray() == null || FeedAccount.getInstance().getItemIDArray().length == 0)
            return;

        Log.v(getClass().getSimpleName(), "Category ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
        Log.v(getClass().getSimpleName(), "Category: " + FeedAccount.getInstance().getTitleArray()[position]);
        FeedAccount.getInstance().setSelectionIndex(position);
        Intent intent = new Intent(getActivity(), BlogsActivity.class);
        startActivity(intent);
    }

    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

    /**
     * True only when both the survey identifier and its prompt text are non-null and non-empty.
     */
    private boolean showSurveyRow() {
        try {
            if (sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("") && sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the SurveyMonkey client once and reuses it; each launch opens the survey feedback
     * activity with request code 0, the configured survey identifier and an empty custom-variables
     * object, then logs a "Launch Survey" event labelled with the prompt text.
     */
    private void launchSurvey() {
        if (surveyMonkey == null) {
            surveyMonkey = new SurveyMonkey();
        }
        surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, new JSONObject());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Launch Survey").setLabel(sOwnerSurveyText).build());
    }

    /**
     * Allows automatic survey launches while the stored counter is between 1 and 4 and increments
     * it each time. A missing key counts as 1, so a fresh install launches on four startups (1→2,
     * 2→3, 3→4, 4→5), and once the counter reaches 5, or if it is stored as 0 or below, no more
     * automatic launches occur.
     */
    private boolean autoLaunchSurvey() {
        if (showSurveyRow()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int launchCount = preferences.getInt(SURVEY_COUNT_TAG, 1);
            if (launchCount > 0 && launchCount < 5) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SURVEY_COUNT_TAG, launchCount + 1);
                editor.apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the slider from the cached blogs.xml: parses it with RetrieveBlogsXML, built with the
     * slider id resource, stores the items and installs a new page adapter on page 0. Does nothing
     * without a pager or without the cache file; read or parse failures are printed and the
     * previous adapter stays in place.
     */
    private void loadSliderContent() {
        Log.i(getClass().getSimpleName(), "loadSliderContent");
        if (pagerView == null)
            return;

        if (getActivity().getFileStreamPath("blogs.xml").exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                RetrieveBlogsXML retrieveBlogsXML = new RetrieveBlogsXML(getActivity(), getActivity().getResources().getString(R.string.categoriesSliderId));
                itemsBlogs = retrieveBlogsXML.parseXML(builder.toString());
                // The adapter must be created after itemsBlogs is assigned, because its
                // constructor fixes the page count from that list.
                pagerView.setAdapter(new TouchImageAdapter());
                pagerView.setCurrentItem(0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closing again in finally also covers early failures; closing a BufferedReader
                // that is already closed has no effect.
                try {
                    if (reader!=null) {
                        reader.close();
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
        }
    }

    /**
     * Background check run at startup when the app version hasn't changed: it fetches the server's
     * latest blog id as plain text and, if it is larger than latestblogid, posts refresh() to the
     * main thread. Network failures, empty or non-numeric replies end quietly with no refresh.
     */
    public class CheckForNewItems extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");
            try {
                String address = params[0];

                InputStream stream1 = null;
                String ret = "";
                try {
                    URL url1 = new URL(address);
                    URLConnection connection1 = url1.openConnection();
                    connection1.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    connection1.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    stream1 = connection1.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream1));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, so a reply of "1234" followed by a
                        // newline parses as 1234.
                        ret += line;
                    }
                    reader.close();
                    Log.i(getClass().getSimpleName(), "Latest Blog ID: " + ret);
                    Log.i(getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (stream1 != null) {
                        try {
                            stream1.close();
                        } catch (IOException e) { }
                    }
                }
                // An empty reply from a failed request makes parseInt throw, and the outer catch
                // ends the task without a refresh.
                int newLatestId = Integer.parseInt(ret);
                if (Float.isNaN(newLatestId)) {
                    Log.i(getClass().getSimpleName(), "Not valid value from the server.");
                    return null;
                }
                // Example: server id 120 against a stored 118 triggers a refresh, while 118 or
                // lower does nothing.
                if (newLatestId <= latestblogid) {
                    Log.i(getClass().getSimpleName(), "We already have the most recent items");
                    return null;
                }
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                        refresh();
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Downloads the categories feed and the blogs feed, rewrites both cache files, and parses the
     * categories on a worker thread; onPostExecute hands the list, or null on any failure, to
     * setFeedItems.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
        private CategoriesFragment fragment;

        public DownloadRSSTask(CategoriesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected List<Map<String,String>> doInBackground(String... params) {
            String address = params[0];

            InputStream stream1 = null;
            InputStream stream2 = null;
            FileOutputStream outputStream = null;
            List<Map<String, String>> ret = null;
            try {
                URL url1 = new URL(address);
                URLConnection connection1 = url1.openConnection();
                connection1.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                connection1.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                stream1 = connection1.getInputStream();

                String xml = "";
                String line = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream1));
                while ((line = reader.readLine()) != null) {
                    xml += line + "\n";
                }
                reader.close();
                // The categories cache is written before the blogs feed is fetched, so if the
                // blogs download fails the new categories file is kept while the result is still
                // null.
                outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                outputStream.write(xml.getBytes());
                outputStream.close();

                URL url2 = new URL(mURL_XML_Blogs);
                URLConnection connection2 = url2.openConnection();
                connection2.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                connection2.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                stream2 = connection2.getInputStream();

                String blogXML = "";
                line = "";
                reader = new BufferedReader(new InputStreamReader(stream2));
                while ((line = reader.readLine()) != null) {
                    blogXML += line + "\n";
                }
                reader.close();
                // Writing blogs.xml here refreshes the source that setCategoryPictures and
                // loadSliderContent read later.
                outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                outputStream.write(blogXML.getBytes());
                outputStream.close();

                // Categories are parsed only after both feeds are cached, so any earlier failure
                // leaves the result null.
                ret = parseXML(xml);

                // Parses the blogs feed too; its returned list is not kept here.
                RetrieveBlogsXML retrieveBlogsXML = new RetrieveBlogsXML(getActivity());
                retrieveBlogsXML.parseXML(blogXML);
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (stream1 != null) {
                    try {
                        stream1.close();
                    } catch (IOException e) {
                    }
                }
                if (stream2 != null) {
                    try {
                        stream2.close();
                    } catch (IOException e) {
                    }
                }
                // On success the output stream is already closed; a second close is only needed
                // when a write failed part-way.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<Map<String,String>> result) {
            fragment.setFeedItems(result);
        }
    }

    /**
     * Startup task that works on the enclosing fragment; its constructor argument is not stored.
     * It loads the cached categories on a worker thread, posts the UI update to the main looper,
     * and falls back to a full refresh when the cache is missing or cannot be read or parsed.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
        public LoadCachedFilesTask(CategoriesFragment fragment) {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // With no cache yet, for example on first launch, the feeds are downloaded
                // instead.
                if (!getActivity().getFileStreamPath(cacheFilename).exists()) {
                    Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist: " + cacheFilename + ".  Refresh!");
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                            refresh();
                        }
                    });
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                // Parsing runs on the worker thread, which also reloads the survey fields used by
                // the posted code below.
                final List<Map<String,String>> finalItems = parseXML(builder.toString());
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the cached categories first; setFeedItems also sets latestblogid,
                        // which CheckForNewItems needs, before the survey auto-launch and version
                        // check run.
                        if (finalItems != null) {
                            setFeedItems(finalItems);
                        }

                        // Launch survey if needed
                        if (autoLaunchSurvey()) {
                            launchSurvey();
                        }

                        // The version check decides between a full refresh and a cheap latest-id
                        // check; any failure here, such as a stored version that is not a number,
                        // skips both.
                        try {
                            int currversion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                            Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(currversion));
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String prefversion = preferences.getString("PREF_CURRENT_VERSION", "");
                            Log.i(getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + prefversion);
                            // Example: stored "41" with current version code 42, or no stored
                            // value, forces a refresh and stores "42"; stored "42" starts
                            // CheckForNewItems instead.
                            boolean refreshAll = prefversion.equalsIgnoreCase("") || Integer.parseInt(prefversion) < currversion;
                            if (refreshAll) {
                                Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");
                                refresh();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("PREF_CURRENT_VERSION", String.valueOf(currversion));
                                editor.apply();
                            } else {
                                new CheckForNewItems().execute(mURL_XML_LatestID);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e) {
                // A failure reading or parsing the cache falls back to a full download, posted to
                // the main thread because refresh() touches views.
                e.printStackTrace();
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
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
     * Slider pager adapter: each page shows one blog image, opens the post or its link when
     * tapped, and draws its own row of page dots.
     */
    public class TouchImageAdapter extends PagerAdapter {
        private int iCount = 0;

        /**
         * Example: 12 blog items with a cap of 5 give 5 pages, an empty list gives 1 blank page,
         * and a null list gives 0.
         */
        public TouchImageAdapter() {
            if (itemsBlogs != null) {
                iCount = Math.max(itemsBlogs.size(), 1);
            }
            if (iCount > MAX_ITEMS_SLIDER) {
                iCount = MAX_ITEMS_SLIDER;
            }
            if (inflater == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            return iCount;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page is a RelativeLayout added to the container and returned as the page key,
            // with a full-size image, an optional spinner and a bottom row of dots.
            RelativeLayout imageLayout = new RelativeLayout(container.getContext());
            container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                final ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams layoutParamsFILL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParamsFILL.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParamsFILL.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(layoutParamsFILL);
                imageLayout.addView(imageView);

                // add onclick listener to the images in the slider
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On tap the first items, up to the cap, are copied into
                        // com.lorrolor.FeedAccount, a different class from the FeedAccount in this
                        // package used by the grid, replacing its id, title, link, date,
                        // description and picture arrays.
                        if (itemsBlogs == null || itemsBlogs.size() == 0)
                            return;
                        int count = itemsBlogs.size();
                        if (count > MAX_ITEMS_SLIDER) {
                            count = MAX_ITEMS_SLIDER;
                        }
                        com.lorrolor.FeedAccount.getInstance().setItemIDArray(new String[count]);
                        com.lorrolor.FeedAccount.getInstance().setTitleArray(new String[count]);
                        com.lorrolor.FeedAccount.getInstance().setLinkArray(new String[count]);
                        com.lorrolor.FeedAccount.getInstance().setDateArray(new String[count]);
                        com.lorrolor.FeedAccount.getInstance().setDescriptionArray(new String[count]);
                        com.lorrolor.FeedAccount.getInstance().setPicArray(new String[count]);

                        for( int i = 0; i < count; i++ ) {
                            Map<String, String> currentItem = itemsBlogs.get(i);
                            com.lorrolor.FeedAccount.getInstance().getItemIDArray()[i] = currentItem.get("blogid");
                            com.lorrolor.FeedAccount.getInstance().getTitleArray()[i] = currentItem.get("title");
                            com.lorrolor.FeedAccount.getInstance().getLinkArray()[i] = currentItem.get("link");
                            com.lorrolor.FeedAccount.getInstance().getDateArray()[i] = currentItem.get("pubDate");
                            com.lorrolor.FeedAccount.getInstance().getDescriptionArray()[i] = currentItem.get("description");
                            // Picture URLs copied here keep their original image name; the
                            // "-s.jpg" to ".jpg" swap is applied only to the image shown on the
                            // slide.
                            if (currentItem.get("image") != null && !currentItem.get("image").equalsIgnoreCase("")) {
                                com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = "https://www.media-host.example/images/" + currentItem.get("image");
                            } else {
                                com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = "";
                            }
                        }
                        Log.v(getClass().getSimpleName(), "Blog ID: " + com.lorrolor.FeedAccount.getInstance().getItemIDArray()[position]);
                        Log.v(getClass().getSimpleName(), "Title: " + com.lorrolor.FeedAccount.getInstance().getTitleArray()[position]);
                        Log.v(getClass().getSimpleName(), "Date/Time: " + com.lorrolor.FeedAccount.getInstance().getDateArray()[position]);
                        // The tapped page index becomes both the selection and the current index
                        // in that FeedAccount before leaving the screen.
                        com.lorrolor.FeedAccount.getInstance().setSelectionIndex(position);
                        com.lorrolor.FeedAccount.getInstance().setCurrentIndex(position);

                        if (getActivity() == null)
                            return;

                        // When the link resource is "Y", the item's description text is treated as
                        // a URL and opened with ACTION_VIEW, and a "Launch Site" event is logged;
                        // a link that no activity can handle is caught and logged as invalid.
                        if (getActivity().getResources().getString(R.string.categoriesSliderLink).equalsIgnoreCase("Y")) {
                            String link = com.lorrolor.FeedAccount.getInstance().getDescriptionArray()[position].trim();
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(link));
                                startActivity(i);
                                myTracker.send(new HitBuilders.EventBuilder().setCategory(getActivity().getResources().getString(R.string.app_name)).setAction("Launch Site").setLabel(link).build());
                            } catch (Exception e) {
                                Log.e(getClass().getSimpleName(), "The Link was Invalid");
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), BlogActivity.class);
                            startActivity(intent);
                        }
                    }
                });

                // A page past the end of the list, such as the blank page of an empty feed, gets
                // no image.
                if (itemsBlogs.size() > position) {
                    Map<String, String> currentItem = itemsBlogs.get(position);

                    if (currentItem != null) {
                        if (currentItem.get("image") != null && !currentItem.get("image").equalsIgnoreCase("")) {
                            String urlString = "https://www.media-host.example/images/" + currentItem.get("image");
                            urlString = urlString.replace("-s.jpg", ".jpg");
                            // The bitmap cache in FeedAccount, keyed by the full URL, is checked
                            // first; only on a miss is a centered spinner added and a download
                            // started.
                            Bitmap pic = com.lorrolor.FeedAccount.getInstance().getImage(urlString);
                            if (pic != null) {
                                imageView.setImageBitmap(pic);
                            } else {
                                final ProgressBar progressBar = new ProgressBar(container.getContext());
                                // The spinner gets the same R.id.progressBar id as the spinners in
                                // the grid cells.
                                progressBar.setId(R.id.progressBar);
                                RelativeLayout.LayoutParams layoutParamsWrap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParamsWrap.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                layoutParamsWrap.addRule(RelativeLayout.CENTER_VERTICAL);
                                progressBar.setLayoutParams(layoutParamsWrap);
                                imageLayout.addView(progressBar);

                                final String strImage = urlString;
                                DownloadImageTask downloadImageTask = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView downloadedView, Bitmap image) {
                                        // Downloaded bitmaps are stored under the same URL, so the
                                        // page shows them from cache when it is rebuilt.
                                        com.lorrolor.FeedAccount.getInstance().cacheImage(strImage, image);
                                    }
                                });
                                downloadImageTask.execute(urlString);
                            }
                        }
                    }
                }

                LinearLayout llButtons = new LinearLayout(container.getContext());
                RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                llParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                llButtons.setLayoutParams(llParams);
                llButtons.setGravity(Gravity.CENTER);
                llButtons.setPadding(0, 0, 0, getDPSize(5));
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The active dot uses the owner's secondary color from preferences, a hex string
                // without "#", and falls back to a built-in default when unset.
                String color2_str = preferences.getString("OWNER_SECCOLOR", "");
                if (color2_str == null || color2_str.equalsIgnoreCase("")) {
                    color2_str = "0099ff";
                }
                List<View> list = new ArrayList<View>();
                // One dot per page; only the dot at this page's position is tinted with the active
                // color, so each page carries its own indicator row.
                for (int i = 0; i < iCount; i++) {
                    ImageView iv = new ImageView(getActivity());
                    iv.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
                    if (i == position)
                        iv.setColorFilter(Color.parseColor("#" + color2_str));
                    else
                        iv.setColorFilter(Color.GRAY);
                    iv.setPadding(getDPSize(5), 0, getDPSize(5), 0);
                    LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llButtons.addView(iv, layoutParamsLL);
                    list.add(iv);
                }
                imageLayout.addView(llButtons);

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return imageLayout;
        }

        /**
         * Converts dp to pixels with rounding: 5 at density 2.0 gives (int)(10 + 0.5) = 10, and at
         * density 1.5 gives (int)(7.5 + 0.5) = 8.
         */
        private int getDPSize(int pixels) {
            return (int) (pixels * getResources().getDisplayMetrics().density + 0.5f);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the RelativeLayout returned by instantiateItem, so it can be removed
            // from the container directly.
            container.removeView((RelativeLayout)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

    }
}
