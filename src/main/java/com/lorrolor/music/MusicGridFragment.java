/*
 * Shows one music source as a grid of tracks, and optionally a swipeable slider of featured
 * Audiomack items inside that grid. setAcctType chooses the source, from a tab override, the
 * second-music-tab resources or the OWNER_* shared preferences, and writes the chosen type and
 * URLs into the shared FeedAccount singleton. reloadData then either reuses an array already
 * cached in FeedAccount or starts a background download (the SoundCloud resolve-then-request
 * chain, Mixcloud, Audiomack or RSS). Each download comes back through setTrackItems for JSON or
 * setFeedItems for RSS maps; both build a MusicGridRowAdapter and cache what they received.
 * Downloaded tracks are also written to SQLite Tracks and Songs tables when saving or search is
 * enabled, and item clicks store the selection in FeedAccount before opening a player or mixtape
 * screen.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.FeedAccount.AccountType;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicGridFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ViewPager.OnPageChangeListener,
        MusicListingHelper.OnFeedLoadListener {

    /**
     * Connect and read timeout for the Mixcloud download. TimeUnit converts it, so 20 seconds
     * becomes 20000 ms on each limit.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Interval handed to pagerView.enableAutoScroll, and only when the autoScroll resource is "Y".
     */
    private static final int AUTOSCROLL_SECS = 4;

    /**
     * Label sent as the "btnBack" extra to the player and mixtape activities. It comes from
     * tabMusic in onCreateView or from the tab-specific names chosen in setAcctType.
     */
    private String mBackButton;
    /**
     * Null until setActionBarTitle is called. While null, onPageSelected shows the tabMusic string
     * and the page title view gets a null text. It is also sent as the "title" extra from the
     * slider's SEE MORE panel.
     */
    private String strActionBarTitle = null;

    /**
     * Drives the switches in reloadData, refresh, setTrackItems, loadNextFeedPage and
     * DownloadAudioMackTask. It is null until setAcctType runs, and an unmatched branch there
     * leaves it unchanged.
     */
    private AccountType mFeedType;
    /**
     * Kept per fragment so that onItemClick and the slider click can write this tab's source back
     * into FeedAccount, even if another fragment has since changed the singleton.
     */
    private String mFeedURL;

    private GridView itemsListView;
    private ImageView albumImage;
    private ProgressBar loadingBar;
    private LoadBannerTask bannerAd;
    /**
     * When true, and no tab override applies, setAcctType reads the source from the
     * SecondMusicTabType and SecondMusicTabSource resources. It is forced on in onCreateView when
     * bAlwaysUseSecondMusicTab is "Y".
     */
    private boolean bSecondMusicTab = false;
    /**
     * One-based Audiomack page number. refresh resets it to 1 and loadNextFeedPage increments it.
     * A value above 1 makes DownloadAudioMackTask append to the cached array and makes the
     * adapters restore the previous scroll position.
     */
    private int iPage = 1;
    /**
     * Set by DownloadAudioMackTask when a page has no results. It stops the scroll listener from
     * asking for more pages until refresh clears it.
     */
    private boolean bPageEnd = false;
    /**
     * The override type and source are used only together with iTab 3, 4 or 5. setAcctType reads
     * both whenever iTab is non-zero, so they must be set before that happens.
     */
    private String strMusicTypeOverride = null;
    private String strMusicSourceOverride = null;
    /**
     * When true, onCreateView runs onPageSelected itself, so the first tab loads without a
     * separate selection call.
     */
    private boolean bFirstTab = false;
    /**
     * Zero means no override. Only 3, 4 and 5 pick an Audiomack slot in setAcctType.
     */
    private int iTab = 0;

    /**
     * True once setMusicSliderSource gets a non-empty source. It adds two extra grid positions (2
     * and 3) that host the slider and a hidden placeholder.
     */
    private boolean bSlider = false;
    /**
     * True when the slider source matches the tab's override source, ignoring case. The slider
     * items are then split out of this tab's own first Audiomack page instead of being fetched by
     * checkSlider.
     */
    private boolean bSliderSameAcct = false;
    private ExtendedViewPager pagerView = null;
    /**
     * Default of 10. It caps the slider's page count and the item range split off in
     * DownloadAudioMackTask, and it is passed to RetrieveAudioMackTask. setMusicSliderMax can
     * replace it.
     */
    private int MAX_ITEMS_SLIDER = 10;
    /**
     * Key into FeedAccount's amTrackArrayDict where the slider's track array is cached. The slider
     * click also uses it as the JSON key for the player.
     */
    private String strSliderKey;
    private String strSliderSource;
    /**
     * Audiomack source name recorded just before a download. It is also passed to
     * MusicListingHelper.LoadData on the SoundCloud path, where it may still be empty.
     */
    private String audioSource = "";

    /**
     * Adds a right-aligned "Featured Tapes" label and a SEE MORE button to every slider page.
     */
    private boolean bSliderMore = false;
    /**
     * Reset to true in each onCreateView. onPageSelected calls reloadData only while it is true
     * and then clears it, so later selections of the same view reuse what is on screen.
     */
    private boolean bFirstLoad = true;

    /**
     * Shared by both adapters and created once on first use from the activity's
     * LAYOUT_INFLATER_SERVICE.
     */
    private LayoutInflater inflater = null;

    private Tracker myTracker;

    /**
     * Used when the framework recreates the fragment; bFirstTab then stays false.
     */
    public MusicGridFragment(){}

    /**
     * bFirstTab true makes onCreateView perform the selection work immediately.
     */
    public MusicGridFragment(boolean bFirstTab) {
        this.bFirstTab = bFirstTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the FeedAccount identity and title, decides the account type on the first
        // creation, wires pull-to-refresh and scroll paging, titles the header view and fetches
        // the analytics tracker. The first tab then loads straight away through onPageSelected.
        View rootView = inflater.inflate(R.layout.music_grid, container, false);

        setFeedTitle(getResources().getString(R.string.loading), rootView);
        FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));

        // A new view has an empty grid, so the next onPageSelected must load again even if an
        // earlier view of this fragment already did.
        bFirstLoad = true;

        if (getResources().getString(R.string.bAlwaysUseSecondMusicTab).equalsIgnoreCase("Y")) {
            setSecondMusicTab(true);
        }

        // mFeedType is null only on the first creation. A recreated view keeps the earlier type
        // and back-button label, and onPageSelected recomputes the type anyway.
        if (mFeedType == null) {
            setAcctType();

            mBackButton = getResources().getString(R.string.tabMusic);
        }

        // An empty musictitle resource falls back to app_name for the shared feed title.
        String strTitle = getResources().getString(R.string.musictitle);
        if (strTitle.equals("")) {
            strTitle = getResources().getString(R.string.app_name);
        }

        FeedAccount.getInstance().setFeedTitle(strTitle);
        Log.v(getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());

        // Get a reference to the GridView holder
        itemsListView = (GridView) rootView.findViewById(R.id.gridView);
        // The grid and progress bar are kept in fields because the download callbacks and adapters
        // reach them long after onCreateView has returned.
        loadingBar = rootView.findViewById(R.id.listProgressBar);

        SwipeRefreshLayout mSwipeRefreshLayout = rootView.findViewById(R.id.ptr_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        final Fragment fragment = this;
        // onScroll fires on every scroll step and also after layout changes. Paging is guarded by
        // bPageEnd and by the bottom-edge test. The banner is guarded by the bannerAd null check,
        // so at most one LoadBannerTask exists until onDestroy clears it.
        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No adapter exists until the first setTrackItems or setFeedItems, and getCount
                // below would fail without one.
                if (itemsListView.getAdapter() == null) {
                    return;
                }

                // check if we reached the bottom of the list
                View v = itemsListView.getChildAt(itemsListView.getChildCount() - 1);

                // A next page is requested when the last adapter position is visible, its child's
                // bottom edge is within the grid and the end has not been reached. For example,
                // with 20 items, last visible position 19 and a child bottom of 1800 px in an 1800
                // px grid, a request is made. Only Audiomack types act on it.
                if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
                        v != null && v.getBottom() <= itemsListView.getHeight() && !bPageEnd) {

                    Log.i(getClass().getSimpleName(), "Load Next Set of Data");

                    loadNextFeedPage();
                }

                // The banner ad starts loading only after the user has scrolled past position 3.
                if (itemsListView.getLastVisiblePosition() > 3) {
                    if (bannerAd == null) {
                        bannerAd = new LoadBannerTask(getActivity(), fragment);
                        bannerAd.execute();
                    }
                }
            }
        });

        // The header text view is found by its "pageTitle" tag, and it gets the action bar title,
        // which may be null here.
        View view = rootView.findViewWithTag("pageTitle");
        if (view != null) {
            TextView tv = (TextView) view;
            String title = getActionBarTitle();

            // A non-empty headerFont resource wraps the whole title in a TypefaceSpan; otherwise
            // plain text is used.
            if (!this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new TypefaceSpan(getActivity(), this.getResources().getString(R.string.headerFont)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(s);
            } else {
                tv.setText(title);
            }
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The tracker comes from the application object, so getApplication must return an
        // AnalyticsApplication or this cast throws.
        myTracker = application.getDefaultTracker();

        Log.i(getClass().getSimpleName(), "bFirstTab: " + bFirstTab);

        // Runs the selection work right away for the first tab, which loads data because
        // bFirstLoad was just set.
        if (bFirstTab) {
            onPageSelected();
        }

        return rootView;
    }

    /**
     * Advances iPage before the request, so the first call asks for page 2. DownloadAudioMackTask
     * sees iPage > 1 and appends the new results to this slot's cached array. Account types
     * without a case here, such as SoundCloud, Mixcloud and the RSS types, never page.
     */
    private void loadNextFeedPage() {
        switch (mFeedType) {
            case AT_AUDIOMACK:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);

                new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));

                break;
            case AT_AUDIOMACK2:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);

                new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));

                break;
            case AT_AUDIOMACK3:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);

                new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));

                break;
            case AT_AUDIOMACK4:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);

                new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));

                break;
            case AT_AUDIOMACK5:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);

                new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));

                break;
        }
    }

    /**
     * Called when this tab becomes current, and from onCreateView for the first tab. It titles the
     * action bar, recomputes the account type, loads data once per view, keeps the banner visible,
     * sends analytics and starts slider autoscroll.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        Log.i(getClass().getSimpleName(), "activity: " + getActivity());

        ActionBar actionbar = null;

        // The cast to BVActivity sits inside the try, so a host of another type is logged and
        // leaves actionbar null, which skips the title update.
        if (getActivity() != null) {
            try {
                actionbar = ((BVActivity)getActivity()).getSupportActionBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (actionbar != null) {
            if (strActionBarTitle != null) {
                if (!this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                    SpannableString s = new SpannableString(strActionBarTitle);
                    s.setSpan(new TypefaceSpan(getActivity(), this.getResources().getString(R.string.headerFont)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionbar.setTitle(s);
                } else {
                    actionbar.setTitle(strActionBarTitle);
                }
            } else {
                actionbar.setTitle(getResources().getString(R.string.tabMusic));
            }
        }

        // FeedAccount is a shared singleton, so the type and URLs are recomputed here to point it
        // back at this fragment's source before any load or click uses them.
        setAcctType();

        // Loads only when an account type is known and this view has not loaded yet. Without the
        // guard, every re-selection of the tab would reload.
        if (FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
            reloadData();

            bFirstLoad = false;
        }

        // The banner exists only after the grid has been scrolled past position 3.
        if (bannerAd != null) {
            bannerAd.makeSureAdViewIsVisible();
        }

        // Set screen name.
        myTracker.setScreenName(getResources().getString(R.string.app_name));

        // Send a screen view.
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // A screen view and a "Music" event are sent on every selection, not just the first one.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Music")
                .setLabel(null)
                .build());

        // Autoscroll needs the slider pager, which exists only after the adapter has built grid
        // position 2.
        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
    }

    /**
     * Counterpart of onPageSelected: it stops slider autoscroll when the tab leaves the screen.
     */
    public void onPageUnselected() {
        Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());

        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }

    /**
     * Chooses mFeedType and mFeedURL in priority order: tab override first, then the
     * second-music-tab resources, then the OWNER_AUDIOSOURCE preference. Each branch also
     * publishes the choice to FeedAccount. If the activity is gone, all preference values stay "",
     * so only resource-based branches can produce a usable URL.
     */
    private void setAcctType() {

        String strScAccount = "";
        String strBlogTalkURL = "";
        String strMusicFeedURL = "";
        String strMixcloudAccount = "";
        String strAudioMackAccount = "";
        String strAudioSource = "";

        // Preferences are read only with an attached activity. Every OWNER_* key defaults to "".
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            strScAccount = sharedPreferences.getString("OWNER_SOUNDCLOUD", "");
            Log.v(getClass().getSimpleName(), "Soundcloud: " + strScAccount);
            strBlogTalkURL = sharedPreferences.getString("OWNER_BLOGTALK", "");
            Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + strBlogTalkURL);
            strMusicFeedURL = sharedPreferences.getString("OWNER_MUSICFEED", "");
            Log.v(getClass().getSimpleName(), "Music Feed: " + strMusicFeedURL);
            strMixcloudAccount = sharedPreferences.getString("OWNER_MIXCLOUD", "");
            Log.v(getClass().getSimpleName(), "Mixcloud: " + strMixcloudAccount);
            strAudioMackAccount = sharedPreferences.getString("OWNER_AUDIOMACK", "");
            Log.v(getClass().getSimpleName(), "Audio Mack: " + strAudioMackAccount);
            strAudioSource = sharedPreferences.getString("OWNER_AUDIOSOURCE", "");
            Log.v(getClass().getSimpleName(), "Audio Source: " + strAudioSource);
        }

        // A override of the music type is present
        if (iTab != 0 && !strMusicTypeOverride.equalsIgnoreCase("") && !strMusicSourceOverride.equalsIgnoreCase("")) {

            // Reached only when iTab is non-zero and both override strings are non-empty. Tabs 3,
            // 4 and 5 each fill their own Audiomack slot in FeedAccount; any other non-zero iTab
            // leaves every field unchanged.
            Log.i(getClass().getSimpleName(), "Override Music Tab #: " + iTab);
            Log.i(getClass().getSimpleName(), "Override Music Tab: " + strMusicTypeOverride);
            Log.i(getClass().getSimpleName(), "Override Music Tab Source: " + strMusicSourceOverride);

            switch (iTab) {
                case 3:
                        mFeedType = AccountType.AT_AUDIOMACK3;

                        mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
                        FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK3);
                        FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                        FeedAccount.getInstance().setAudioMack3(strMusicSourceOverride);

                        mBackButton = getResources().getString(R.string.tabMusic3);

                    break;
                case 4:
                        mFeedType = AccountType.AT_AUDIOMACK4;

                        mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
                        FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK4);
                        FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                        FeedAccount.getInstance().setAudioMack4(strMusicSourceOverride);

                        mBackButton = getResources().getString(R.string.tabMusic4);
                    break;
                case 5:
                    mFeedType = AccountType.AT_AUDIOMACK5;

                    mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
                    FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK5);
                    FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                    FeedAccount.getInstance().setAudioMack5(strMusicSourceOverride);

                    mBackButton = getResources().getString(R.string.tabMusic5);
                    break;
            }
        } else if (bSecondMusicTab) {

            // Only the first matching condition below applies. If none matches, for instance a
            // "soundcloud" type with no OWNER_SOUNDCLOUD account, mFeedType and mFeedURL keep
            // their earlier values.
            String strMusicType = getActivity().getResources().getString(R.string.SecondMusicTabType);
            Log.i(getClass().getSimpleName(), "Second Music Tab: " + strMusicType);
            String strMusicSource = getActivity().getResources().getString(R.string.SecondMusicTabSource);
            Log.i(getClass().getSimpleName(), "Second Music Tab Source: " + strMusicSource);

            // We have an sc account
            if (strMusicType.equals("soundcloud") && !strScAccount.equalsIgnoreCase("")) {

                // This fragment's own type becomes AT_SOUNDCLOUD, so reloadData takes its
                // SoundCloud case, while the shared FeedAccount records AT_MUSICFEED2.
                mFeedType = AccountType.AT_SOUNDCLOUD;

                mFeedURL = "http://soundcloud.com/" + strScAccount;
                FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);

                mBackButton = getResources().getString(R.string.SecondMusicTabName);

                // We have an audio mack account
            } else if (strMusicType.equals("audiomack") && !strMusicSource.equalsIgnoreCase("")) {

                // The tab's own SecondMusicTabSource resource is preferred over the owner's
                // Audiomack preference, which the next condition uses only when the resource is
                // empty.
                mFeedType = AccountType.AT_AUDIOMACK2;

                mFeedURL = "http://audiomack.com/" + strMusicSource;
                FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK2);
                FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                FeedAccount.getInstance().setAudioMack2(strMusicSource);

                mBackButton = getResources().getString(R.string.SecondMusicTabName);

            } else if (strMusicType.equals("audiomack") && !strAudioMackAccount.equalsIgnoreCase("")) {

                mFeedType = AccountType.AT_AUDIOMACK;

                mFeedURL = "http://audiomack.com/" + strAudioMackAccount;
                FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK);
                FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                FeedAccount.getInstance().setAudioMack(strAudioMackAccount);

                mBackButton = getResources().getString(R.string.SecondMusicTabName);

                // We have a blog talk account
            } else if (strMusicType.equals("blogtalkradio") && !strBlogTalkURL.equalsIgnoreCase("")) {

                mFeedType = AccountType.AT_MUSICFEED2;

                mFeedURL = "http://www.blogtalkradio.com/" + strBlogTalkURL + "/podcast";
                FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(mFeedURL);

                mBackButton = getResources().getString(R.string.SecondMusicTabName);

                Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);

                // Some other RSS Feed account
            } else if (strMusicType.equals("musicfeed") && !strMusicFeedURL.equalsIgnoreCase("")) {
                mFeedType = AccountType.AT_MUSICFEED2;

                mFeedURL = strMusicFeedURL;
                FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(mFeedURL);

                mBackButton = getResources().getString(R.string.SecondMusicTabName);

                Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);

            }
        } else {
            // OWNER_AUDIOSOURCE codes map to cases: "1" gives 5 (falls to default SoundCloud), "2"
            // BlogTalk, "3" music feed, "4" Mixcloud, "5" case 3 and "6" Audiomack. Any other
            // value leaves -1, which also falls to SoundCloud. The track audioSource numbers
            // written elsewhere (1, 2, 3, 6) follow the same codes.
            int selectedItem = -1;
            switch (strAudioSource) {
                case "1":
                    selectedItem = 5;
                    break;
                case "2":
                    selectedItem = 0;
                    break;
                case "3":
                    selectedItem = 1;
                    break;
                case "4":
                    selectedItem = 2;
                    break;
                case "5":
                    selectedItem = 3;
                    break;
                case "6":
                    selectedItem = 4;
                    break;
            }

            switch (selectedItem) {
                case 0:
                    mFeedType = AccountType.AT_BLOGTALK;

                    mFeedURL = "http://www.blogtalkradio.com/" + strBlogTalkURL + "/podcast";
                    break;
                case 1:
                    mFeedType = AccountType.AT_MUSICFEED;

                    mFeedURL = strMusicFeedURL;
                    break;
                case 2:
                    mFeedType = AccountType.AT_MIXCLOUD;

                    // The Mixcloud cloudcasts endpoint uses https, which DownloadMixcloudTask
                    // needs because it casts the connection to HttpsURLConnection.
                    mFeedURL = "https://api.mixcloud.com/" + strMixcloudAccount + "/cloudcasts/";
                    break;
                case 3:
                    // Code "5" assigns nothing, so mFeedType and mFeedURL keep their previous
                    // values, which are then written to FeedAccount below.
                    break;
                case 4:
                    mFeedType = AccountType.AT_AUDIOMACK;

                    mFeedURL = "http://audiomack.com/" + strAudioMackAccount;
                    FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                    FeedAccount.getInstance().setAudioMack(strAudioMackAccount);
                    break;
                default:
                    mFeedType = AccountType.AT_SOUNDCLOUD;

                    mFeedURL = "http://soundcloud.com/" + strScAccount;
                    FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                    break;
            }

            // Written after the switch so every outcome, including the untouched case 3, is
            // published. SoundCloud gets both a track-list URL and a feed URL.
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }
    }

    /**
     * View-taking overload that ignores its argument and delegates.
     */
    public void refresh(View view) {
        refresh();
    }

    /**
     * Starts a full reload. It resets paging, drops the cached array for the current type so
     * reloadData downloads instead of reusing, shows both loading indicators and then reloads.
     */
    public void refresh() {

        iPage = 1;

        bPageEnd = false;

        // Without a published account type there is nothing to reload, so only a dialog is shown.
        if (FeedAccount.getInstance().getAcctType() == null) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null).show();

            return;
        }

        // Clears the slider's cached array so that checkSlider fetches it again when the slider
        // uses a separate account.
        if (bSlider) {
            FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, null);
        }

        switch (mFeedType) {
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(null);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_MUSICFEED:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_BLOGTALK:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_MUSICFEED2:
                // The second tab caches SoundCloud results in the SoundCloud track array and RSS
                // results in feedItems2, so the SecondMusicTabType resource decides which one to
                // clear.
                if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
                    FeedAccount.getInstance().setScTrackArray(null);
                } else {
                    FeedAccount.getInstance().setFeedItems2(null);
                }
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(null);
                break;
            case AT_AUDIOMACK2:
                FeedAccount.getInstance().setAmTrackArray2(null);
                break;
            case AT_AUDIOMACK3:
                FeedAccount.getInstance().setAmTrackArray3(null);
                break;
            case AT_AUDIOMACK4:
                FeedAccount.getInstance().setAmTrackArray4(null);
                break;
            case AT_AUDIOMACK5:
                FeedAccount.getInstance().setAmTrackArray5(null);
                break;
        }

        // The view lookups sit in a try, so a refresh arriving while the view is being torn down
        // is logged instead of propagated.
        try {
            if (getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(true);
            }

            loadingBar.setVisibility(View.VISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }

        reloadData();

        // The header date is cleared only after reloadData has been called.
        FeedAccount.setHeaderDate("");
    }

    /**
     * When no account type has been published yet, picks the first usable preference in the order
     * SoundCloud, BlogTalk, music feed, Audiomack, where usable means non-null, non-empty and not
     * "undefined", and loads it. The Audiomack branch stores the URL and source but does not set
     * FeedAccount's account type.
     */
    public void onResume() {
        super.onResume();

        if (FeedAccount.getInstance().getAcctType() == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String strScAccount = sharedPreferences.getString("OWNER_SOUNDCLOUD", "");
            Log.v(getClass().getSimpleName(), "Soundcloud: " + strScAccount);
            String strBlogTalkURL = sharedPreferences.getString("OWNER_BLOGTALK", "");
            Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + strBlogTalkURL);
            String strMusicFeedURL = sharedPreferences.getString("OWNER_MUSICFEED", "");
            Log.v(getClass().getSimpleName(), "Music Feed: " + strMusicFeedURL);
            String strMixcloudAccount = sharedPreferences.getString("OWNER_MIXCLOUD", "");
            Log.v(getClass().getSimpleName(), "Mixcloud: " + strMixcloudAccount);
            String strAudioMackAccount = sharedPreferences.getString("OWNER_AUDIOMACK", "");
            Log.v(getClass().getSimpleName(), "Audio Mack: " + strAudioMackAccount);
            String strAudioSource = sharedPreferences.getString("OWNER_AUDIOSOURCE", "");
            Log.v(getClass().getSimpleName(), "Audio Source: " + strAudioSource);

            if (strScAccount != null && !strScAccount.equals("") && !strScAccount.equals("undefined")) {
                mFeedType = AccountType.AT_SOUNDCLOUD;

                mFeedURL = "http://soundcloud.com/" + strScAccount;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);

                reloadData();
            } else if (strBlogTalkURL != null && !strBlogTalkURL.equals("") && !strBlogTalkURL.equals("undefined")) {
                mFeedType = AccountType.AT_BLOGTALK;

                mFeedURL = "http://www.blogtalkradio.com/" + strBlogTalkURL + "/podcast";
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);

                reloadData();
            } else if (strMusicFeedURL != null && !strMusicFeedURL.equals("") && !strMusicFeedURL.equals("undefined")) {
                mFeedType = AccountType.AT_MUSICFEED;

                mFeedURL = strMusicFeedURL;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);

                reloadData();
            } else if (strAudioMackAccount != null && !strAudioMackAccount.equals("") && !strAudioMackAccount.equals("undefined")) {
                mFeedType = AccountType.AT_AUDIOMACK;

                mFeedURL = "http://audiomack.com/" + strAudioMackAccount;
                FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                FeedAccount.getInstance().setAudioMack(strAudioMackAccount);

                reloadData();
            }
        }

        // The banner, mini-player and autoscroll steps run only while the fragment is marked
        // visible through setUserVisibleHint.
        if (!bVisible) {
            return;
        }

        if (bannerAd != null) {
            bannerAd.onResume();
        }

        // Reopens the mini player only when the bMiniPlayer flag is "Y" and the player service
        // reports an open player.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            BVActivity bvActivity = (BVActivity) getActivity();

            if (bvActivity != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                    MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {

                    bvActivity.loadMiniPlayer(false, true);
                }
            }
        }

        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
    }

    /**
     * Pauses the banner and stops autoscroll so no ad or slider work runs while paused.
     */
    public void onPause() {
        super.onPause();

        if (bannerAd != null) {
            bannerAd.onPause();
        }

        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }

    /**
     * Nulling bannerAd lets a later scroll past position 3 create a fresh banner task.
     */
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
     * False until setUserVisibleHint reports true. onResume skips its visible-only steps while it
     * is false.
     */
    private boolean bVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        bVisible = isVisibleToUser;
    }

    /**
     * Hides both indicators. It is used when an Audiomack download returns nothing. Each view
     * access is null-checked and wrapped in a try so it can run after the view is gone.
     */
    private void hideLoadingInd() {
        try {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }

            if (getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh gesture runs the same full refresh as the button.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * With no network, shows an error dialog and stops. Otherwise it lets checkSlider start any
     * slider fetch, then for the current type either renders the array already cached in
     * FeedAccount or starts the matching download and shows the loading bar. Downloads report back
     * through setTrackItems or setFeedItems.
     */
    public void reloadData() {
        Log.v(getClass().getSimpleName(), "reloadData()");

        if (!Connectivity.isNetworkOnline(getActivity())) {
            AlertDialog.Builder builder = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            builder.setTitle("Error")
                    .setMessage("There was a network error loading the content. Please try again later.")
                    .setPositiveButton("OK", null).show();

            return;
        }

        // Check to see if this is a new music tab using the same account and source then we don't need to use the network
        checkSlider();

        // The default case covers any type without its own branch, such as the slider's dictionary
        // type, and asks the user to refresh from the main tab.
        switch (mFeedType) {
            case AT_SOUNDCLOUD:
                if (FeedAccount.getInstance().getScTrackArray() == null) {
                    // A stored SoundCloud token runs loginFinished's resolve-and-fetch chain.
                    // Without one, MusicListingHelper.LoadData is called with this fragment as its
                    // listener and with both indicators.
                    if (FeedAccount.getInstance().getScToken() != null) {
                        loginFinished(FeedAccount.getInstance().getScToken());

                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);

                        MusicListingHelper.LoadData(getContext(), mFeedType, true, iPage, null, null, audioSource, this, getActivity(), loadingBar, mSwipeRefreshLayout);
                    }
                } else {
                    setTrackItems(FeedAccount.getInstance().getScTrackArray());
                }
                break;
            case AT_MIXCLOUD:
                // Mixcloud results are cached in amTrackArrayDict keyed by the feed URL, the same
                // key setTrackItems writes and refresh clears.
                if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    new DownloadMixcloudTask(this).execute(FeedAccount.getInstance().getFeedURL());

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            case AT_MUSICFEED:
                // Music feed and BlogTalk both cache in feedArrayDict under the feed URL. The
                // shared feed image URL is reused when the cached list is rendered.
                if (FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());

                    DownloadRSSTask rss = new DownloadRSSTask(this);
                    rss.execute(FeedAccount.getInstance().getFeedURL());

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    List<Map<String, String>> feedList = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
                    setFeedItems(feedList, FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                }
                break;
            case AT_BLOGTALK:
                if (FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    Log.v(getClass().getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());

                    DownloadRSSTask rss = new DownloadRSSTask(this);
                    rss.execute(FeedAccount.getInstance().getFeedURL());

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    List<Map<String, String>> feedList = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
                    setFeedItems(feedList, FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                }
                break;
            case AT_MUSICFEED2:
                if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
                    if (FeedAccount.getInstance().getScTrackArray() == null) {

                        if (FeedAccount.getInstance().getScToken() != null) {
                            loginFinished(FeedAccount.getInstance().getScToken());

                            loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);

                            MusicListingHelper.LoadData(getContext(), mFeedType, true, iPage, null, null, audioSource, this, getActivity(), loadingBar, mSwipeRefreshLayout);
                        }
                    } else {
                        setTrackItems(FeedAccount.getInstance().getScTrackArray());
                    }
                } else {
                    // Non-SoundCloud second-tab feeds use the separate feedItems2 cache and
                    // feedURL2, so they never overwrite the main tab's feed.
                    if (FeedAccount.getInstance().getFeedItems2() == null) {
                        Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());

                        new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL2());

                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        List<Map<String, String>> feedList = FeedAccount.getInstance().getFeedItems2();
                        setFeedItems(feedList, FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                    }
                }
                break;
            case AT_AUDIOMACK:
                if (FeedAccount.getInstance().getAmTrackArray() == null) {

                    // Records the source before starting the request. The URL asks for page iPage,
                    // which is 1 after a refresh.
                    audioSource = FeedAccount.getInstance().getAudiomack();
                    new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArray());
                }
                break;
            case AT_AUDIOMACK2:
                if (FeedAccount.getInstance().getAmTrackArray2() == null) {

                    audioSource = FeedAccount.getInstance().getAudiomack2();
                    new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
                }
                break;
            case AT_AUDIOMACK3:
                if (FeedAccount.getInstance().getAmTrackArray3() == null) {

                    audioSource = FeedAccount.getInstance().getAudiomack3();
                    new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
                }
                break;
            case AT_AUDIOMACK4:
                if (FeedAccount.getInstance().getAmTrackArray4() == null) {

                    audioSource = FeedAccount.getInstance().getAudiomack4();
                    new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
                }
                break;
            case AT_AUDIOMACK5:
                if (FeedAccount.getInstance().getAmTrackArray5() == null) {

                    audioSource = FeedAccount.getInstance().getAudiomack5();
                    new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));

                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
                }
                break;
            default:
                AlertDialog.Builder builder = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }

                builder.setTitle("Refresh Needed")
                        .setMessage("Please click Refresh on the Main Tab and try again.")
                        .setPositiveButton("OK", null).show();
                break;
        }
    }

    /**
     * Fetches the slider's first page only when a slider exists, it uses a different account and
     * nothing is cached under strSliderKey. The callback caches the array and fills the pager if
     * it already exists. Otherwise getView fills the pager from the cache once grid position 2 is
     * built. A null array from the task is ignored.
     */
    private void checkSlider() {
        // Check to see if this is a new music tab using the same account and source then we don't need to use the network
        if (!bSlider) {
            return;
        }

        if (bSliderSameAcct) {
            return;
        }

        if (FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey) == null) {

            RetrieveAudioMackTask rssAudioMack = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
                @Override
                public void audioMackComplete(String strUsername, JSONArray trackArray, String strTitle) {
                    if (trackArray == null) {
                        return;
                    }

                    FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, trackArray);

                    if (pagerView != null) {
                        loadSliderContent(trackArray);
                    }
                }
            }, getActivity(), strSliderKey, strSliderSource, null, 1, MAX_ITEMS_SLIDER);
            rssAudioMack.execute(FeedAccount.getInstance().getAudioMackTracksURL(strSliderSource, 1));

        }
    }

    /**
     * Smoothly scrolls the grid back to the first item, if the view has been created.
     */
    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

    /**
     * A null token shows an empty grid and stops. Otherwise three asynchronous steps run: the
     * track-list URL is resolved to a user id, that user's tracks are requested with the
     * soundcloud_limit resource, and each track is annotated, saved to the database and rendered.
     */
    public void loginFinished(Token result) {
        if (result == null) {
            // An empty title array gives the adapter a count of 0, or 2 when a slider is set.
            MusicGridRowAdapter rowAdapter = new MusicGridRowAdapter(this
                    , new String[]{}
                    , null
                    , null
                    , null
            );

            itemsListView.setAdapter(rowAdapter);
            itemsListView.setOnItemClickListener(this);

            loadingBar.setVisibility(View.INVISIBLE);

            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);

            return;
        }

        final MusicGridFragment fragment = this;

        // STEP 1 - resolve userid
        new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
            // A positive id continues to the tracks request. Zero or a negative id shows "Failed
            // to retrieve user ID" and hides both indicators.
            @Override
            public void resolveResult(final long result) {
                // STEP 2 (Next Step) if we get back a user ID
                if (result > 0) {

                    // Step 3 perform request to get the data.
                    new SoundCloudAPITask("/users/" + result + "/tracks?limit="+getResources().getString(R.string.soundcloud_limit), new SoundCloudAPITask.SoundCloudAPIDelegate() {
                        // Runs from onPostExecute on the main thread. Any JSONException, including
                        // a track without purchase_url, aborts the whole batch through
                        // requestError.
                        @Override
                        public void requestResult(String result) {
                            try {
                                JSONArray jResults = new JSONArray(result);

                                // Add artist name and buy link to the JSONObjects
                                String strArtistName = "";
                                // The artist comes from the first track's user.username and is
                                // applied to every track. It stays "" when there are no tracks or
                                // no user object.
                                if (jResults.length() > 0) {
                                    if (jResults.getJSONObject(0).optJSONObject("user") != null) {
                                        strArtistName = jResults.getJSONObject(0).getJSONObject("user").getString("username");
                                    }
                                }

                                for (int i = 0; i < jResults.length(); i++) {
                                    JSONObject track = jResults.getJSONObject(i);

                                    track.put("artist", strArtistName);
                                    // buy_link copies purchase_url, and audioSource 1 is the code
                                    // setAcctType maps to SoundCloud.
                                    track.put("buy_link", track.get("purchase_url"));

                                    track.put("audioSource", 1);

                                    Log.d(getClass().getSimpleName(), "track: " + track);

                                    addItemToDB(track);
                                }

                                // setTrackItems renders the annotated array and caches it under
                                // the SoundCloud type.
                                fragment.setTrackItems(jResults);
                            } catch (JSONException e) {
                                requestError(e);
                            }
                        }

                        @Override
                        public void requestError(Exception e) {
                            // Called from the background thread too, so show the error on the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                // requestError can be reached from doInBackground on a worker
                                // thread or from requestResult on the main thread. Posting to the
                                // main looper makes the dialog and view changes safe from both.
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = null;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(getActivity());
                                    }

                                    builder.setTitle("Error")
                                            .setMessage("Failed to retrieve tracks. Please try again later.")
                                            .setPositiveButton("OK", null).show();

                                    loadingBar.setVisibility(View.INVISIBLE);

                                    SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }).execute();
                } else {
                    AlertDialog.Builder builder = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }

                    builder.setTitle("Error")
                            .setMessage("Failed to retrieve user ID. Please try again later.")
                            .setPositiveButton("OK", null).show();

                    loadingBar.setVisibility(View.INVISIBLE);

                    SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void resolveError(Exception e) {
                // Called from the background thread, so show the error on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(getActivity());
                        }

                        builder.setTitle("Error")
                                .setMessage("Failed to retrieve tracks. Please try again later.")
                                .setPositiveButton("OK", null).show();

                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).execute(FeedAccount.getInstance().getScTrackListURL());

        // Shown while the asynchronous chain runs. The callbacks hide it again on success or
        // error.
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * A null array shows an error and hides both indicators. Otherwise it builds parallel title,
     * artwork, artist and id arrays for the adapter, replaces the grid adapter, then caches the
     * array under the current type.
     */
    public void setTrackItems(final JSONArray items) {

        if (items == null) {
            AlertDialog.Builder builder = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            builder.setTitle("Error")
                    .setMessage("Failed to retrieve tracks. Please try again later.")
                    .setPositiveButton("OK", null).show();

            if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }

            if (getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            return;
        }

        setFeedTitle(FeedAccount.getInstance().getFeedTitle(), getView());

        String titles[] = new String[items.length()];
        String artworkURL[] = new String[items.length()];
        String durations[] = new String[items.length()];
        String artists[] = new String[items.length()];
        String recId[] = new String[items.length()];

        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject entry = items.getJSONObject(i);
                // The id is the only required field. A missing id throws JSONException, which
                // shows an error and abandons the whole render, including the cache write.
                String id = entry.getString("id");

                recId[i] = id;

                // Missing title, artist or artwork fields leave null entries in the arrays. The
                // adapter then shows empty text and skips the image download.
                if (entry.has("title")) {
                    titles[i] = entry.getString("title");
                }

                if (entry.has("artist"))
                    artists[i] = entry.getString("artist");

                if (entry.has("artwork_url")) {
                    artworkURL[i] = entry.getString("artwork_url");
                }

                try {
                    int lengthInMillisec = entry.getInt("duration");
                    int seconds = (lengthInMillisec / 1000) % 60;
                    long minutes = (lengthInMillisec / 1000) / 60;

                    if (seconds < 10) {
                        durations[i] = minutes + ":0" + seconds;
                    } else {
                        durations[i] = minutes + ":" + seconds;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                break;
            } catch (JSONException e) {
                e.printStackTrace();

                AlertDialog.Builder builder = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }

                builder.setTitle("Error")
                        .setMessage("Failed to retrieve tracks. Please try again later.")
                        .setPositiveButton("OK", null).show();

                loadingBar.setVisibility(View.INVISIBLE);

                SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);

                return;
            }
        }

        // The scroll state is saved before the adapter is replaced. It is restored only for pages
        // after the first, so appended results keep the user's position while a fresh page 1
        // starts at the top.
        Parcelable state = itemsListView.onSaveInstanceState();

        MusicGridRowAdapter rowAdapter = new MusicGridRowAdapter(this,
                titles,
                artworkURL,
                artists,
                recId
        );

        itemsListView.setAdapter(rowAdapter);
        itemsListView.setOnItemClickListener(this);

        if (iPage > 1) {
            itemsListView.onRestoreInstanceState(state);
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if (getView() != null) {
            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Cache the loaded tracks by the feed type
        switch (mFeedType) {
            // The cache is written after rendering, so reloadData can show it again without the
            // network. Types without a case here, such as AT_MUSICFEED2, are not cached by this
            // method.
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(items);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), items);
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(items);
                break;
            case AT_AUDIOMACK2:
                FeedAccount.getInstance().setAmTrackArray2(items);
                break;
            case AT_AUDIOMACK3:
                FeedAccount.getInstance().setAmTrackArray3(items);
                break;
            case AT_AUDIOMACK4:
                FeedAccount.getInstance().setAmTrackArray4(items);
                break;
            case AT_AUDIOMACK5:
                FeedAccount.getInstance().setAmTrackArray5(items);
                break;
        }
    }

    /**
     * A null list means the RSS download failed and shows a network error. Otherwise the list and
     * feed image are cached, under feedItems2 for the second tab or feedArrayDict keyed by the
     * feed URL otherwise, and a grid is built without ids, so no local image files are checked.
     */
    public void setFeedItems(final List<Map<String, String>> items, String imageURL, final AccountType accountType) {

        if (items == null) {
            AlertDialog.Builder builder = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            builder.setTitle("Network Error")
                    .setMessage("Failed to connect to network. Please try again later.")
                    .setPositiveButton("OK", null).show();

            loadingBar.setVisibility(View.INVISIBLE);

            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);

            return;
        }

        if (accountType == AccountType.AT_MUSICFEED2) {
            FeedAccount.getInstance().setFeedItems2(items);
            FeedAccount.getInstance().setFeedImageURL(imageURL);
        } else {
            FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), items);
            FeedAccount.getInstance().setFeedImageURL(imageURL);
        }

        String titles[] = new String[items.size()];
        String artworkURL[] = new String[items.size()];
        String durations[] = new String[items.size()];
        String artists[] = new String[items.size()];

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

        for (int i = 0; i < items.size(); i++) {

            Map<String, String> entry = items.get(i);
            // The artist falls back from dc:creator to itunes:author when the first is missing or
            // empty.
            String strTempArtist = entry.get("dc:creator");

            if (strTempArtist == null || strTempArtist.equalsIgnoreCase("")) {
                strTempArtist = entry.get("itunes:author");
            }

            titles[i] = entry.get("title");
            artists[i] = strTempArtist;

            // Item artwork falls back to the channel image. The size segment "1400x1400" is
            // rewritten to "600x600", so ".../1400x1400bb.jpg" becomes ".../600x600bb.jpg".
            artworkURL[i] = entry.get("itunes:image:href");
            if (artworkURL[i] == null) {
                artworkURL[i] = imageURL;
            }

            if (artworkURL[i] != null) {
                artworkURL[i] = artworkURL[i].replace("1400x1400","600x600");
            }

            try {
                String strDuration = entry.get("itunes:duration");

                if (strDuration != null) {
                    if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                        int minutes = Integer.parseInt (strDuration) / 60;

                        float secondsf = Float.parseFloat(strDuration) - minutes * 60;

                        int seconds = Math.round(secondsf);

                        if (seconds < 10) {
                            durations[i] = minutes + ":0" + seconds;
                        } else {
                            durations[i] = minutes + ":" + seconds;
                        }
                    } else {
                        Date date = sdf.parse(strDuration);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        int seconds = cal.get(Calendar.SECOND) % 60;
                        int minutes = cal.get(Calendar.MINUTE) + 60 * cal.get(Calendar.HOUR);

                        if (seconds < 10) {
                            durations[i] = minutes + ":0" + seconds;
                        } else {
                            durations[i] = minutes + ":" + seconds;
                        }
                    }
                }
            } catch(Exception e) {
                durations[i] = "";
            }
        }

        Parcelable state = itemsListView.onSaveInstanceState();

        // Passing null ids makes the adapter skip the local-file lookup and go straight to the
        // memory cache or a download.
        MusicGridRowAdapter rowAdapter = new MusicGridRowAdapter(this,
                titles,
                artworkURL,
                artists,
                null
        );

        itemsListView.setAdapter(rowAdapter);
        itemsListView.setOnItemClickListener(this);

        if (iPage > 1) {
            itemsListView.onRestoreInstanceState(state);
        }

        // Unlike the null path, loadingBar is used here without a null check, so this must run
        // after onCreateView.
        loadingBar.setVisibility(View.INVISIBLE);

        if (getView() != null) {
            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Accessors for an album image view held for other callers. Nothing in this class assigns it
     * besides the setter.
     */
    public ImageView getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(ImageView albumImage) {
        this.albumImage = albumImage;
    }

    public void setFeedTitle(String feedTitle) {

    }

    public void setFeedTitle(String feedTitle, View view) {

    }

    /**
     * Must be set before onPageSelected or onCreateView to appear in the action bar and header.
     */
    public void setActionBarTitle(String actionbarTitle) {
        strActionBarTitle = actionbarTitle;
    }

    public String getActionBarTitle() {
        return strActionBarTitle;
    }

    /**
     * Takes effect the next time setAcctType runs, which is in onCreateView on first creation and
     * in every onPageSelected.
     */
    public void setSecondMusicTab(boolean secondMusicTab) {
        bSecondMusicTab = secondMusicTab;
    }

    /**
     * Only 3, 4 and 5 select an override slot, and only when both override strings are non-empty.
     * It must be set before the view is created, because a non-zero value makes setAcctType read
     * the override strings.
     */
    public void setMusicTab(int iTab) {
        this.iTab = iTab;
    }

    public void setMusicTypeOverride(String musicTypeOverride) {
        strMusicTypeOverride = musicTypeOverride;
    }

    public void setMusicSourceOverride(String musicSourceOverride) {
        strMusicSourceOverride = musicSourceOverride;
    }

    /**
     * Maps the grid position to a track index, republishes this tab's type and URL, and checks
     * whether an Audiomack entry holds a "tracks" array. Tracklists open MixtapeActivity when
     * bMixtapeList is "Y"; everything else opens the mini player or the full player with the
     * selection stored for the player.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With a slider, grid positions 2 and 3 are the slider and its hidden placeholder, so
        // later positions shift back by two. For example, position 6 selects track 4, while
        // positions 0 and 1 stay unchanged.
        if (bSlider && position > 3) {
            position -= 2;
        }

        FeedAccount.getInstance().setSelectionIndex(position);

        // Rewrites the singleton because another tab may have changed it since this grid was
        // built.
        if (mFeedType == AccountType.AT_SOUNDCLOUD) {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        } else {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }

        boolean bTracklist = false;

        // Check whether an Audiomack entry is a tracklist
        if (mFeedType == AccountType.AT_AUDIOMACK) {
            JSONObject entry = FeedAccount.getInstance().getAmTrackArray().optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else if (mFeedType == AccountType.AT_AUDIOMACK2) {
            JSONObject entry = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else if (mFeedType == AccountType.AT_AUDIOMACK3) {
            JSONObject entry = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else if (mFeedType == AccountType.AT_AUDIOMACK4) {
            JSONObject entry = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else if (mFeedType == AccountType.AT_AUDIOMACK5) {
            JSONObject entry = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else if (mFeedType == AccountType.AT_AUDIOMACK_DICT) {
            // The slider's dictionary type reads its entry from the array stored under
            // FeedAccount's current JSON key.
            JSONObject entry = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position);

            if (entry != null) {
                bTracklist = (entry.has("tracks"));
            }
        } else {
            bTracklist = false;
        }

        if (bTracklist && getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y")) {
            startActivity(new Intent(getActivity(), MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", getClass().getSimpleName()));
        } else {
            FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
            FeedAccount.getInstance().setSelectionIndexPlayer(position);

            BVActivity bvActivity = (BVActivity) getActivity();

            // Mixcloud always uses the full player, even when the mini player is enabled.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && mFeedType != AccountType.AT_MIXCLOUD) {
                if (bvActivity != null) {
                    bvActivity.loadMiniPlayer(true, false);
                }
            } else {
                // Before the full player opens, any open mini player is unloaded.
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                        MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                    if (bvActivity != null) {
                        bvActivity.unloadMiniPlayer();
                    }
                }

                startActivity(new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", getClass().getSimpleName()));
            }
        }
    }

    public void setMusicSliderMore(boolean bSliderMore) {
        this.bSliderMore = bSliderMore;
    }

    /**
     * Null or empty input keeps the current limit. A numeric string such as "12" becomes the new
     * limit, and a non-numeric string makes Integer.parseInt throw NumberFormatException to the
     * caller.
     */
    public void setMusicSliderMax(String max) {
        if (max == null || max.equalsIgnoreCase("")) {
            return;
        }

        int iMax = Integer.parseInt(max);
        if (Float.isNaN(iMax)) {
            return;
        }

        MAX_ITEMS_SLIDER = iMax;
    }

    /**
     * An empty or null source turns the slider off. bSliderSameAcct is computed only when the
     * slider is on and compares against the current override source, so setMusicSourceOverride
     * must be called first for the match to be seen.
     */
    public void setMusicSliderSource(String key, String source) {
        strSliderSource = source;
        strSliderKey = key;

        bSlider = (source != null && !source.equalsIgnoreCase(""));

        if (bSlider) {
            bSliderSameAcct = source.equalsIgnoreCase(strMusicSourceOverride);
        }
    }

    /**
     * When the grid is at its very top, each page-state change of the slider pager scrolls the
     * grid so the slider's bottom lines up with the grid's bottom over 1000 ms. For example, a
     * slider bottom of 1400 px in a 1200 px grid scrolls by 200 px. Child 2 is the slider while
     * the first row is showing.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        try {
            if (itemsListView == null || itemsListView.getAdapter() == null) {
                return;
            }

            View view = itemsListView.getChildAt(0);
            View sliderView = itemsListView.getChildAt(2);

            if (view == null || sliderView == null) {
                return;
            }

            if (view.getTop() == 0) {
                itemsListView.smoothScrollBy(sliderView.getBottom() - itemsListView.getHeight(), 1000);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The pager's own page-selected callback does nothing. It is separate from the no-argument
     * onPageSelected used when this tab becomes current.
     */
    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Grid adapter over parallel arrays indexed by track. With a slider, positions 2 and 3 are
     * reserved, and every later position maps to array index position - 2.
     */
    public class MusicGridRowAdapter extends BaseAdapter {
        /**
         * These arrays must have equal lengths. imageURLArray is indexed for every track and
         * idArray only when it is non-null.
         */
        private String[] titleArray , artistArray, imageURLArray, idArray;
        private Fragment fragment;

        public MusicGridRowAdapter(Fragment fragment, String[] title, String[] imageURL, String[] artists, String[] id){
            setFragment(fragment);

            // Initialize the arrays
            this.titleArray = title;
            // The arrays are kept as given, not copied.
            this.artistArray = artists;
            this.imageURLArray = imageURL;
            this.idArray = id;

            // Create this only one time to reuse for each row
            if (inflater == null && getActivity() != null)
                inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The count is the number of titles plus two slots when a slider is set. For example, 10
         * titles with a slider give 12 positions.
         */
        @Override
        public int getCount() {
            int count = Math.max(titleArray.length, 0);

            if (bSlider) {
                count += 2;
            }

            return count;
        }

        /**
         * Items and ids are just the position. Clicks go through onItemClick, which maps positions
         * to tracks itself.
         */
        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * A new row is inflated on every call and the recycled view is not reused. Any exception
         * is logged and whatever view is current is returned, which may be the recycled one or
         * null.
         */
        @Override
        public View getView(int index, View view, ViewGroup parent) {
            try {
                // Inflate the layout for each row
                if (parent != null) {

                    // Position 2 becomes the square slider sized to the grid's width. Position 3
                    // is a placeholder set to GONE, so the slider has its row to itself.
                    if (bSlider && index >= 2 && index <= 3) {

                        if (index == 2) {
                            view = inflater.inflate(R.layout.categories_item_slider, parent, false);

                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = itemsListView.getWidth();
                            params.width = itemsListView.getWidth();

                            if (bSlider) {
                                pagerView = (ExtendedViewPager) view.findViewById(R.id.pagerView);
                                // Registering the fragment as page listener wires slider swipes to
                                // onPageScrollStateChanged.
                                pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener) fragment);

                                if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
                                    pagerView.enableAutoScroll((BVActivity) getActivity(), AUTOSCROLL_SECS);
                                }

                                // A cached slider array fills the pager right away. Otherwise
                                // checkSlider's callback fills it when the download finishes.
                                if (FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey) != null) {
                                    loadSliderContent(FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey));
                                }
                            }
                        } else {
                            view = inflater.inflate(R.layout.grid_item, parent, false);

                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = itemsListView.getWidth();

                            view.setVisibility(View.GONE);
                        }
                    } else {
                        // Shifts grid positions after the slider back to array indexes. For
                        // example, grid position 5 reads array index 3.
                        if (bSlider && index > 3) {
                            index -= 2;
                        }

                        view = inflater.inflate(R.layout.grid_item, parent, false);

                        // Fill in the View
                        TextView titleView = view.findViewById(R.id.titleTextView);
                        titleView.setText(titleArray[index]);

                        TextView artistsView = view.findViewById(R.id.artistTextView);
                        artistsView.setText(artistArray[index]);

                        ImageView imageView = view.findViewById(R.id.thumbImageView);

                        if (itemsListView != null) {
                            // The thumbnail is half the grid width tall.
                            imageView.getLayoutParams().height = itemsListView.getWidth() / 2;
                        }

                        Bitmap bm = null;

                        boolean bLoadedImage = false;

                        // With ids, a file named "<id>.jpg" in the app's private files directory
                        // is preferred. Decoding failures, including OutOfMemoryError, are logged
                        // and fall back to the URL path below.
                        if (idArray != null) {
                            File file = getActivity().getFileStreamPath(idArray[index] + ".jpg");

                            if (file.exists()) {
                                FileInputStream fis = null;

                                try {
                                    fis = new FileInputStream(file);

                                    imageView.setImageBitmap(BitmapFactory.decodeStream(fis));

                                    bLoadedImage = true;
                                }  catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        if (!bLoadedImage) {
                            // The memory cache is checked first. Otherwise a non-empty URL starts
                            // a DownloadImageTask with the row's progress bar shown, and the
                            // downloaded bitmap is cached under the same URL for later rows.
                            String strImage = imageURLArray[index];

                            bm = FeedAccount.getInstance().getImage(strImage);
                            if (bm != null) {
                                imageView.setImageBitmap(bm);
                            } else if (strImage != null && !strImage.equalsIgnoreCase("")) {
                                // Show the progress indicator while the image downloads
                                View thumbView = (View) view.findViewById(R.id.thumbImageView);
                                ViewGroup parentView = (ViewGroup) thumbView.getParent();

                                if (parentView != null) {
                                    ProgressBar progress = ((ProgressBar) parentView.findViewById(R.id.progressBar));
                                    if (progress != null) {
                                        progress.setVisibility(View.VISIBLE);
                                    }
                                }

                                new DownloadImageTask(
                                        imageView,
                                        new DownloadImageTask.DownloadImageDelegate() {
                                            @Override
                                            public void imageDownloadFinished(ImageView imageView,
                                                                              Bitmap bitmap) {
                                                FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                            }

                                        }).execute(strImage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Return the View you just created
            return view;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Requires the pager to exist. A missing title or artist on any entry throws JSONException and
     * leaves the pager unchanged. On success, a new TouchImageAdapter replaces the old one and the
     * pager returns to page 0.
     */
    private void loadSliderContent(JSONArray trackArray) {
        Log.i(getClass().getSimpleName(), "loadSliderContent");

        if (pagerView == null) {
            return;
        }

        String titles[] = new String[trackArray.length()];
        String imageURL[] = new String[trackArray.length()];
        String durations[] = new String[trackArray.length()];
        String artists[] = new String[trackArray.length()];

        try {
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject entry = trackArray.getJSONObject(i);
                titles[i] = entry.getString("title");
                artists[i] = entry.getString("artist");

                if (entry.has("artwork_url")) {
                    imageURL[i] = entry.getString("artwork_url");
                }

                try {
                    int lengthInMillisec = entry.getInt("duration");
                    int seconds = (lengthInMillisec / 1000) % 60;
                    long minutes = (lengthInMillisec / 1000) / 60;

                    if (seconds < 10) {
                        durations[i] = minutes + ":0" + seconds;
                    } else {
                        durations[i] = minutes + ":" + seconds;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return;
        }

        TouchImageAdapter adapter = new TouchImageAdapter(titles, imageURL, artists);
        pagerView.setAdapter(adapter);
        pagerView.setCurrentItem(0);
    }

    /**
     * Finishes the host activity when one is attached.
     */
    public void exitActivity(View view) {
        BVActivity bvActivity = (BVActivity) getActivity();
        if (bvActivity != null) {
            bvActivity.finish();
        }
    }

    /**
     * Slider adapter that builds every page in code: a full-size image, a bottom bar with artist
     * and title, optional Featured/SEE MORE controls and a row of page dots.
     */
    public class TouchImageAdapter extends PagerAdapter {
        private String[] titleArray , artistArray, imageURLArray;

        public TouchImageAdapter(String[] title, String[] imageURL, String[] artists){
            // Initialize the arrays
            this.titleArray = title;
            // The arrays are stored without copying and must share one length.
            this.artistArray = artists;
            this.imageURLArray = imageURL;

            // Create this only one time to reuse for each row
            if (inflater == null)
                inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null title array gives 0 pages and an empty one gives 1. Larger arrays are capped at
         * MAX_ITEMS_SLIDER, so 25 titles with the default limit give 10 pages.
         */
        @Override
        public int getCount() {
            int intMax = titleArray == null ? 0 : Math.max(titleArray.length, 1);

            if (intMax > MAX_ITEMS_SLIDER) {
                intMax = MAX_ITEMS_SLIDER;
            }

            return intMax;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key, so identity is the match.
            return view == object;
        }

        /**
         * Builds one page and adds it to the container. Exceptions are logged and the partly built
         * layout is still returned, so the pager always gets a view back.
         */
        @Override public View instantiateItem(ViewGroup container, final int position) {
            RelativeLayout layout = new RelativeLayout(container.getContext());
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            try {
                Bitmap bm = null;

                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(layoutParams);
                layout.addView(imageView);

                // Clicking the image points FeedAccount at the slider array: the dictionary type,
                // strSliderKey as key and this page's position. Entries with "tracks" open
                // MixtapeActivity; others open the mini player or the full player.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setJsonKey(strSliderKey);
                        FeedAccount.getInstance().setFeedURL(mFeedURL);
                        FeedAccount.getInstance().setSelectionIndex(position);

                        JSONObject entry = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position);

                        if (entry != null && entry.has("tracks")) {
                            getActivity().startActivity(new Intent(getActivity(), MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", getClass().getSimpleName()));
                        } else {
                            FeedAccount.getInstance().setAcctTypePlayer(AccountType.AT_AUDIOMACK_DICT);

                            FeedAccount.getInstance().setJsonKeyPlayer(strSliderKey);

                            FeedAccount.getInstance().setSelectionIndexPlayer(position);

                            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                BVActivity bvActivity = (BVActivity) getActivity();
                                if (bvActivity != null) {
                                    bvActivity.loadMiniPlayer(true, false);
                                }
                            } else {
                                getActivity().startActivity(new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", getClass().getSimpleName()));
                            }
                        }
                    }
                });

                // The length check guards the image lookup when the URL array is shorter than the
                // page count.
                if (imageURLArray.length > position) {
                    final String strImage = imageURLArray[position];

                    bm = FeedAccount.getInstance().getImage(strImage);

                    if (bm != null) {
                        imageView.setImageBitmap(bm);
                    } else if (strImage != null && !strImage.equalsIgnoreCase("")) {
                        // A centred progress bar is added while the image downloads, and the
                        // downloaded bitmap is cached by URL.
                        final ProgressBar bar = new ProgressBar(container.getContext());
                        bar.setId(R.id.progressBar);

                        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        barParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        bar.setLayoutParams(barParams);
                        layout.addView(bar);

                        new DownloadImageTask(
                            imageView,
                            new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                }

                            }).execute(strImage);
                    }
                }

                // Bottom overlay bar holding the text and optional controls. Ids are offset by
                // position so every page's views get their own ids.
                RelativeLayout relativeLayout = new RelativeLayout(container.getContext());
                relativeLayout.setId(7777+position);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayout.setClipChildren(false);
                relativeLayout.setLayoutParams(params);
                relativeLayout.setBackgroundColor(Color.parseColor("#dd942192"));

                layout.addView(relativeLayout);

                RelativeLayout moreRelativeLayout = null;

                // The SEE MORE panel is aligned right and opens MusicListingActivity with the
                // slider key and source so the full list can be shown.
                if (bSliderMore) {
                    moreRelativeLayout = new RelativeLayout(container.getContext());
                    RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    moreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    moreParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    moreRelativeLayout.setId(9605+position);
                    moreRelativeLayout.setClipChildren(false);
                    moreRelativeLayout.setLayoutParams(moreParams);
                    moreRelativeLayout.setPadding(0, 0, 15, 0);
                    relativeLayout.addView(moreRelativeLayout);

                    TextView featuredTextView = new TextView(container.getContext());
                    featuredTextView.setId(position + 4545);

                    if (!MusicGridFragment.this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                        SpannableString s = new SpannableString("Featured Tapes");
                        s.setSpan(new TypefaceSpan(getActivity(), MusicGridFragment.this.getResources().getString(R.string.headerFont)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        featuredTextView.setText(s);
                    } else {
                        featuredTextView.setText("Featured Tapes");
                    }

                    featuredTextView.setTextColor(Color.WHITE);
                    featuredTextView.setGravity(Gravity.CENTER);
                    featuredTextView.setPadding(getDPSize(5), 0, getDPSize(5), 0);
                    featuredTextView.setTextSize(14.0f);
                    featuredTextView.setLines(1);
                    featuredTextView.setEllipsize(TextUtils.TruncateAt.END);

                    RelativeLayout.LayoutParams featuredParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    featuredParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    featuredTextView.setLayoutParams(featuredParams);
                    featuredTextView.setPadding(0, 0, 0, 20);

                    moreRelativeLayout.addView(featuredTextView);

                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.TRANSPARENT); // Changes this drawbale to use a single color instead of a gradient
                    gd.setStroke(1, Color.WHITE);

                    TextView moreTextView = new TextView(container.getContext());
                    moreTextView.setId(position + 9090);
                    moreTextView.setText("SEE MORE");
                    moreTextView.setTextColor(Color.WHITE);
                    moreTextView.setGravity(Gravity.CENTER);
                    moreTextView.setPadding(getDPSize(5), 0, getDPSize(5), 0);
                    moreTextView.setTextSize(16.0f);
                    moreTextView.setLines(1);

                    RelativeLayout.LayoutParams moreTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Places SEE MORE below the Featured label by the label's id.
                    moreTextParams.addRule(RelativeLayout.BELOW, featuredTextView.getId());
                    moreTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moreTextView.setLayoutParams(moreTextParams);

                    moreTextView.setBackground(gd);

                    moreRelativeLayout.addView(moreTextView);

                    moreRelativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), MusicListingActivity.class)
                                    .putExtra("title", strActionBarTitle)
                                    .putExtra("bRemoveRegHeader", "Y")
                                    .putExtra("dictKey", strSliderKey)
                                    .putExtra("dictSource", strSliderSource)
                                    .putExtra("rowAdapter", R.layout.music_listing_row_albums)
                            );
                        }
                    });
                }

                RelativeLayout textLayout = new RelativeLayout(container.getContext());
                RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // The text block is kept left of the SEE MORE panel only when that panel exists;
                // otherwise it spans the whole bar.
                if (bSliderMore) {
                    textLayoutParams.addRule(RelativeLayout.LEFT_OF, moreRelativeLayout.getId());
                }

                textLayout.setId(position + 1818);
                textLayout.setClipChildren(false);
                textLayout.setLayoutParams(textLayoutParams);

                relativeLayout.addView(textLayout);

                TextView textView = new TextView(container.getContext());
                textView.setId(position + 1234);
                textView.setText(artistArray[position]);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.START);
                textView.setPadding(getDPSize(5), 0, getDPSize(5), 0);
                textView.setTextSize(20.0f);
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params1);

                textLayout.addView(textView);

                // The title line goes below the artist line; position + 1234 is the artist view's
                // id set above.
                textView = new TextView(container.getContext());
                textView.setId(position + 5678);
                textView.setText(titleArray[position]);
                textView.setTextColor(Color.parseColor("#dddddd"));
                textView.setGravity(Gravity.START);
                textView.setPadding(getDPSize(5), 0, getDPSize(5), getDPSize(5));
                textView.setTextSize(14.0f);
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.BELOW, position + 1234);
                textView.setLayoutParams(params1);

                textLayout.addView(textView);

                // One dot is drawn per entry in the full title array, not the capped page count.
                // The current page's dot is tinted and the others are gray.
                LinearLayout linearLayout = new LinearLayout(container.getContext());
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                linearLayout.setLayoutParams(params2);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setPadding(0, 0, 0, getDPSize(57));

                List<ImageView> images = new ArrayList<>();

                LinearLayout.LayoutParams parentParams = null;

                for(int z = 0; z < titleArray.length; z++) {
                    ImageView indicatorView = new ImageView(MusicGridFragment.this.getActivity());
                    indicatorView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
                    if(z == position) {
                        indicatorView.setColorFilter(Color.parseColor("#942192"));
                    } else {
                        indicatorView.setColorFilter(Color.GRAY);
                    }

                    indicatorView.setPadding(getDPSize(5), 0, getDPSize(5), 0);

                    parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    linearLayout.addView(indicatorView, parentParams);

                    images.add(indicatorView);
                }

                layout.addView(linearLayout);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return layout;
        }

        /**
         * Converts dp to pixels with rounding. At density 2.0, 5 dp gives (int)(10 + 0.5) = 10 px;
         * at density 1.5, 5 dp gives (int)(7.5 + 0.5) = 8 px.
         */
        private int getDPSize(int size) {
            return (int) (size * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Removes the same layout object that instantiateItem returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Saves one track, and its songs if it is a tracklist, to the app database, but only when
     * saving or search is enabled. The tables are created if missing, and INSERT OR REPLACE means
     * a repeated id overwrites its row. Any failure is logged and the database is closed in
     * finally.
     */
    private void addItemToDB(JSONObject trackObj) {
        // Add to the database
        BVActivity bvActivity = (BVActivity) this.getActivity();

        // Without an attached activity, there is no database context, so nothing is saved.
        if (bvActivity == null) {
            Log.e(getClass().getSimpleName(), "addItemToDB: activity is null");
            return;
        }

        boolean bAllowSaved = bvActivity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");
        boolean bAllowSearch = bvActivity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y");

        if (!bAllowSaved && !bAllowSearch) {
            Log.d(getClass().getSimpleName(), "addItemToDB: user not allowed to save or search");
            return;
        }

        SQLiteDatabase myDB = null;

       try {
            myDB = bvActivity.openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

            /* Create a Table in the Database. */
            myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "Tracks"
                    + "(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");

            // CREATE TABLE IF NOT EXISTS never alters an existing table, so an older Tracks table
            // may lack streamUrl. That case is handled after the insert.
            myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "Songs"
                    + "(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");

            myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "Videos"
                    + "(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");

            // A "tracks" array marks a tracklist, stored as trackType 1 with its songs in the
            // Songs table.
            boolean trackType = trackObj.has("tracks");

            long trackDate = 0;

            if (trackObj.has("released")) {
                // The date comes from the first non-zero of released, updated and uploaded, each
                // parsed as a long; then from created_at parsed with the slash-separated pattern
                // with zone; else the current time. A non-numeric value throws and skips the whole
                // record.
                trackDate = Long.parseLong(trackObj.getString("released"));
            }

            if (trackDate == 0 && trackObj.has("updated")) {
                trackDate = Long.parseLong(trackObj.getString("updated"));
            }

            if (trackDate == 0 && trackObj.has("uploaded")) {
                trackDate = Long.parseLong(trackObj.getString("uploaded"));
            }

            if (trackDate == 0 && trackObj.has("created_at")) {
                String strTempDate = trackObj.getString("created_at");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                Date date = sdf.parse(strTempDate);
                trackDate = date.getTime();
            }

            if (trackDate == 0) {
                trackDate = System.currentTimeMillis();
            }

            String strAudioSource = "";
            if (trackObj.has("audioSource")) {
                strAudioSource = trackObj.getString("audioSource");
            }

            String strArtist = "";
            if (trackObj.has("artist")) {
                strArtist = trackObj.getString("artist");
            }

            String strStreamURL = "";
            if (trackObj.has("streaming_url")) {
                strStreamURL = trackObj.getString("streaming_url");
            }

            String strBuyLink = "";
            if (trackObj.has("buy_link")) {
                strBuyLink = trackObj.getString("buy_link");
            }

            String strTrackURL = "";
            if (trackObj.has("permalink_url")) {
                strTrackURL = trackObj.getString("permalink_url");
            }

            String strArtworkURL = "";
            if (trackObj.has("artwork_url")) {
                strArtworkURL = trackObj.getString("artwork_url");
            }

            // If it's a record, add it
            if (trackObj.has("id") && trackObj.has("title")) {
                // Parameter binding keeps the track values out of the SQL text. A record needs
                // both id and title to be stored.
                String strSql = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl) "
                        + " VALUES(?,?,?,?,?,?,?,?,?,?);";

                Object[] trackArgs = new Object[]{
                        trackObj.getString("id"),
                        strAudioSource,
                        strArtist,
                        trackObj.getString("title"),
                        strArtworkURL,
                        strTrackURL,
                        trackDate,
                        strBuyLink,
                        (trackType ? 1 : 0),
                        strStreamURL
                };

                Log.i(getClass().getSimpleName(), "SQL: " + strSql);

                // If the insert fails with a message mentioning streamUrl, the column is added and
                // the same insert is retried once. Other failures are only logged.
                try {
                    myDB.execSQL(strSql, trackArgs);
                } catch(Exception e) {
                    e.printStackTrace();

                    if (e.getMessage().contains("streamUrl")) {
                        try {
                            myDB.execSQL("ALTER TABLE Tracks ADD COLUMN streamUrl TEXT");

                            if (!strSql.equals(""))
                                myDB.execSQL(strSql, trackArgs);
                        } catch(Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // If there are multiple songs add them
                if (trackType) {
                    // Songs are numbered from 1 in array order and linked to the parent by
                    // trackId. A song without song_id or title throws and stops the remaining
                    // songs.
                    JSONArray songArray = trackObj.getJSONArray("tracks");

                    for (int z = 0; z < songArray.length(); z++) {
                        JSONObject songObj = songArray.optJSONObject(z);

                        String strSongId = songObj.getString("song_id");
                        String strTitle = songObj.getString("title");

                        String strSql2 = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) "
                                + " VALUES(?,?,?,?);";

                        Log.i(getClass().getSimpleName(), "SQL: " + strSql2);

                        myDB.execSQL(strSql2, new Object[]{strSongId, strTitle, (z + 1), trackObj.getString("id")});
                    }

                }
           }
        } catch(OutOfMemoryError e) {

            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (myDB != null) {
                myDB.close();
            }
        }
    }

    /**
     * Runs a request path through FeedAccount.preformRequest off the main thread. An IOException
     * calls requestError on the worker thread and returns null. onPostExecute calls requestResult
     * only for a non-null result, so each request reaches at most one callback.
     */
    public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {

        private String strRequest;
        private SoundCloudAPITask.SoundCloudAPIDelegate delegate;

        public SoundCloudAPITask(String request, SoundCloudAPITask.SoundCloudAPIDelegate delegate){
            this.delegate = delegate;
            strRequest = request;
        }

        @Override
        protected String doInBackground(String... uri) {
            try {
                return FeedAccount.getInstance().preformRequest(strRequest);
            } catch (IOException e) {
                delegate.requestError(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                delegate.requestResult(result);
            }
        }

        public interface SoundCloudAPIDelegate {
            void requestResult(String result);
            void requestError(Exception e);
        }
    }

    /**
     * Resolves the URL in the first parameter to a user id through FeedAccount.preformResolve.
     * Errors call resolveError on the worker thread and return null, which suppresses
     * resolveResult.
     */
    public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {

        private SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate delegate;

        public SoudCloudAPIResolveTask(SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate delegate){
            this.delegate = delegate;
        }

        @Override
        protected Long doInBackground(String... uri) {
            try {
                return FeedAccount.getInstance().preformResolve(uri[0]);
            } catch (IOException e) {
                delegate.resolveError(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            if(result != null) {
                delegate.resolveResult(result);
            }
        }

        public interface SoundCloudAPIResolveDelegate{
            void resolveResult(long result);
            void resolveError(Exception e);
        }
    }

    /**
     * Downloads a Mixcloud cloudcasts listing and rewrites each entry into the keys setTrackItems
     * and the player read: id from slug, title from name, duration in ms, permalink, artist and
     * artwork. A failure at any point is logged and whatever array was assigned, possibly partly
     * rewritten or null, is returned.
     */
    public class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {

        private MusicGridFragment fragment;
        private String title;

        public DownloadMixcloudTask(MusicGridFragment fragment) {
            this.fragment = fragment;
            title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {

            JSONArray jsonArray = null;

            InputStream inputStream = null;

            // An empty musictitle resource lets the first item's user name become the title.
            title = getActivity().getResources().getString(R.string.musictitle);

            if (title == null) {
                title = "";
            }

            try {
                URL url = new URL(urls[0]);

                // The verifier logs both host names and then defers to the platform's default
                // hostname verifier.
                HostnameVerifier v = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        Log.d(getClass().getSimpleName(),"Warning: URL Host: " + hostname + " vs. " + session.getPeerHost());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };

                // The cast requires an https URL; any other scheme throws ClassCastException,
                // which is caught below and returns null.
                URLConnection urlConnection = url.openConnection();
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(v);

                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                inputStream = urlConnection.getInputStream();

                // Create a buffered reader
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // Lines are joined without separators before parsing.
                String line = "";
                String json = "";

                while ((line = bufferedReader.readLine()) != null) {
                    json = json + line;
                }

                // Close the buffered reader
                bufferedReader.close();

                json = Http.formatJSON(json);

                Log.i(getClass().getSimpleName(), "json=" + json);

                JSONObject mainObj = new JSONObject(json);
                jsonArray = mainObj.getJSONArray("data");

                // The first item's user gets avatar_url from its 640x640 picture, alongside the
                // keys the other sources provide.
                jsonArray.getJSONObject(0).getJSONObject("user").put("avatar_url", jsonArray.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("640wx640h"));

                if (title.equals("")) {
                    title = jsonArray.getJSONObject(0).getJSONObject("user").getString("name");
                }

                double dblMillisec = 0;

                for (int i=0; i < jsonArray.length(); i++) {
                    String strTrackURL = "https://www.mixcloud.com" + jsonArray.getJSONObject(i).getString("key");

                    if (jsonArray.getJSONObject(i).has("audio_length")) {
                        // audio_length is in seconds and is stored in milliseconds; 3600 becomes
                        // 3600000.0.
                        dblMillisec = Double.parseDouble(jsonArray.getJSONObject(i).getString("audio_length")) * 1000;
                    }

                    jsonArray.getJSONObject(i).put("id", jsonArray.getJSONObject(i).getString("slug"));
                    jsonArray.getJSONObject(i).put("title", jsonArray.getJSONObject(i).getString("name"));
                    jsonArray.getJSONObject(i).put("duration", dblMillisec);
                    jsonArray.getJSONObject(i).put("permalink_url", strTrackURL);
                    jsonArray.getJSONObject(i).put("artist", jsonArray.getJSONObject(i).getJSONObject("user").getString("name"));
                    jsonArray.getJSONObject(i).put("artist_name", jsonArray.getJSONObject(i).getJSONObject("user").getString("name"));
                    jsonArray.getJSONObject(i).put("artwork_url", jsonArray.getJSONObject(i).getJSONObject("pictures").getString("320wx320h"));
                    jsonArray.getJSONObject(i).put("artwork_url_large", jsonArray.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
                }

            } catch (JSONException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();
            } finally {

                try {
                    // Close the input stream
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return jsonArray;
        }

        /**
         * Only a non-null array reaches the grid and title.
         */
        @Override
        protected void onPostExecute(JSONArray results) {
            if (results != null) {
                fragment.setTrackItems(results);
                fragment.setFeedTitle(title, getView());
            }
        }
    }

    /**
     * Fetches one Audiomack page with an OAuth-signed GET and maps each result to the shared track
     * keys with audioSource 6. It splits slider items out of the first page when the slider shares
     * this account, appends to the cached array on later pages and saves each entry to the
     * database. It returns the grid array, or null for an offline device, an empty response or an
     * empty page.
     */
    public class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {

        private MusicGridFragment fragment;
        private String title;

        public DownloadAudioMackTask(MusicGridFragment fragment) {
            this.fragment = fragment;
            title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {

            JSONArray jsonArray = null;
            String json;

            if (getActivity() != null) {
                title = getActivity().getResources().getString(R.string.musictitle);
            }

            if (title == null) {
                title = "";
            }

            // Checked on the worker thread; offline returns null, so onPostExecute only hides the
            // indicators.
            if (!Connectivity.isNetworkOnline(getActivity())) {
                return null;
            }

            String url = urls[0];

            Log.i(getClass().getSimpleName(), "Load AudioMack URL: " + url);

            try {
                // The client id and secret are looked up by name through CommonFunctions and sign
                // the request.
                String client_id = CommonFunctions.getAPIKey(getActivity(), "CLIENT_ID_AM");
                String client_secret = CommonFunctions.getAPIKey(getActivity(), "CLIENT_SECRET_AM");

                OAuthRequest oAuthRequest = new OAuthRequest(url, client_id, client_secret, "");

                oAuthRequest.setRequestMethod("GET");

                json = oAuthRequest.sendRequest();

                if(json == null || json == ""){
                    return null;
                }

                json = Http.formatJSON(json);

                Log.i(getClass().getSimpleName(), "json=" + json);

                JSONObject mainObj = new JSONObject(json);
                jsonArray = mainObj.getJSONArray("results");

                // An empty page marks the end so the scroll listener stops paging; null then hides
                // the indicators.
                if (jsonArray.length() <= 0) {
                    bPageEnd = true;
                    return null;
                }

                // The first result's uploader image, with "\/" unescaped, becomes user.avatar_url,
                // and the uploader's name becomes the title when musictitle is empty.
                String uploaderImage = jsonArray.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/","/");
                jsonArray.getJSONObject(0).put("user", new JSONObject().put("avatar_url", uploaderImage));

                if (title.equals("")) {
                    title = jsonArray.getJSONObject(0).getJSONObject("uploader").getString("name");
                }

                JSONArray musicArray = new JSONArray();

                JSONArray sliderArray = new JSONArray();

                // If not the first page, get the existing array to add to
                if (iPage > 1) {
                    // On page 2 and later, new entries go onto the array FeedAccount returns for
                    // this slot, so setTrackItems renders every page loaded so far.
                    switch (mFeedType) {
                        case AT_AUDIOMACK:
                            musicArray = FeedAccount.getInstance().getAmTrackArray();
                            break;
                        case AT_AUDIOMACK2:
                            musicArray = FeedAccount.getInstance().getAmTrackArray2();
                            break;
                        case AT_AUDIOMACK3:
                            musicArray = FeedAccount.getInstance().getAmTrackArray3();
                            break;
                        case AT_AUDIOMACK4:
                            musicArray = FeedAccount.getInstance().getAmTrackArray4();
                            break;
                        case AT_AUDIOMACK5:
                            musicArray = FeedAccount.getInstance().getAmTrackArray5();
                            break;
                    }
                }

                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);

                    // Entries streamed from SoundCloud with an empty download_url are skipped
                    // entirely, so they reach neither the grid, the slider nor the database.
                    if (entry.has("streaming_url")) {
                        // Skip SoundCloud-hosted tracks that have no download URL
                        if (entry.getString("streaming_url").contains("soundcloud") && entry.getString("download_url").equalsIgnoreCase("")) {
                            continue;
                        }
                    }

                    String strTrackURL = "https://www.audiomack.com/song/" + jsonArray.getJSONObject(i).getJSONObject("uploader").getString("url_slug") + "/" + jsonArray.getJSONObject(i).getString("url_slug");

                    String strArtworkURL = jsonArray.getJSONObject(i).getString("image").replace("\\/","/");

                    double dblMillisec = 0;

                    if (entry.has("duration")) {
                        String strDuration = entry.getString("duration");
                        if (strDuration != null && !strDuration.equalsIgnoreCase("")) {
                            // Duration is given in seconds and stored as milliseconds, so "215"
                            // becomes 215000.0. A missing or empty value stays 0.
                            dblMillisec = Double.parseDouble(strDuration) * 1000;
                        }
                    }

                    // This local flag, which shadows the field, picks slider entries: same-account
                    // slider, page 1 and result indexes 1 through MAX_ITEMS_SLIDER. With the
                    // default of 10, results 1–10 go to the slider while result 0 and results 11
                    // onward go to the grid.
                    boolean bSlider = MusicGridFragment.this.bSlider && bSliderSameAcct && iPage == 1 && i >= 1 && i <= MAX_ITEMS_SLIDER;

                    // Slider entries prefer the song image, then the original image. Other entries
                    // use the playlist image when there is one, and the top-level image stays as
                    // fallback.
                    if (jsonArray.getJSONObject(i).optJSONObject("images") != null) {

                        if (bSlider && jsonArray.getJSONObject(i).getJSONObject("images").optJSONObject("song") != null) {
                            strArtworkURL = jsonArray.getJSONObject(i).getJSONObject("images").getJSONObject("song").getString("filename");
                        } else if (bSlider && jsonArray.getJSONObject(i).getJSONObject("images").optJSONObject("original") != null) {
                            strArtworkURL = jsonArray.getJSONObject(i).getJSONObject("images").getJSONObject("original").getString("filename");
                        } else if (jsonArray.getJSONObject(i).getJSONObject("images").optJSONObject("playlist") != null) {
                            strArtworkURL = jsonArray.getJSONObject(i).getJSONObject("images").getJSONObject("playlist").getString("filename");
                        }

                        strArtworkURL = strArtworkURL.replace("\\/","/");
                    }

                    jsonArray.getJSONObject(i).put("id", entry.getString("id"));
                    jsonArray.getJSONObject(i).put("title", entry.getString("title"));
                    jsonArray.getJSONObject(i).put("duration", dblMillisec);
                    jsonArray.getJSONObject(i).put("permalink_url", strTrackURL);
                    jsonArray.getJSONObject(i).put("artist_name", jsonArray.getJSONObject(i).getString("artist"));
                    jsonArray.getJSONObject(i).put("artwork_url", strArtworkURL);
                    jsonArray.getJSONObject(i).put("artwork_url_large", strArtworkURL);
                    jsonArray.getJSONObject(i).put("audioSource", 6);

                    if (bSlider) {
                        sliderArray.put(jsonArray.getJSONObject(i));
                    } else {
                        musicArray.put(jsonArray.getJSONObject(i));
                    }

                    addItemToDB(jsonArray.getJSONObject(i));
                }

                // Here bSlider is the field again, as the loop's local flag is out of scope. The
                // slider array is cached under strSliderKey only for a same-account slider on page
                // 1.
                if (bSlider && bSliderSameAcct && iPage == 1) {
                    FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, sliderArray);
                }

                // Only the grid entries are returned, so slider items never appear twice.
                jsonArray = musicArray;

            } catch (JSONException e) {

                e.printStackTrace();

            } catch (OutOfMemoryError e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();

            }

            return jsonArray;
        }

        /**
         * An empty but non-null array still renders, giving an empty grid. Null only hides the
         * indicators.
         */
        @Override
        protected void onPostExecute(JSONArray results) {
            if (results != null) {
                fragment.setTrackItems(results);
                fragment.setFeedTitle(title, getView());
            } else {
                fragment.hideLoadingInd();
            }
        }
    }

    /**
     * Downloads an RSS or BlogTalk feed, parses each <item> into a map of tag and attribute
     * values, keeps only items with a media URL and optionally saves each to the database. It
     * returns null on any exception, which setFeedItems shows as a network error.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

        private MusicGridFragment fragment;
        private String title;
        private String feedImageURL;

        public DownloadRSSTask(MusicGridFragment fragment) {
            this.fragment = fragment;
            title = null;
            feedImageURL = null;
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            List<Map<String, String>> itemList = null;

            String xml = urls[0];

            title = getActivity().getResources().getString(R.string.musictitle);

            if (title == null) {
                title = "";
            }

            try {
                // The whole feed is read into one string, lines joined without separators.
                BufferedReader in = new BufferedReader(new InputStreamReader(new URL(xml).openStream()));

                String line = "";
                xml = "";

                while ((line = in.readLine()) != null) {
                    xml = xml + line;
                }

                in.close();

                String audioSource = getActivity().getResources().getString(R.string.SecondMusicTabType);

                int TYPE_BT = 2;
                int TYPE_RSS = 3;

                int iTrackType = TYPE_BT;

                // BlogTalk feeds, for the main type or the second tab set to "blogtalkradio", have
                // their first character dropped before parsing and are saved with audioSource 2.
                // Every other feed is saved with 3.
                if (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2 && audioSource.equalsIgnoreCase("blogtalkradio"))) {
                    xml = xml.substring(1);
                } else {
                    iTrackType = TYPE_RSS;
                }

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();

                XmlPullParser parser = pullParserFactory.newPullParser();

                // With namespace processing off, prefixed names such as "itunes:image" arrive as
                // the literal tag name, which the comparisons below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                parser.setInput(new StringReader(xml));

                int eventType = parser.getEventType();
                String name = "";
                String lastNode = "";
                itemList = null;
                Map<String, String> item = null;

                // name is the current event's tag name, which is null for text events, and
                // lastNode is the previous event's name. Text inside an item is stored under
                // lastNode, so "<title>Song</title>" puts "Song" under "title". Start-tag
                // attributes are stored as "tag:attribute", for example an itunes:image href
                // becomes "itunes:image:href".
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    name = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            itemList = new ArrayList<Map<String, String>>();
                            break;
                        case XmlPullParser.START_TAG:
                            if (item != null) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attributeName = parser.getAttributeName(i);

                                    String value = parser.getAttributeValue(null, attributeName);

                                    item.put(name + ":" + attributeName, value);
                                }
                            }


                            // The first channel-level title becomes the feed title only when
                            // musictitle is empty. nextText moves the parser past the title's
                            // text.
                            if(title.equals("") && name.equalsIgnoreCase("title") && item == null){
                                title = parser.nextText();
                            }

                            // A channel-level itunes:image becomes the feed image, with 1400x1400
                            // rewritten to 600x600.
                            if (name.equalsIgnoreCase("itunes:image") && item == null) {
                                String strImageURL = parser.getAttributeValue(null, "href");

                                if (strImageURL != null) {
                                    feedImageURL = strImageURL.replace("1400x1400", "600x600");
                                }
                            }

                            if (name.equalsIgnoreCase("item") && item == null) {
                                item = new HashMap<String, String>();
                            }

                            // The first media:content or enclosure URL in an item becomes
                            // media:url; later ones are ignored.
                            if (item != null && name.equalsIgnoreCase("media:content") && !item.containsKey("media:url")) {
                                item.put("media:url", parser.getAttributeValue(null, "url"));

                                Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                            }

                            if (item != null && name.equalsIgnoreCase("enclosure") && !item.containsKey("media:url")) {
                                item.put("media:url", parser.getAttributeValue(null, "url"));

                                Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                            }

                            break;
                        case XmlPullParser.TEXT:
                            if (lastNode != null && item != null && !parser.isWhitespace())
                                item.put(lastNode, parser.getText());
                            break;
                        case XmlPullParser.END_TAG:
                            if (item != null) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attributeName = parser.getAttributeName(i);

                                    String value = parser.getAttributeValue(null, attributeName);

                                    item.put(lastNode + ":" + attributeName, value);
                                }
                            }

                            // At </item>, items without media:url are dropped. Kept items are
                            // saved when allowed: the id is the guid with all non-digits removed,
                            // so "ab-12-3" gives "123", and pubDate uses the RFC 822 style
                            // pattern. A parse failure skips only the database write.
                            if (name.equalsIgnoreCase("item") && item != null) {

                                if (item.containsKey("media:url") && itemList != null) {
                                    itemList.add(item);

                                    if (fragment.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || fragment.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
                                        try {
                                            String strTrackId = item.get("guid").replaceAll("[\\D]","");

                                            String strPubDate = item.get("pubDate");

                                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                                            Date date = sdf.parse(strPubDate);

                                            String strTempArtist = item.get("dc:creator");

                                            if (strTempArtist == null || strTempArtist.equalsIgnoreCase("")) {
                                                strTempArtist = item.get("itunes:author");
                                            }

                                            JSONObject trackObj = new JSONObject();

                                            trackObj.put("id", strTrackId);

                                            trackObj.put("audioSource", iTrackType);

                                            trackObj.put("artist", strTempArtist);
                                            trackObj.put("title", item.get("title"));
                                            trackObj.put("artwork_url", item.get("itunes:image:href"));
                                            trackObj.put("permalink_url", item.get("link"));

                                            trackObj.put("released", date.getTime());
                                            trackObj.put("buy_link", "");
                                            trackObj.put("streaming_url", item.get("media:url"));

                                            Log.d(getClass().getSimpleName(), "track: " + trackObj);

                                            addItemToDB(trackObj);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                // Clearing item means the next <item> starts a fresh map and
                                // channel-level tags between items are not collected.
                                item = null;
                            }
                            break;
                        default:
                            break;
                    }

                    lastNode = name;

                    eventType = parser.next();
                }// eof while
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return itemList;
        }// eof doInBackground

        /**
         * The list is handed over first. The title falls back to app_name when empty, and the "|
         * Blog Talk Radio Feed" and "| Spreaker" suffixes are removed before it is passed to
         * setFeedTitle.
         */
        protected void onPostExecute(List<Map<String, String>> results) {
            fragment.setFeedItems(results, feedImageURL, mFeedType);

            if (title == null || title.equals("")) {
                title = getResources().getString(R.string.app_name);
            }

            title = title.replace("| Blog Talk Radio Feed", "");
            title = title.replace("| Spreaker", "");

            fragment.setFeedTitle(title, getView());
        }
    }

}
