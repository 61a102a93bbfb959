/*
 * Shows one music feed as a pull-to-refresh list with an optional large header image, and opens
 * the player or a mixtape screen when a row is tapped. reloadData hands the feed type, page,
 * dictionary key and audio source to MusicListingHelper, which answers through the listener
 * callbacks setFeedTitle, setTrackItems (a JSON track array) or setFeedItems (a list of string
 * maps). Each callback builds four parallel string arrays and wraps them in a new
 * MusicListingRowAdapter. The FeedAccount singleton is the shared state: it holds the active
 * account type, feed URL, cached track lists, selection index and header date and URL, and it is
 * read and written throughout. The setters must run before onCreateView, because that method and
 * setAcctType read the flags they set; onPageSelected then does the first load and starts
 * RefreshHeaderTask, which keeps feed_header_music.jpg current.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount.AccountType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own row-click listener, pull-to-refresh listener and feed-load listener, so a
 * refresh gesture, a data callback and a tap all land on this same instance and share its fields.
 */
public class MusicListingFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, MusicListingHelper.OnFeedLoadListener {


    /**
     * Used for both the connect and the read timeout of the header check, so each phase may take
     * up to 20 seconds (20000 ms).
     */
    private static final int timeoutSeconds = 20;

    /**
     * Set lazily by the first MusicListingRowAdapter constructor and then reused by every adapter.
     * The onCreateView parameter of the same name shadows it and does not set it.
     */
    private LayoutInflater inflater = null;
    /**
     * Static, so the first positive measured height of the avatar image is cached and reused by
     * every instance of this fragment. A value of -1 means it has not been measured yet.
     */
    private static int feedImageViewHeight = -1;
    private ListView musicListView;
    private Tracker myTracker;
    /**
     * Stays null until setAcctType or onResume fills it in; the refresh switches and the paging
     * switch branch on it.
     */
    private AccountType mFeedType;
    private String mFeedURL;
    private String mBackButton;
    private String mArtistImageURL;
    private ImageView albumImage;
    private ProgressBar loadingBar;
    /**
     * Together with dictSource, selects a dictionary-backed feed. refresh and AT_AUDIOMACK_DICT
     * paging store the page number for this key only when both values are non-null.
     */
    private String dictKey;
    private String dictSource;

    /**
     * When non-null, it replaces the default music tab title in the action bar and is passed to
     * the helper when the account type is resolved.
     */
    private String strActionBarTitle = null;
    /**
     * Changes which header branch onCreateView takes, is passed to the type lookup, and stops the
     * header refresh task from starting in onPageSelected, refresh and onRefresh.
     */
    private boolean bSecondMusicTab = false;
    private boolean bRemoveRegHeader = false;
    private boolean bShowLargeHeader = true;
    private String strMusicTypeOverride = null;
    private String strMusicSourceOverride = null;
    /**
     * Page number of the loaded list, starting at 1. refresh sets it back to 1, and any value
     * above 1 makes the data callbacks keep the current scroll position when they swap in the new
     * adapter.
     */
    private int iPage = 1;
    private String audioSource = "";
    private boolean bPageEnd = false;
    private ImageView logoImageView = null;
    /**
     * Ensures onPageSelected calls reloadData only the first time the page is shown with a known
     * account type. Later selections reuse whatever list is already showing.
     */
    private boolean bFirstLoad = true;
    private boolean bDarkTheme = false;
    /**
     * True when the header comes from the bundled drawable rather than a download, so the header
     * progress spinner is not shown again on reload or refresh.
     */
    private boolean bHeaderLocal = false;
    /**
     * Row layout inflated for non-empty lists. It must contain titleTextView; artistTextView,
     * thumbImageView and timeTextView are looked up too, and a missing one is tolerated.
     */
    private int rowAdapter = R.layout.music_listing_row;

    /**
     * Guards loadNextFeedPage so that only one page request is started while this flag is true.
     */
    private boolean bLoadingData = false;


    /**
     * Binds the four parallel arrays to rows by index, so all of them must be at least as long as
     * titleArray. artistArray alone is checked for null and length before use.
     */
    public class MusicListingRowAdapter extends BaseAdapter {

        private String[] titleArray;
        private String[] imageURLArray;
        private String[] timeTextArray;
        private String[] artistArray;


        private Fragment fragment;

        /**
         * Stores the arrays without copying them, so later changes to imageURLArray, such as the
         * fallback in getView, are seen on every rebind. It needs an attached activity the first
         * time, in order to get the inflater.
         */
        public MusicListingRowAdapter(Fragment fragment, String[] titles, String[] imageURLs, String[] timeTexts, String[] artistArray) {
            setFragment(fragment);
            titleArray = titles;
            imageURLArray = imageURLs;
            timeTextArray = timeTexts;
            this.artistArray = artistArray;
            if (inflater == null)
                inflater = (LayoutInflater) MusicListingFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Never reports zero rows. An empty list still yields one row, which getView fills with
         * the empty-state layout.
         */
        @Override
        public int getCount() {
            return Math.max(titleArray.length, 1);
        }

        /**
         * Returns the position itself, boxed as an Integer, rather than any track data. Click
         * handling relies only on the position.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Fills a recycled or new row from the arrays at this index. Each view is looked up by id
         * and skipped if missing, so a custom rowAdapter layout can omit fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no titles, getCount returns 1 and this single row is always inflated fresh from
            // no_music_listing_row, ignoring convertView.
            if (titleArray.length == 0) {
                return inflater.inflate(R.layout.no_music_listing_row, parent, false);
            }

            // Reuses the recycled row when there is one, so every field below is reset on each
            // bind instead of relying on the layout's defaults.
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(rowAdapter, parent, false);

            TextView title = (TextView) vi.findViewById(R.id.titleTextView);
            if (title != null) {
                title.setText(titleArray[position]);
            }

            TextView artist = (TextView) vi.findViewById(R.id.artistTextView);
            // The artist text is written only for a non-null, non-empty entry. Otherwise a
            // recycled row keeps the artist text it already had.
            if (artist != null && artistArray != null && artistArray.length > position && artistArray[position] != null)
                if (!artistArray[position].equalsIgnoreCase(""))
                    artist.setText(artistArray[position]);

            // Any failure while setting up the thumbnail, such as a layout without thumbImageView,
            // is caught here, so the time and theme steps below still run.
            try{
                ImageView thumbImage = (ImageView)vi.findViewById(R.id.thumbImageView);
                thumbImage.setImageResource(R.drawable.default_album);
                // A missing artwork URL, or the literal string "null", falls back to the avatar
                // URL saved by setTrackItems. The fallback is written back into the shared array,
                // so it is reused on later binds.
                if (imageURLArray[position] == null || imageURLArray[position].equals("null")) {
                    imageURLArray[position] = mArtistImageURL;
                }
                // The default album art is set first and stays in place until the download for
                // this row finishes, so a recycled row does not keep showing the previous row's
                // thumbnail.
                new DownloadImageTask(thumbImage).execute(imageURLArray[position]);
            }catch(Exception e) {
                e.printStackTrace();
            }


            // The time text may be null when a track had no usable duration; it is still assigned
            // so that a recycled row does not show a stale time.
            TextView time = (TextView) vi.findViewById(R.id.timeTextView);
            if (time != null) {
                time.setText(timeTextArray[position]);
            }

            // Colours are applied on every bind, not once, because rows come from the layout with
            // their default colours.
            if (bDarkTheme) {
                if (title != null)
                    title.setTextColor(Color.WHITE);
                if (artist != null)
                    artist.setTextColor(Color.WHITE);
                if (time != null)
                    time.setTextColor(Color.WHITE);
                vi.setBackgroundColor(Color.BLACK);
            }
            return vi;
        }


        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }


    /**
     * Builds the list screen and picks one of three header modes. A cached large header image is
     * used when present; the bundled header is used for a second tab configured for it; otherwise
     * the regular header is shown. It also sets the user and title fields in FeedAccount and gets
     * the analytics tracker that onPageSelected uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_listing, container, false);
        setFeedTitle(getResources().getString(R.string.loading));


        // Copies the configured user id and name into the shared account before any load, so
        // helper code reading FeedAccount finds them set.
        FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));



        // mFeedType is still null only if nothing set it before the view was created. In that case
        // the type and feed URL are resolved now, and the back button label defaults to the music
        // tab name.
        if (mFeedType == null) {
            setAcctType();
            mBackButton = getResources().getString(R.string.tabMusic);
        }

        // An empty musictitle resource falls back to the app name, so the shared feed title is
        // never left as the empty string.
        String musicTitle = getResources().getString(R.string.musictitle);
        if (musicTitle.equals("")) {
            musicTitle = getResources().getString(R.string.app_name);
        }
        FeedAccount.getInstance().setFeedTitle(musicTitle);


        Log.v(getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());

        // Keeps a reference to the feed avatar view; setTrackItems and setFeedItems look the same
        // view up again by id.
        setAlbumImage((ImageView) view.findViewById(R.id.feedImageView));

        musicListView = (ListView) view.findViewById(R.id.musicListView);
        loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);

        logoImageView = (ImageView) view.findViewById(R.id.logoImageView);


        // The theme is chosen by the string resource being exactly "Y". The flag is read again by
        // the adapter on every row bind.
        String strDarkTheme = getResources().getString(R.string.bDarkTheme);
        if (strDarkTheme.equals("Y")) {
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            musicListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }


        // This fragment handles the pull gesture itself in onRefresh, and the data callbacks turn
        // the spinner off.
        SwipeRefreshLayout mPtrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        mPtrLayout.setOnRefreshListener(this);



        // The large header is handled through the parent of logoImageView, so showing or hiding
        // that parent switches the whole large-header block at once.
        View logoMainLayout = (View)view.findViewById(R.id.logoImageView).getParent();
        View mainHeader = view.findViewById(R.id.regularHeader);

        // Set up the file that RefreshHeaderTask writes after a successful header download. Its
        // presence on the next launch lets the large header show at once, without waiting for the
        // network.
        File headerFile = getActivity().getFileStreamPath("feed_header_music.jpg");
        //Look for header image and load it from cache.
        if (!bSecondMusicTab && bShowLargeHeader && headerFile.exists()) {
            // Large-header mode: the regular header is hidden and the cached bitmap is decoded on
            // the main thread.
            Log.v(getClass().getSimpleName(), "Load Stored Header");
            logoMainLayout.setVisibility(View.VISIBLE);
            mainHeader.setVisibility(View.GONE);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(headerFile);
                // Decoding a large image can run out of memory. That error is caught below, so the
                // screen keeps an empty large header instead of crashing.
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                if (logoImageView != null)
                    logoImageView.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The stream is closed in finally so that the file handle is released even when
                // decoding fails.
                try{
                    if(fis != null) {
                        fis.close();
                    }
                }catch(IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (bSecondMusicTab && getResources().getString(R.string.SecondMusicTabHeader).equalsIgnoreCase("Y")) {

            // A second tab with SecondMusicTabHeader set to "Y" always shows the bundled
            // music_header drawable and never downloads one.
            if (logoImageView != null) {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.music_header));
                logoMainLayout.setVisibility(View.VISIBLE);
                mainHeader.setVisibility(View.GONE);
                // Marks the header as local so that onPageSelected, refresh and onRefresh do not
                // show the header spinner for it.
                bHeaderLocal = true;

                ProgressBar pb = (ProgressBar)logoImageView.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
        } else {
            // Default case: there is no cached header and no bundled one, so only the regular
            // header is visible. toggleLargeHeader may switch this later, once a header URL is
            // known.
            logoMainLayout.setVisibility(View.GONE);
            mainHeader.setVisibility(View.VISIBLE);
        }

        // This runs after the branch above, so it hides the regular header whatever mode was
        // chosen.
        if (bRemoveRegHeader) {
            mainHeader.setVisibility(View.GONE);
        }

        musicListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (musicListView.getAdapter() == null) {
                }
            }
        });



        /**
         * Track Google analytics.
         */
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The tracker is kept in a field and used in onPageSelected, which must therefore run only
        // after onCreateView.
        myTracker = application.getDefaultTracker();

        return view;
    }



    /**
     * Method is called when this current view has been selected and is in view
     */
    public void onPageSelected() {
        // Called by the host when this page scrolls into view. It sets the action bar title,
        // re-resolves the feed type, loads data on the first showing only, checks for a newer
        // header and sends analytics hits.
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        if (strActionBarTitle != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMusic));
        }
        
        // The type is resolved again on every selection, so feed type, URL, dictionary key and
        // audio source follow the current overrides and resources.
        setAcctType();

        // The first load waits until the shared account type is known. If it is null here,
        // bFirstLoad stays true and the next selection tries again.
        if (FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
            reloadData();
            bFirstLoad = false;

            // The header spinner is shown only for a downloadable header;
            // RefreshHeaderTask.onPostExecute hides it again.
            if (getView() != null && !bHeaderLocal) {
                View logoMainLayout = (View)getView().findViewById(R.id.logoImageView).getParent();
                if (logoMainLayout != null) {
                    ProgressBar pb = (ProgressBar)logoMainLayout.findViewById(R.id.progressBar);
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The header is checked on every selection. The task itself skips the network when a
        // stored header date says no update is needed.
        if (!bSecondMusicTab && bShowLargeHeader)
            new RefreshHeaderTask(this).execute();


        // Sends a screen view named after the app, and then a "Music" event with no label, on
        // every selection.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        // Send a screen view.
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Music").setLabel(null).build());
    }


    /**
     * Set account type (if applicable)
     */
    private void setAcctType() {
        // Asks the helper to work out the feed type and URL from this tab's flags, overrides,
        // title and dictionary source, then copies the result into fields used by loading, paging
        // and click handling.
        MusicListingHelper.AcctTypePayload payload = MusicListingHelper.GetAcctType(getActivity(), this.bSecondMusicTab,
                                                                                        0, strMusicTypeOverride, strMusicSourceOverride, strActionBarTitle, this.dictSource);

        audioSource = payload.audioSource;

        // The back button label and dictionary key are replaced only when the payload provides
        // them, so values set earlier survive a null in the payload.
        if (payload.backButtonText != null)
            this.mBackButton = payload.backButtonText;

        if (payload.dictKey != null)
            dictKey = payload.dictKey;

        // Type and URL are always overwritten, even with null, so a later switch on mFeedType
        // depends on this payload.
        mFeedType = payload.feedType;
        mFeedURL = payload.feedURL;
    }


    /**
     * Reloads from the first page. It clears the shared cached list for the current feed type,
     * shows the loading indicators, reloads, and clears the header date so that RefreshHeaderTask
     * fetches the header XML again.
     */
    public void refresh() {
        // Paging restarts at 1, so the adapter that comes back replaces the list without restoring
        // the old scroll position.
        iPage = 1;
        bPageEnd = false;

        // Dictionary feeds keep their page number in FeedAccount per key, so it must be reset here
        // too.
        if (this.dictKey != null && this.dictSource != null) {
            FeedAccount.getInstance().setPageForDict(dictKey, iPage);
        }

        // Without a shared account type nothing can be loaded, so the user is told to refresh the
        // main tab and no state beyond the page reset is changed.
        if (FeedAccount.getInstance().getAcctType() == null) {
            new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Refresh Needed").
                    setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null).show();
            return;
        }

        if (mFeedType == AccountType.AT_MUSICFEED) {
            FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
        }

        // Each cached list is set to null under the same slot that setTrackItems or setFeedItems
        // fills, either keyed by feed URL or as a single array. Types with no case here keep their
        // cache.
        switch (mFeedType) {
            case AT_MUSICFEED:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_MUSICFEED2:
                if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
                    FeedAccount.getInstance().setScTrackArray(null);
                else
                    FeedAccount.getInstance().setFeedItems2(null);
                break;
            case AT_BLOGTALK:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(null);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(null);
                break;
        }

        // The view or the loading bar may not exist yet if this runs before onCreateView, so
        // failures while showing the indicators are caught and the reload still runs.
        try {
            if (getView() != null) {
                SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
                mSwipeLayout.setRefreshing(true);
            }
            loadingBar.setVisibility(View.VISIBLE);
        }catch(Exception e) {
            e.printStackTrace();
        }

        // A reload while the device is offline only shows a dialog, but the header date below is
        // still cleared.
        reloadData();

        // An empty header date makes RefreshHeaderTask take its network branch instead of the
        // stored-value branch.
        FeedAccount.setHeaderDate("");

        // Looks the header up through the activity rather than this fragment's view, so it finds
        // whichever logoImageView the activity finds first.
        View headerLayout = (View) getActivity().findViewById(R.id.logoImageView).getParent();
        if (headerLayout != null && !bHeaderLocal) {
            ProgressBar pb = (ProgressBar) headerLayout.findViewById(R.id.progressBar);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        // Unlike onPageSelected, bShowLargeHeader is not checked here; only the second-tab flag
        // blocks the header task.
        if (!bSecondMusicTab)
            new RefreshHeaderTask(this).execute();
    }

    /**
     * When no account type is known yet, the type is restored from saved preferences, and a reload
     * is started for the first preference found. It also reopens the mini player if a player is
     * already open.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Only the first usable preference is used, in a fixed order: the OWNER_SOUNDCLOUD user,
        // then OWNER_BLOGTALK, then the OWNER_MUSICFEED value. An empty value or "undefined"
        // counts as unset.
        if (FeedAccount.getInstance().getAcctType() == null) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String scUserName = sharedPref.getString("OWNER_SOUNDCLOUD", "");
            Log.v(getClass().getSimpleName(), "Soundcloud: " + scUserName);

            String btUserName = sharedPref.getString("OWNER_BLOGTALK", "");
            Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + btUserName);

            String mfWidgetID = sharedPref.getString("OWNER_MUSICFEED", "");
            Log.v(getClass().getSimpleName(), "Music Feed: " + mfWidgetID);

            // The user name becomes part of a profile URL, which is stored as the track list URL
            // instead of the feed URL.
            if (scUserName != null && !scUserName.equals("") && !scUserName.equals("undefined")) {
                mFeedType = AccountType.AT_SOUNDCLOUD;
                mFeedURL = "http://soundcloud.com/" + scUserName;

                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                reloadData();
            } else if (btUserName != null && !btUserName.equals("") && !btUserName.equals("undefined")) {
                mFeedType = AccountType.AT_BLOGTALK;
                mFeedURL = "http://www.blogtalkradio.com/" + btUserName + "/podcast";

                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            } else if (mfWidgetID != null && !mfWidgetID.equals("") && !mfWidgetID.equals("undefined")) {
                mFeedType = AccountType.AT_MUSICFEED;
                mFeedURL = mfWidgetID;

                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            }
        }

        //Mini Player
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            // The mini player is reopened only when that feature is enabled and the media service
            // reports an open player. Without it, returning to this screen shows no player bar.
            BVActivity act = (BVActivity) getActivity();
            if (act != null && MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                    MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                act.loadMiniPlayer(false, true);
            }
        }
    }

    /**
     * Shows the large header when FeedAccount holds a header URL, and the regular header
     * otherwise, unless bRemoveRegHeader hides both. It is called after every outcome of the
     * header task.
     */
    public void toggleLargeHeader() {
        View logoMainLayout = (View) getView().findViewById(R.id.logoImageView).getParent();
        View mainHeader = getView().findViewById(R.id.regularHeader);

        // Either view can be missing in a custom layout; the method then leaves visibility
        // unchanged.
        if (logoMainLayout == null || mainHeader == null) {
            return;
        }

        // An empty URL means parseHeaderURL found no musicheader text, or the values were cleared,
        // so the regular header is used.
        if (!FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
            logoMainLayout.setVisibility(View.VISIBLE);
            mainHeader.setVisibility(View.GONE);
        } else {
            logoMainLayout.setVisibility(View.GONE);
            if (!bRemoveRegHeader)
                mainHeader.setVisibility(View.VISIBLE);
            else
                mainHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh handler. Unlike refresh, it does not reset iPage or the stored dictionary
     * page, and it has no AT_AUDIOMACK case, so those caches are kept while the list reloads.
     */
    @Override
    public void onRefresh() {

        // The swipe spinner is left as the gesture set it when this early return happens.
        if (FeedAccount.getInstance().getAcctType() == null) {
            new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Refresh Needed").
                    setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null).show();
            return;
        }

        // Clears the shared cached list for the current type before reloading, using the same keys
        // that the load callbacks store under.
        switch (mFeedType) {
            case AT_MUSICFEED:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_MUSICFEED2:
                if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
                    FeedAccount.getInstance().setScTrackArray(null);
                else
                    FeedAccount.getInstance().setFeedItems2(null);
                break;
            case AT_BLOGTALK:
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(null);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                break;
        }

        // Clearing the header date afterwards means the next RefreshHeaderTask fetches the header
        // XML again instead of trusting the stored date.
        reloadData();

        FeedAccount.setHeaderDate("");

        View headerLayout = (View) getActivity().findViewById(R.id.logoImageView).getParent();
        if (headerLayout != null && !bHeaderLocal) {
            ProgressBar pb = (ProgressBar) headerLayout.findViewById(R.id.progressBar);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        if (!bSecondMusicTab)
            new RefreshHeaderTask(this).execute();
    }

    /**
     * Starts an asynchronous load through the helper, which calls back one of the listener methods
     * on this fragment. It requires a created view, because the swipe layout is looked up from
     * getView().
     */
    public void reloadData() {
        Log.v(getClass().getSimpleName(), "reloadData()");

        // When the device is offline, a dialog is shown and no loader starts, so any spinner
        // turned on by the caller stays on until the next callback.
        if (!Connectivity.isNetworkOnline(getActivity())) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("No Connection").
                    setMessage("There's no connection to the Internet. Please try again later.").setPositiveButton("OK", null).show();
            return;
        }

        SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);

        // Passes the current page, dictionary key and audio source along with the progress views,
        // so the helper can show or hide them as it loads.
        MusicListingHelper.LoadData(getContext(), mFeedType, true, iPage, dictKey, dictSource, audioSource, this, getActivity(), this.loadingBar, mSwipeLayout);
    }

    /**
     * Scrolls to the first row with an animation. It does nothing if the view has not been
     * created.
     */
    public void scrollToTop() {
        if (musicListView != null) {
            musicListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Does nothing before the view exists, so titles set during onCreateView or after the view is
     * destroyed are dropped.
     */
    @Override
    public void setFeedTitle(String title) {
        if (getView() == null)
            return;

        TextView feedTitleTextView = (TextView) getView().findViewById(R.id.feedTitleTextView);
        feedTitleTextView.setText(title);
    }

    /**
     * Listener callback for JSON track lists. It reads title, artwork_url, artist and duration or
     * song_duration from each element into parallel arrays, sets a new adapter, and stores the
     * array back in FeedAccount for some types so that onItemClick can inspect it. A null array
     * means the load failed.
     */
    @Override
    public void setTrackItems(JSONArray tracks) {
        String[] titleArray;
        String[] imageURLArray;
        String[] timeTextArray;
        String[] artistArray;

        //Handle null condition.  When there is no connection.
        if (tracks == null) {

            // From Lollipop onward the dialog uses the Material light alert theme; older versions
            // use the default dialog theme.
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert) :
                    new AlertDialog.Builder(getActivity());
            builder.setTitle(((AppCompatActivity)getActivity()).getSupportActionBar().getTitle()).
                    setMessage("No Items Available.  Pull To Refersh or Try Again Later.").setPositiveButton("OK", null).show();

            // Both progress indicators are stopped before returning, so a failed load does not
            // leave the spinner running.
            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeLayout.setRefreshing(false);
            return;
        }

        // The feed title is read from the shared account, where the loader is expected to have set
        // it before this callback.
        setFeedTitle(FeedAccount.getInstance().getFeedTitle());

        // All four arrays have one slot per track. Fields that are absent stay null, and the
        // adapter handles a null artist or a null image URL.
        int iLength = tracks.length();
        titleArray = new String[iLength];
        imageURLArray = new String[iLength];
        timeTextArray = new String[iLength];
        artistArray = new String[iLength];

        try {
            // The first track's user object, when present, provides the avatar. It is shown in the
            // feed image view and saved in mArtistImageURL as the fallback thumbnail for tracks
            // without artwork.
            if (iLength > 0) {
                JSONObject tempObj = tracks.getJSONObject(0);
                if (tempObj.optJSONObject("user") != null) {
                    final ImageView feedImage = (ImageView) getView().findViewById(R.id.feedImageView);
                    mArtistImageURL = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");

                    new DownloadImageTask(feedImage, new DownloadImageTask.DownloadImageDelegate() {
                        @Override
                        public void imageDownloadFinished(ImageView mImageView, Bitmap result) {

                            // The avatar is sized as a square whose side is the view's measured
                            // height. That height is measured once and cached in the static field,
                            // so later loads keep the first size.
                            int height = feedImageViewHeight;
                            if (height <= 0) {
                                height = mImageView.getMeasuredHeight();
                                feedImageViewHeight = height;
                            }
                            mImageView.setImageBitmap(result);
                            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            // New RelativeLayout params replace the existing ones, so any rules or
                            // margins on this view from the layout are not carried over.
                            mImageView.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
                        }
                    }).execute(tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url"));
                }
            }

            // A JSONException anywhere in this loop, such as a non-object element or a title that
            // cannot be read, jumps to the outer catch and abandons the whole list.
            for (int i = 0; i < iLength; i++) {
                JSONObject item = tracks.getJSONObject(i);

                if (item.has("title"))
                    titleArray[i] = item.getString("title");

                if (item.has("artwork_url")) {
                    imageURLArray[i] = item.getString("artwork_url");
                }


                if (item.has("artist"))
                    artistArray[i] = item.getString("artist");

                try {

                    // Duration is in milliseconds: 185000 gives second = 185 % 60 = 5 and minute =
                    // 185 / 60 = 3, so the text is "3:05". Text is written only when both parts
                    // are positive, so 180000 or 45000 leave the time empty.
                    if (item.has("duration")) {
                        int millis = item.getInt("duration");

                        // Integer division throws away the partial second before the modulo is
                        // taken, so 185999 still gives 3:05.
                        long second = (millis / 1000) % 60;
                        long minute = (millis / 1000) / 60;

                        if (minute > 0 && second > 0) {
                            timeTextArray[i] = minute + ":" + (second < 10 ? "0" + second : second);
                        }
                    } else if (item.has("song_duration")) {
                        // Without a numeric duration, a preformatted song_duration string is shown
                        // as it is.
                        timeTextArray[i] = item.getString("song_duration");

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // A malformed array shows an error dialog and stops the spinners. The list view keeps
            // its previous adapter.
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert) :
                    new AlertDialog.Builder(getActivity());
            builder.setTitle("Error").
                    setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null).show();

            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeLayout.setRefreshing(false);
            return;
        }
        // The scroll state is saved before the adapter is swapped, because setAdapter resets the
        // position; it is restored only for pages after the first.
        Parcelable state = musicListView.onSaveInstanceState();
        MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray);
        musicListView.setAdapter(adapter);
        musicListView.setOnItemClickListener(this);

        if (iPage > 1) {
            musicListView.onRestoreInstanceState(state);
        }

        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);

        if (getView() != null) {
            SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeLayout.setRefreshing(false);
        }

        // The loaded array is stored back in FeedAccount for these three types only; onItemClick
        // reads the AT_AUDIOMACK array back to find albums by position.
        switch (mFeedType) {
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(tracks);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), tracks);
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(tracks);
                break;
        }
    }

    /**
     * Listener callback for feed item maps. It stores them in FeedAccount, downloads the default
     * image into the feed header, and turns each map's title, image, artist and itunes:duration
     * into row arrays.
     */
    @Override
    public void setFeedItems(List<Map<String, String>> result, String defaultImageURL, AccountType type) {
        // A null list is treated as a network failure: a dialog is shown and the spinners are
        // stopped. The shared cache is left untouched.
        if (result == null) {

            new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Network Error").
                    setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();

            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeLayout.setRefreshing(false);
            return;
        }

        // Second-tab feeds are kept in their own slot; all other types are stored under the
        // current feed URL, which is the same key that refresh and onRefresh clear.
        if (type == AccountType.AT_MUSICFEED2) {
            FeedAccount.getInstance().setFeedItems2(result);
            FeedAccount.getInstance().setFeedImageURL(defaultImageURL);
        } else {
            FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), result);
            FeedAccount.getInstance().setFeedImageURL(defaultImageURL);
        }

        if (getView() != null) {

            //Load feed_image and set pic
            final ImageView feedImage = (ImageView) getView().findViewById(R.id.feedImageView);

            // If the image download yields no bitmap, the feed image view keeps what it showed
            // before.
            new DownloadImageTask(feedImage, new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView mImageView, Bitmap mImage) {
                    if (mImage == null)
                        return;

                    mImageView.setImageBitmap(mImage);
                    mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Unlike setTrackItems, the current measured height is used every time, with
                    // no cached value.
                    int height = mImageView.getMeasuredHeight();
                    mImageView.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
                }
            }).execute(defaultImageURL);
        }

        int iLength = result.size();
        String[] titleArray = new String[iLength];
        String[] imageURLArray = new String[iLength];
        String[] timeTextArray = new String[iLength];
        String[] artistArray = new String[iLength];

        String imageURL;

        // Durations are parsed as hours:minutes:seconds in the US locale; this formatter is used
        // for every feed except the two hosts checked below.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        for (int i = 0; i < iLength; i++) {
            Map<String, String> item = result.get(i);

            titleArray[i] = item.get("title");
            imageURL = item.get("itunes:image:href");
            artistArray[i] = item.get("artist");

            // An item without its own image uses the feed's default image, so rows share one
            // thumbnail when the feed only has channel art.
            if (imageURL == null && defaultImageURL != null) {
                imageURL = defaultImageURL;
            }

            // A URL containing 1400x1400 is rewritten to ask for 320x240; URLs without that text
            // pass through unchanged.
            if (imageURL != null)
                imageURLArray[i] = imageURL.replace("1400x1400", "320x240");//Reduce image by asking for smaller one.

            try {
                // A missing duration leaves the time null. A duration that fails to parse becomes
                // the empty string in the catch below.
                String durationText = item.get("itunes:duration");
                if (durationText != null) {

                    // Feeds whose URL contains either of these two host names give itunes:duration
                    // as plain seconds instead of a clock string.
                    if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                        // For "245": minute = 245 / 60 = 4 and seconds = round(245 - 240) = 5,
                        // giving "4:05". A value such as "4:05" fails parseInt and falls to the
                        // catch.
                        int minute = Integer.parseInt(durationText)/60;
                        float seconds = Math.round((Float.parseFloat(durationText)) - minute * 60);
                        timeTextArray[i] = minute + ":" + (seconds < 10 ? "0" + (int)seconds : (int)seconds);
                    } else {
                        // A value without all three parts, such as "12:34", throws ParseException
                        // here and the time ends up empty.
                        Date time = timeFormat.parse(durationText);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(time);

                        int second = cal.get(Calendar.SECOND) % 60 ;
                        int minute = cal.get(Calendar.MINUTE);
                        // HOUR is the 12-hour field, and each hour is added as 60 minutes:
                        // "01:02:03" gives minute = 2 + 60 = 62 and second = 3, so the text is
                        // "62:03".
                        minute = minute + cal.get(Calendar.HOUR) * 60;


                        timeTextArray[i] = minute + ":" + (second < 10 ? "0" + second : second);
                    }
                }
            } catch (Exception e) {
                timeTextArray[i] = "";
            }
        }

        // As in setTrackItems, the scroll state is saved before the adapter is replaced and
        // restored only past page one.
        Parcelable state = musicListView.onSaveInstanceState();
        MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray);
        musicListView.setAdapter(adapter);
        musicListView.setOnItemClickListener(this);
        if (iPage > 1) {
            musicListView.onRestoreInstanceState(state);
        }

        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);

        if (getView() != null) {
            SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeLayout.setRefreshing(false);
        }
    }


    /**
     * Records the tapped position and writes this fragment's type and URL back into FeedAccount,
     * so the shared state matches this list. It then opens MixtapeActivity for an album entry, or
     * starts playback through the mini player or MusicPlayerActivity.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is stored before anything else, because both target activities start only
        // after this shared state is set.
        FeedAccount.getInstance().setSelectionIndex(position);

        // SoundCloud-type lists keep their URL in the track list slot; every other type uses the
        // feed URL slot.
        if (mFeedType == AccountType.AT_SOUNDCLOUD) {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        } else {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }


        //Determine if track album or not.
        boolean bTrackAlbum = false;

        // An entry counts as an album when its JSON object at this position has a "tracks" key.
        // optJSONObject returns null for a missing or non-object element, so such rows are treated
        // as single tracks.
        if (mFeedType == AccountType.AT_AUDIOMACK) {
            if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;

        } else if (mFeedType == AccountType.AT_AUDIOMACK2) {
            if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;

        } else if (mFeedType == AccountType.AT_AUDIOMACK3) {
            if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;

        } else if (mFeedType == AccountType.AT_AUDIOMACK4) {
            if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;

        } else if (mFeedType == AccountType.AT_AUDIOMACK5) {
            if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;

        } else if (mFeedType == AccountType.AT_AUDIOMACK_DICT) {
            // Dictionary-backed lists look up their array under FeedAccount's current JSON key,
            // not this fragment's dictKey.
            if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;
        } else if (mFeedType == AccountType.AT_JSONFEED) {
            // JSON feeds keep their array keyed by the feed URL set a few lines above.
            if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(position) != null)
                if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(position).has("tracks"))
                    bTrackAlbum = true;
        }


        // Albums open the mixtape screen only when bMixtapeList is "Y"; otherwise an album row is
        // played like a single track.
        if (bTrackAlbum && getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y")) {

            Intent i = new Intent(getActivity(), MixtapeActivity.class);
            i.putExtra("accttype", "");
            i.putExtra("btnBack", mBackButton);
            i.putExtra("origin", getClass().getSimpleName());
            startActivity(i);
        } else {

            // Player-specific copies of the type, dictionary key and index are stored, so playback
            // keeps its source even if the shared list fields change later.
            FeedAccount.getInstance().setAcctTypePlayer(this.mFeedType);
            FeedAccount.getInstance().setJsonKeyPlayer(dictKey);
            FeedAccount.getInstance().setSelectionIndexPlayer(position);

            BVActivity act = (BVActivity) getActivity();
            // AT_MIXCLOUD always uses the full player screen, even when the mini player is
            // enabled.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && mFeedType != AccountType.AT_MIXCLOUD) {
                if (act != null)
                    act.loadMiniPlayer(true, false);
            } else {

                // An open mini player is closed before the full player starts, so the two players
                // are not shown at once.
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                        MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                    if (act != null)
                        act.unloadMiniPlayer();
                }

                Intent i = new Intent(getActivity(), MusicPlayerActivity.class);
                i.putExtra("accttype", "");
                i.putExtra("btnBack", mBackButton);
                i.putExtra("origin", getClass().getSimpleName());
                startActivity(i);
            }
        }
    }


    /**
     * Load the next page of feeds if available.
     */
    private void loadNextFeedPage() {
        // Returns at once while this flag is set, which keeps page requests from overlapping.
        if (bLoadingData)
            return;

        bLoadingData = true;

        // Only the audiomack-style types page; for other types only the loading flag is set.
        switch (mFeedType) {
            case AT_AUDIOMACK:
                // The page number goes up before the request, so the task fetches page iPage, and
                // the callbacks see iPage above 1 and keep the scroll position.
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));
                break;
            case AT_AUDIOMACK2:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));
                break;
            case AT_AUDIOMACK3:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));
                break;
            case AT_AUDIOMACK4:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));
                break;
            case AT_AUDIOMACK5:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));
                break;
            case AT_AUDIOMACK_DICT:
                iPage++;

                //Store the current page for this dictionary entry.
                if (dictKey != null && dictSource != null) {
                    // Dictionary pages are saved per key, so another screen showing the same
                    // dictionary entry can continue from here.
                    FeedAccount.getInstance().setPageForDict(dictKey, iPage);
                }

                loadingBar.setVisibility(View.VISIBLE);
                // The URL is built from dictSource and the new page number, not from the fixed
                // audiomack slots used by the cases above.
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage,
                        this.dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(dictSource, iPage));
                break;

        }
    }


    /**
     * Performs a request in the background and passes the result to the delegate.
     */
    public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {

        /**
         * The request string comes from the constructor, and any execute parameters are ignored.
         */
        private String request;
        private SoundCloudAPITask.SoundCloudAPIDelegate delegate;

        /**
         * requestError is called from doInBackground, on the background thread. requestResult is
         * called from onPostExecute, on the UI thread, and only for a non-null result.
         */
        public interface SoundCloudAPIDelegate {
            void requestResult(String result);

            void requestError(Exception e);
        }

        public SoundCloudAPITask(String request, SoundCloudAPITask.SoundCloudAPIDelegate delegate) {
            this.request = request;
            this.delegate = delegate;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // On IOException the result stays null, so after the error callback no requestResult
            // follows.
            try {
                result = FeedAccount.getInstance().preformRequest(request);
            } catch (IOException e) {
                delegate.requestError(e);
            }
            return result;
        }

        /**
         * A null result, from a failed request or a request that returned nothing, produces no
         * result callback.
         */
        @Override
        protected void onPostExecute(final String result) {
            if (result != null) {
                delegate.requestResult(result);
            }
        }
    }

    /**
     * This class resolves the track id for the given url string.
     */
    public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {

        /**
         * Resolves the URL given as the first execute parameter into a numeric id and reports it
         * through the delegate.
         */
        private SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate delegate;

        public interface SoundCloudAPIResolveDelegate {
            void resolveResult(long result);

            void resolveError(Exception e);
        }

        public SoudCloudAPIResolveTask(SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Long doInBackground(String... params) {
            long result;
            try {
                // Only params[0] is used; execute must be called with at least one URL or this
                // throws.
                result = FeedAccount.getInstance().preformResolve(params[0]);
            } catch (IOException e) {
                // The error callback runs on the background thread. Returning null then keeps
                // onPostExecute from calling resolveResult.
                delegate.resolveError(e);
                return null;
            }
            return result;
        }

        /**
         * The long result is auto-unboxed for resolveResult only after the null check.
         */
        @Override
        protected void onPostExecute(final Long result) {
            if (result != null) {
                delegate.resolveResult(result);
            }
        }
    }

    /**
     * Inner task that uses the fragment's getActivity and getView directly. In the background it
     * decides whether a newer header image exists and returns its URL or null; onPostExecute then
     * downloads the image, caches it to feed_header_music.jpg and updates header visibility.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        /**
         * The fragment argument is not stored; the task reaches the fragment through the enclosing
         * instance.
         */
        public RefreshHeaderTask(MusicListingFragment contextFragment) {
        }

        /**
         * With no stored header date or URL, the header XML is fetched and parsed. Otherwise the
         * stored date alone decides, through shouldUpdateHeader, whether the stored URL is
         * returned for download.
         */
        @Override
        protected String doInBackground(String... params) {
            URL mURL = null;
            URLConnection connection = null;
            InputStream in = null;
            String xmlResult = "";
            FileOutputStream XMLOutputStream = null;

            Log.v(getClass().getSimpleName(), "Music sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Music sHeaderURL: " + FeedAccount.getHeaderURL());

            // refresh and onRefresh clear the header date, which forces this network branch on the
            // next run.
            if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                String refreshCheckUrl = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckUrl);
                // A null check URL means there is nothing to check, so the header stays as it is.
                if (refreshCheckUrl == null)
                    return null;
                try {
                    mURL = new URL(refreshCheckUrl);
                    connection = mURL.openConnection();
                    // TimeUnit converts the 20-second limit to 20000 ms, as the URLConnection
                    // setters expect.
                    connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                    in = connection.getInputStream();
                    BufferedReader buf = new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    // readLine drops the line breaks, so the XML is joined into one string, which
                    // the pull parser still reads.
                    while ((line = buf.readLine()) != null) {
                        xmlResult += line;
                    }
                    buf.close();
                    // The fetched XML is saved as blogs.xml in private app storage, replacing any
                    // earlier copy, before it is parsed.
                    XMLOutputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                    XMLOutputStream.write(xmlResult.getBytes());
                    XMLOutputStream.close();

                    // parseHeaderURL also writes the header date and URL into FeedAccount and may
                    // delete the cached header image.
                    String imageURL = parseHeaderURL(xmlResult);
                    return imageURL;
                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error the finally block closes the streams and the
                    // method returns null below.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (XMLOutputStream != null) XMLOutputStream.close();
                    } catch (IOException e) {
                    }
                }
                // Reached only after an OutOfMemoryError; the other paths in this branch return
                // from inside the try or the catch.
                return null;

            } else {
                // Offline path: no network access, only a date comparison against the stored
                // header date.
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                try {
                    // A true result returns the stored URL, so the image is downloaded again even
                    // though the XML was not.
                    if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    } else {
                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                        return null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A date that cannot be parsed is treated as needing no update.
                Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                return null;
            }
        }

        /**
         * Scans the XML only until the first musicheader element. Its lastupdate attribute becomes
         * the stored header date, and its text becomes the header URL; for <musicheader
         * lastupdate="D">U</musicheader>, D is stored and, if shouldUpdateHeader accepts D, U is
         * stored and returned.
         */
        private String parseHeaderURL(String xmlString) throws Exception {
            Log.v(getClass().getSimpleName(), "parseHeaderURL");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // With namespaces off, prefixed names are matched as plain text, and attributes are
            // read with a null namespace below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(xmlString));

            int eventType = parser.getEventType();

            //Only parse XML until "next" header URL is found.
            String currentTag = "";
            // headerURL and headerDate start empty; they are written to FeedAccount only when
            // found.
            String headerURL = "";
            String headerDate = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events, so currentTag keeps the last element name seen,
                // and text inside musicheader is matched against it.
                if (parser.getName() != null)
                    currentTag = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (currentTag.equalsIgnoreCase("musicheader")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equalsIgnoreCase("lastupdate")) {
                                    // The date is stored before the check, so the offline branch
                                    // of doInBackground can use it on later runs even if no URL
                                    // follows.
                                    headerDate = parser.getAttributeValue(null, parser.getAttributeName(i));
                                    FeedAccount.setHeaderDate(headerDate);
                                    // When the stored header is current, parsing stops here and
                                    // returns null, so neither the URL nor the cached image
                                    // changes.
                                    if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), headerDate)) {
                                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return null;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace-only text, such as indentation, is skipped, so only real
                        // content counts as the URL.
                        if (currentTag.equalsIgnoreCase("musicheader") && !parser.isWhitespace()) {
                            headerURL = parser.getText();
                            Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                            FeedAccount.setHeaderURL(headerURL);
                            // The first match ends the parse; any later musicheader elements are
                            // ignored.
                            return headerURL;
                        }
                        break;
                }
                eventType = parser.next();
            }
            Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
            // A document with no musicheader text clears both stored values, which makes
            // toggleLargeHeader show the regular header.
            FeedAccount.setHeaderDate("");
            FeedAccount.setHeaderURL("");
            Log.v(getClass().getSimpleName(), "Clear Header Values");

            // The cached image is deleted as well, so the next onCreateView does not show a header
            // the feed no longer lists.
            File headerFile = getActivity().getFileStreamPath("feed_header_music.jpg");
            if (headerFile.exists()) {
                Log.v(getClass().getSimpleName(), "Delete Cached Header");
                headerFile.delete();
            }

            return null;
        }

        /**
         * Runs on the UI thread. A null result means there is no new header: the spinner is hidden
         * and visibility is recomputed. A URL is downloaded into logoImageView and the bitmap is
         * written to the cache file.
         */
        @Override
        protected void onPostExecute(final String result) {
            // A fragment whose view has been destroyed has no header to update, so the result is
            // dropped.
            if (getView() == null)
                return;

            if (result == null) {

                View headerLayout = (View) getView().findViewById(R.id.logoImageView).getParent();
                if (headerLayout != null) {
                    ProgressBar pb = (ProgressBar) headerLayout.findViewById(R.id.progressBar);
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                }
                toggleLargeHeader();
                return;
            }

            //Set header to new URL from XML
            new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView mImageView, Bitmap imageResult) {
                    // The view is checked again, because the view can go away while the image
                    // downloads.
                    if (getView() == null)
                        return;

                    View headerLayout = (View) getView().findViewById(R.id.logoImageView).getParent();

                    // A failed download leaves the old cache file in place and falls back to the
                    // visibility rules of toggleLargeHeader.
                    if (imageResult == null) {
                        if (headerLayout != null) {
                            ProgressBar pb = (ProgressBar) headerLayout.findViewById(R.id.progressBar);
                            if (pb != null) {
                                pb.setVisibility(View.INVISIBLE);
                            }
                        }
                        toggleLargeHeader();
                        return;
                    }

                    // The old file is removed before the new bitmap is written, so the file never
                    // mixes old and new data.
                    File headerFile = getActivity().getFileStreamPath("feed_header_music.jpg");
                    if (headerFile.exists()) {
                        headerFile.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(headerFile);
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        imageResult.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        // JPEG quality 100 keeps the cached copy close to the downloaded image;
                        // onCreateView decodes this file on the next start.
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (headerLayout != null) {
                        ProgressBar pb = (ProgressBar) headerLayout.findViewById(R.id.progressBar);
                        if (pb != null) {
                            pb.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Called last, after the header URL has been set in FeedAccount, so the large
                    // header is shown for the new image.
                    toggleLargeHeader();
                }
            }).execute(result);
        }
    }


    /**
     * Returns the feed image view captured in onCreateView; it is null before the view exists.
     */
    public ImageView getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(ImageView albumImage) {
        this.albumImage = albumImage;
    }

    /**
     * Read by onPageSelected for the action bar and by setAcctType, so it must be set before
     * either runs.
     */
    public void setActionBarTitle(String title) {
        strActionBarTitle = title;
    }

    public String getActionBarTitle() {
        return strActionBarTitle;
    }

    /**
     * Must be set before onCreateView, which picks the header mode and resolves the feed type from
     * this flag.
     */
    public void setSecondMusicTab(boolean bSecondMusicTab) {
        this.bSecondMusicTab = bSecondMusicTab;
    }

    /**
     * Applied in onCreateView and toggleLargeHeader, hiding the regular header in both.
     */
    public void setRemoveRegHeader(boolean bRemoveRegHeader) {
        this.bRemoveRegHeader = bRemoveRegHeader;
    }

    /**
     * When false, onCreateView skips the cached large header and onPageSelected does not start the
     * header task.
     */
    public void setShowLargeHeader(boolean bShowLargeHeader) {
        this.bShowLargeHeader = bShowLargeHeader;
    }

    /**
     * Used for paging and for the player's JSON key; setAcctType may replace it when the payload
     * carries a key.
     */
    public void setDictKey(String dictKey) {
        this.dictKey = dictKey;
    }

    /**
     * Passed to the type lookup and used as the base for AT_AUDIOMACK_DICT page URLs.
     */
    public void setDictSource(String dictSource) {
        this.dictSource = dictSource;
    }

    /**
     * Takes a layout resource id; it affects adapters created after the call, because each row
     * bind reads it.
     */
    public void setRowAdapter(int rowAdapter) {
        this.rowAdapter = rowAdapter;
    }

    /**
     * Read only by setAcctType, so it takes effect on the next onCreateView or onPageSelected.
     */
    public void setMusicTypeOverride(String strMusicTypeOverride) {
        this.strMusicTypeOverride = strMusicTypeOverride;
    }

    /**
     * Passed unchanged to the helper's type lookup together with the type override.
     */
    public void setMusicSourceOverride(String strMusicSourceOverride) {
        this.strMusicSourceOverride = strMusicSourceOverride;
    }

}
