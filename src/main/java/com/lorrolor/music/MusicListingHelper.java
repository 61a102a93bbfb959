/*
 * Works out which music source a tab should show and loads its tracks, either from lists already
 * cached on the FeedAccount singleton or by starting background download tasks. GetAcctType reads
 * account names from default shared preferences and string resources and applies any override. It
 * records the chosen account type and URLs on FeedAccount and returns them in an AcctTypePayload;
 * LoadData then switches on that type and reads its URLs and names back from FeedAccount, so
 * GetAcctType must run first. Each AsyncTask does its network work in doInBackground and hands the
 * result to the caller's OnFeedLoadListener in onPostExecute, with JSON tracks rewritten to shared
 * field names. The RSS and Audiomack tasks also write tracks into a local SQLite cache when the
 * allowSaved or allowSearch resource is "Y", and the music-feed path reads that cache before it
 * downloads.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.FeedAccount.AccountType;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * Only static helpers and nested task classes; no instance state, and every value shared between
 * calls lives on FeedAccount.getInstance().
 */
public class MusicListingHelper {
    /**
     * Used only by DownloadMixcloudTask, converted to milliseconds for both the connect and read
     * timeouts: 20 seconds becomes 20000 ms.
     */
    private final static int timeoutSeconds = 20;   // number of seconds allowed for connect and read for music feeds
    // Account payload for tracking data needed for Music Listing
    public static class AcctTypePayload{
        /**
         * Stays null when no branch of GetAcctType assigns it, for example audio source "5" or
         * SoundCloud with an empty username.
         */
        public String feedURL = null;
        /**
         * Null unless a branch assigns it; LoadData calls toString on the type it gets, so a null
         * type must not reach it.
         */
        public FeedAccount.AccountType feedType = null;
        /**
         * Numeric code stored as a string; "1", an empty string or any unknown code selects
         * SoundCloud in the final switch of GetAcctType.
         */
        public String audioSource = null;
        public String backButtonText = null;
        /**
         * Set only by a "jsonfeed" override, and that is what lets the dictionary branch run.
         */
        public String dictKey = null;
        /**
         * Stays 0 except in the dictionary branch, where it comes from FeedAccount's saved page
         * for the key.
         */
        public int page = 0;
    }

    // set account info based on override params
    public static AcctTypePayload GetAcctType(Context context, boolean isSecondTab, int tabNum, String overrideType, String overrideKey, String backButtonText, String dictKey){
        AcctTypePayload payload = new AcctTypePayload();

        // get user's account preferences from settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each preference defaults to an empty string, and the branches below test for "" to
        // decide whether an account is configured.
        String curSCUsername = prefs.getString("OWNER_SOUNDCLOUD", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Soundcloud: " + curSCUsername);
        String curBTRUsername = prefs.getString("OWNER_BLOGTALK", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "BlogTalkRadio: " + curBTRUsername);
        String curMusicFeed = prefs.getString("OWNER_MUSICFEED", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed: "+ curMusicFeed);
        String curMCUsername = prefs.getString("OWNER_MIXCLOUD", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Mixcloud: " + curMCUsername);
        String curAMUsername = prefs.getString("OWNER_AUDIOMACK", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Audio Mack: " + curAMUsername);
        // An unset preference leaves "", which falls to the default SoundCloud case later.
        payload.audioSource = prefs.getString("OWNER_AUDIOSOURCE", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Audio Source: "+ payload.audioSource);

        // switch audioSource in overrideType if it is specified
        if (overrideType != null && overrideKey != null && !overrideType.equalsIgnoreCase("") && !overrideKey.equalsIgnoreCase("")){
            Log.v(MusicListingHelper.class.getSimpleName(), "Override Source: "+ overrideKey);

            // Only tab numbers 3, 4 and 5 do anything here, each filling its own Audiomack slot on
            // FeedAccount straight away; any other number skips this switch.
            switch(tabNum){
                case 3:
                    payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK3;
                    payload.feedURL =  "http://audiomack.com/" + overrideKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK3);
                    FeedAccount.getInstance().setAmTrackListURL(payload.feedURL);
                    FeedAccount.getInstance().setAudioMack3(overrideKey);
                    // This label may be replaced by the caller's backButtonText if the override
                    // type below is musicfeed or mixcloud.
                    payload.backButtonText = context.getResources().getString(R.string.tabMusic3);
                    break;
                case 4:
                    payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK4;
                    payload.feedURL = "http://audiomack.com/" + overrideKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK4);
                    FeedAccount.getInstance().setAmTrackListURL(payload.feedURL);
                    FeedAccount.getInstance().setAudioMack4(overrideKey);
                    payload.backButtonText = context.getResources().getString(R.string.tabMusic4);
                    break;
                case 5:
                    payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK5;
                    payload.feedURL = "http://audiomack.com/" + overrideKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK5);
                    FeedAccount.getInstance().setAmTrackListURL(payload.feedURL);
                    FeedAccount.getInstance().setAudioMack5(overrideKey);
                    payload.backButtonText = context.getResources().getString(R.string.tabMusic5);
                    break;
            }

            // Rewrites the audio source code and the matching local name so the final switch picks
            // the override's feed; an unknown type changes nothing. A "jsonfeed" override leaves
            // backButtonText as the tab switch set it, or null.
            switch (overrideType){
                case "musicfeed":   // Music Feed
                    payload.audioSource = "3";
                    curMusicFeed = overrideKey;
                    payload.backButtonText = backButtonText;
                    break;
                case "mixcloud":    // Mixcloud
                    payload.audioSource = "4";
                    curMCUsername = overrideKey;
                    payload.backButtonText = backButtonText;
                    break;
                case "jsonfeed":    // JSON Feed
                    payload.audioSource = "7";
                    // A non-null dictKey here is the first of the two conditions for the
                    // dictionary branch below.
                    payload.dictKey = overrideKey;
                    curMusicFeed = overrideKey;
                    break;
            }
        }

        // Build-time resource naming the second tab's service; it is compared against literal
        // names such as "soundcloud" and "musicfeed".
        String curSecondMusicType = context.getResources().getString(R.string.SecondMusicTabType);
        // Needs both the override key (stored as payload.dictKey) and the caller's own dictKey.
        // The override key is the JSON key and the page lookup key, while the caller's dictKey
        // forms the Audiomack URL and name.
        if(payload.dictKey != null && dictKey != null){  // if this call has a dictkey of its own, it should override the second music tab
            payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK_DICT;
            payload.feedURL = "http://audiomack.com/" + dictKey;
            FeedAccount.getInstance().setAcctType(payload.feedType);
            FeedAccount.getInstance().setJsonKey(payload.dictKey);
            FeedAccount.getInstance().setScTrackListURL(payload.feedURL);
            FeedAccount.getInstance().setAudioMack(dictKey);
            // Restores the page last saved for this key, so paging can resume where it stopped.
            payload.page = FeedAccount.getInstance().getPageForDict(payload.dictKey);
        }else if(isSecondTab){
            Log.i(MusicListingHelper.class.getSimpleName(), "Second Music Tab: "+ curSecondMusicType);
            if(curSecondMusicType.equals("soundcloud") && !curSCUsername.equalsIgnoreCase("")){
                payload.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                payload.feedURL = "http://soundcloud.com/" + curSCUsername;
                // FeedAccount records AT_MUSICFEED2 while the payload carries AT_SOUNDCLOUD.
                // LoadData's AT_MUSICFEED2 case checks SecondMusicTabType and takes the SoundCloud
                // route when it is "soundcloud".
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setScTrackListURL(payload.feedURL);
                payload.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            }else if(curSecondMusicType.equals("audiomack") && !curAMUsername.equalsIgnoreCase("")){
                payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK;
                payload.feedURL = "http://audiomack.com/" + curAMUsername;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
                FeedAccount.getInstance().setScTrackListURL(payload.feedURL);
                FeedAccount.getInstance().setAudioMack(curAMUsername);
                payload.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            }else if(curSecondMusicType.equals("blogtalkradio") && !curBTRUsername.equalsIgnoreCase("")){
                // This uses the second-feed type and setFeedURL2, which DownloadRSSTask checks
                // together with SecondMusicTabType to strip the first character of a BlogTalkRadio
                // response.
                payload.feedType = FeedAccount.AccountType.AT_MUSICFEED2;
                payload.feedURL = "http://www.blogtalkradio.com/" + curBTRUsername + "/podcast"; // blogtalkradio feed
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(payload.feedURL);
                payload.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: "+ payload.feedURL);
            }else if(curSecondMusicType.equals("musicfeed")){
                payload.feedType = FeedAccount.AccountType.AT_MUSICFEED2;
                // A non-empty SecondMusicTabSource resource wins over the feed URL from
                // preferences.
                if(!context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase(""))
                    payload.feedURL = context.getResources().getString(R.string.SecondMusicTabSource);
                else
                    payload.feedURL = curMusicFeed;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(payload.feedURL);
                payload.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);

                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: "+ payload.feedURL);

            }else if(curSecondMusicType.equals("mixcloud") && (!curMCUsername.equalsIgnoreCase("") || !context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase(""))){
                payload.feedType = FeedAccount.AccountType.AT_MIXCLOUD;
                payload.feedURL = "https://api.mixcloud.com/" + ((!context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase(""))?context.getResources().getString(R.string.SecondMusicTabSource):curMCUsername) + "/cloudcasts/";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MIXCLOUD);
                FeedAccount.getInstance().setFeedURL(payload.feedURL);
                payload.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);

                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: "+ payload.feedURL);
            }
        }else{
            // Only this branch finishes with the setAcctType and setFeedURL calls below; the other
            // two branches set their own FeedAccount fields.
            switch (payload.audioSource){
                case "2": // Blog Talk Radio
                    payload.feedType = FeedAccount.AccountType.AT_BLOGTALK;
                    payload.feedURL = "http://www.blogtalkradio.com/" + curBTRUsername + "/podcast"; // blogtalkradio feed
                    break;
                case "3": // Music Feed
                    payload.feedType = FeedAccount.AccountType.AT_MUSICFEED;
                    payload.feedURL = curMusicFeed;
                    break;
                case "4": // Mixcloud
                    payload.feedType = FeedAccount.AccountType.AT_MIXCLOUD;
                    payload.feedURL = "https://api.mixcloud.com/" + curMCUsername + "/cloudcasts/";

                    break;
                // No type or URL is assigned, so the payload keeps any value from the tab-number
                // switch, or null.
                case "5": // Band Camp
                    break;
                case "6": // Audio Mack
                    payload.feedType = FeedAccount.AccountType.AT_AUDIOMACK;
                    payload.feedURL = "http://audiomack.com/" + curAMUsername;
                    // Audiomack also stores the URL and name on FeedAccount, because LoadData
                    // builds its request from getAudiomack() rather than from the payload.
                    FeedAccount.getInstance().setAmTrackListURL(payload.feedURL);
                    FeedAccount.getInstance().setAudioMack(curAMUsername);
                    break;
                case "7": // JSON Feed
                    payload.feedType = FeedAccount.AccountType.AT_JSONFEED;
                    payload.feedURL = curMusicFeed;
                    break;
                case "1": // Soundcloud
                default:
                    payload.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                    // With no username, feedURL stays null and the SoundCloud track-list URL is
                    // not set; LoginSoundCloudTask then skips the login because that URL is empty.
                    if (curSCUsername != null && !curSCUsername.equalsIgnoreCase("")) {
                        // build SoundCloud profile URL using the username stored in settings/preferences
                        payload.feedURL = "https://soundcloud.com/" + curSCUsername;
                        FeedAccount.getInstance().setScTrackListURL(payload.feedURL);
                    }
                    break;
            }
            // Runs even when feedType or feedURL is null, which replaces whatever FeedAccount held
            // before.
            FeedAccount.getInstance().setAcctType(payload.feedType);
            FeedAccount.getInstance().setFeedURL(payload.feedURL);
        }
        return payload;
    }

    /**
     * Every case first looks for a cached list on FeedAccount and, if there is one, passes it
     * straight to the listener without any network work. Otherwise it starts the matching task and
     * shows loadingBar; hiding it again is left to the tasks' failure paths and to the listener.
     * page, dictkey and dictKeySlug matter only to the Audiomack cases, and audioSource is what
     * those tasks write into the cache table's audioSource column.
     */
    public static void LoadData(Context context, AccountType feedType, boolean showDialog, int page, String dictkey, String dictKeySlug, String audioSource, OnFeedLoadListener onFeedLoadListener, Activity activity, ProgressBar loadingBar, SwipeRefreshLayout swipeRefreshLayout){
        // feedType must not be null: both toString here and the switch below would throw on it.
        Log.d("MusicListingHelper", "on load data! feedType: " + feedType.toString());
        Resources resources = context.getResources();
        // determine which feed type to use and display it on the screen
        switch(feedType) {
            case AT_BLOGTALK:
                // The BlogTalkRadio cache is keyed by the feed URL that GetAcctType stored on
                // FeedAccount.
                if(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null ) { // build array of tracks on first load
                    Log.v(MusicListingHelper.class.getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()));

                    new DownloadRSSTask(context, resources, feedType, onFeedLoadListener).execute(FeedAccount.getInstance().getFeedURL());

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }
                break;
            case AT_SOUNDCLOUD:
                // With a token already held the login step is skipped and the track list is
                // fetched at once; otherwise LoginSoundCloudTask logs in first and then calls
                // onSoundCloudLogin itself.
                if(FeedAccount.getInstance().getScTrackArray() == null){
                    if(FeedAccount.getInstance().getScToken() != null) {
                        onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, showDialog, onFeedLoadListener, activity, loadingBar, swipeRefreshLayout);

                        if(loadingBar != null)
                            loadingBar.setVisibility(View.VISIBLE);
                    }else{
                        new LoginSoundCloudTask(resources, showDialog, onFeedLoadListener, activity, loadingBar, swipeRefreshLayout).execute();

                        if(loadingBar != null)
                            loadingBar.setVisibility(View.VISIBLE);
                    }
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                }

                break;
            case AT_MUSICFEED:
                // The cache lookup uses the feed URL. LoadTracksFromDB stores the saved rows under
                // that same URL, so the user sees cached tracks before the fresh download below
                // finishes.
                if(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null ) { // build array of tracks on first load
                    Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: "  + FeedAccount.getInstance().getFeedURL());

                    // Passing the feed URL matches DownloadRSSTask, which writes the feed URL into
                    // each saved row's audioSource column.
                    LoadTracksFromDB(context, FeedAccount.getInstance().getFeedURL());

                    onFeedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);

                    // wait until local tracks are appended to check for new songs
                    new DownloadRSSTask(context, resources, feedType, onFeedLoadListener).execute(FeedAccount.getInstance().getFeedURL());

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }

                break;
            case AT_MUSICFEED2:
                // The second tab can be SoundCloud or an RSS-style feed even though both arrive
                // here as AT_MUSICFEED2.
                String curSecondMusicType = resources.getString(R.string.SecondMusicTabType);
                Log.d("MusicListingHelper", "second music type: " + curSecondMusicType);
                if(curSecondMusicType.equalsIgnoreCase("soundcloud")) { // if second music tab is actually soundcloud
                    if(FeedAccount.getInstance().getScTrackArray() == null){
                        if(FeedAccount.getInstance().getScToken() != null) {
                            onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, showDialog, onFeedLoadListener, activity, loadingBar, swipeRefreshLayout);

                            if(loadingBar != null)
                                loadingBar.setVisibility(View.VISIBLE);
                        }else{
                            new LoginSoundCloudTask(resources, showDialog, onFeedLoadListener, activity, loadingBar, swipeRefreshLayout).execute();

                            if(loadingBar != null)
                                loadingBar.setVisibility(View.VISIBLE);
                        }
                    }else{
                        onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                    }
                }else {  // else music tab 2 is some sort of RSS feed
                    // The second tab uses its own cache, getFeedItems2, and its own URL,
                    // getFeedURL2, so it does not overwrite the first music feed.
                    if(FeedAccount.getInstance().getFeedItems2() == null) {
                        Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());

                        new DownloadRSSTask(context, resources, feedType, onFeedLoadListener).execute(FeedAccount.getInstance().getFeedURL2());

                        if(loadingBar != null)
                            loadingBar.setVisibility(View.VISIBLE);
                    }else{
                        onFeedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), feedType);
                    }
                }

                break;
            case AT_MIXCLOUD:
                // Mixcloud tracks are cached in the same key-to-array map as JSON feeds, keyed by
                // the cloudcasts URL.
                if(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null ) { // build array of tracks on first load
                    new DownloadMixcloudTask(resources, onFeedLoadListener).execute(FeedAccount.getInstance().getFeedURL());

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else {
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            case AT_AUDIOMACK:
                // Each Audiomack slot (plain, 2 to 5, and dictionary) has its own cache and
                // account name; the request URL comes from getAudioMackTracksURL(name, page).
                if(FeedAccount.getInstance().getAmTrackArray() == null){
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray());
                }

                break;
            case AT_AUDIOMACK2:
                if(FeedAccount.getInstance().getAmTrackArray2() == null){
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
                }

                break;
            case AT_AUDIOMACK3:
                if(FeedAccount.getInstance().getAmTrackArray3() == null){
                    // Slots 3 to 5 pass their Audiomack name as the audioSource written into saved
                    // rows, in place of the caller's audioSource.
                    String audioSource3 = FeedAccount.getInstance().getAudiomack3();
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource3, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
                }

                break;
            case AT_AUDIOMACK4:
                if(FeedAccount.getInstance().getAmTrackArray4() == null){
                    String audioSource4 = FeedAccount.getInstance().getAudiomack4();
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource4, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
                }

                break;
            case AT_AUDIOMACK5:
                if(FeedAccount.getInstance().getAmTrackArray5() == null){
                    String audioSource5 = FeedAccount.getInstance().getAudiomack5();
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource5, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
                }

                break;
            case AT_AUDIOMACK_DICT:
                if(FeedAccount.getInstance().getAmTrackArrayDict(dictkey) == null){
                    // The cache is looked up by dictkey, but the request URL is built from
                    // dictKeySlug.
                    new DownloadAudioMackTask(resources, feedType, page, dictkey, audioSource, onFeedLoadListener, context, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(dictKeySlug, page));

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else{
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(dictkey));
                }

                break;
            case AT_JSONFEED:
                Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
                // The JSON feed reuses the dictionary cache keyed by feed URL; the delegate fills
                // it when the download succeeds.
                if(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null ) { // build array of tracks on first load
                    // create async task to retrieve the JSON Feed
                    RetrieveJsonFeedTask.RetrieveJsonFeedDelegate jsonFeedDelegate = new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                        @Override
                        public void jsonFeedComplete(String key, JSONArray tracks, String title) {
                            // On failure only the progress bar is hidden; the listener is not
                            // called and nothing is cached.
                            if(tracks == null){ // if callback fails
                                if(loadingBar != null)
                                    loadingBar.setVisibility(View.INVISIBLE);
                                return;
                            }

                            // The tracks are cached under the key the task reports before the
                            // listener sees them, so a later LoadData with the same key finds
                            // them.
                            FeedAccount.getInstance().setAmTrackArrayDict(key, tracks);
                            onFeedLoadListener.setTrackItems(tracks);
                        }
                    };

                    RetrieveJsonFeedTask jsonFeedTask = new RetrieveJsonFeedTask(jsonFeedDelegate, context, FeedAccount.getInstance().getFeedURL(), null, 1);
                    // download JSON feed using the feed URL set above
                    jsonFeedTask.execute(FeedAccount.getInstance().getFeedURL());

                    if(loadingBar != null)
                        loadingBar.setVisibility(View.VISIBLE);
                }else {
                    onFeedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            default:
                // Types with no case here load nothing; the dialog appears only when both
                // showDialog is true and an activity is given.
                if(showDialog && activity != null)
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle("Refresh Needed")
                            .setMessage("Please click Refresh on the Main Tab and try again.")
                            .setPositiveButton("OK", null)
                            .show();

                break;
        }
    }

    /**
     * Fetches the signed-in SoundCloud track list and passes the parsed array to the listener. The
     * URL is built by FeedAccount from the soundcloud_limit resource and the client id returned by
     * CommonFunctions.getAPIKey. Without an activity it only clears the progress bar and refresh
     * spinner, because the activity is needed for the resources, the API key and any dialog.
     */
    private static void onSoundCloudLogin(Token token, Resources resources, boolean showDialog, OnFeedLoadListener onFeedLoadListener, Activity activity, ProgressBar loadingBar, SwipeRefreshLayout swipeRefreshLayout){
        if(activity != null){
            if(loadingBar != null)
                loadingBar.setVisibility(View.VISIBLE);

            Log.i("Value", FeedAccount.getInstance().getScTrackListURL());
            RetrieveFeedTask.RetrieveFeedTaskDelegate feedDelegate = new RetrieveFeedTask.RetrieveFeedTaskDelegate() {
                @Override
                public void retrieveFeedComplete(String json) {
                    try {
                        Log.i(MusicListingHelper.class.getSimpleName(), json);
                        // The response must be a top-level JSON array; an object or plain error
                        // text throws JSONException and goes to the error path below.
                        JSONArray scTracks = new JSONArray(json);
                        onFeedLoadListener.setTrackItems(scTracks);
                    }catch(JSONException ex){
                        ex.printStackTrace();
                        // The dialog and the indicator reset both sit inside this check.
                        if(showDialog) {
                            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [0]:" + ex.getMessage())
                                    .setPositiveButton("OK", null)
                                    .show();

                            if(loadingBar != null)
                                loadingBar.setVisibility(View.INVISIBLE);
                            if(swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            };

            RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask(feedDelegate, null, "", "", "");
            retrieveFeedTask.execute(FeedAccount.getInstance().getSoundCloudURL(activity.getResources().getString(R.string.soundcloud_limit), CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC")));
        }else{
            if(loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * setFeedItems receives RSS-style maps keyed by XML names such as "title", "media:url" and
     * "itunes:image:href". setTrackItems receives JSON arrays whose objects carry id, title,
     * duration in milliseconds, permalink_url, artist_name and artwork_url. The tasks call
     * setFeedTitle after the items, from onPostExecute.
     */
    public interface OnFeedLoadListener{
        void setFeedItems(List<Map<String, String>> itemList, String feedImageURL, AccountType acctType);
        void setTrackItems(JSONArray tracks);

        void setFeedTitle(String title);
    }

    /**
     * Signs in to SoundCloud through FeedAccount on a background thread, then always hands over to
     * onSoundCloudLogin; execute is called with no arguments, and doInBackground does not read
     * params.
     */
    public static class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {

        private Resources resources;
        private boolean showDialog = false;
        private OnFeedLoadListener onFeedLoadListener;
        private Activity activity;
        private ProgressBar loadingBar;
        private SwipeRefreshLayout swipeRefreshLayout;

        public LoginSoundCloudTask(Resources resources, boolean showDialog, OnFeedLoadListener onFeedLoadListener, Activity activity, ProgressBar loadingBar, SwipeRefreshLayout swipeRefreshLayout)
        {
            this.resources = resources;
            this.showDialog = showDialog;

            this.onFeedLoadListener = onFeedLoadListener;

            this.activity = activity;
            this.loadingBar = loadingBar;

            this.swipeRefreshLayout = swipeRefreshLayout;
        }

        @Override
        protected Token doInBackground(String... params) {
            Log.d("MusicListingHelper", "logging into soundcloud...");
            // The login is attempted only when GetAcctType stored a track-list URL; otherwise
            // whatever token FeedAccount already has, possibly null, is returned.
            String scTrackURL = FeedAccount.getInstance().getScTrackListURL();
            try {
                if (scTrackURL != null && !scTrackURL.equalsIgnoreCase("")) {
                    FeedAccount.getInstance().loginSoundCloud(activity);

                }
            }catch(IOException ex){
                if(activity != null) {
                    // doInBackground runs off the main thread, and views may only be changed on
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingBar != null)
                                loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // A null result still reaches onPostExecute and onSoundCloudLogin.
                return null;
            }
            return FeedAccount.getInstance().getScToken();
        }

        @Override
        protected void onPostExecute(Token result) {
            // Runs whether or not a token came back; onSoundCloudLogin branches only on whether
            // activity is null.
            onSoundCloudLogin(result, resources, showDialog, onFeedLoadListener, activity, loadingBar, swipeRefreshLayout);
        }
    }

    /**
     * Downloads an RSS or podcast feed, parses each item that has a media URL into a map, and
     * returns the list, or null if any step throws. When caching is enabled, each kept item is
     * also written to the Tracks table. onPostExecute passes the list, even a null one, with the
     * channel image to the listener, and then passes a cleaned title.
     */
    public static class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>>
    {
        private Resources resources;
        private AccountType feedType;
        private OnFeedLoadListener onFeedLoadListener;
        private Context context;
        /**
         * Taken from the musictitle resource, else from the channel's first title tag, else from
         * the app name in onPostExecute.
         */
        private String title;
        /**
         * Taken from the channel-level itunes:image tag; it also serves as the image for items
         * that lack one.
         */
        private String feedImageURL;
        private String appName;

        public DownloadRSSTask(Context context, Resources resources, AccountType feedType, OnFeedLoadListener onFeedLoadListener)
        {
            this.context = context;
            this.resources = resources;
            this.feedType = feedType;
            this.onFeedLoadListener = onFeedLoadListener;

            title = null;
            feedImageURL = null;

            // Read here so onPostExecute can fall back to it without touching resources again.
            appName = resources.getString(R.string.app_name);
        }

        protected List<Map<String, String>> doInBackground(String... urls)
        {
            String RSS_feed = urls[0];
            StringBuilder total = new StringBuilder();
            // A non-empty resource title takes precedence, because the parser fills title only
            // while it is still empty.
            title = resources.getString(R.string.musictitle);
            if(title == null)
                title = "";

            try
            {
                // FIXME can I move cache DB statements to their own Async process in the future?
                if(context != null && (resources.getString(R.string.allowSaved).equalsIgnoreCase("Y") || resources.getString(R.string.allowSearch).equalsIgnoreCase("Y"))) {
                    SQLiteDatabase mydatabase = context.openOrCreateDatabase(resources.getString(R.string.dbName), Context.MODE_PRIVATE, null);
                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");

                    mydatabase.close();
                }

                Log.d(this.getClass().getSimpleName(), "RSS URL: " + RSS_feed);
                // readLine drops line breaks, so lines are joined with nothing between them; text
                // split across lines, such as "a" then "b", becomes "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(RSS_feed).openStream()));

                String line;

                while ((line = reader.readLine()) != null)
                    total.append(line);

                reader.close();

                String response = total.toString();
                // Read here so a BlogTalkRadio feed shown on the second tab gets the same
                // first-character trim as the main BlogTalkRadio type.
                String curSecondMusicType = resources.getString(R.string.SecondMusicTabType);

                // BlogTalkRadio feeds have an extra character at the beginning, so drop it
                if(FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 && curSecondMusicType.equalsIgnoreCase("blogtalkradio")))
                    response = response.substring(1);

                // Stays null until the START_DOCUMENT event creates it, and items are added only
                // once it exists.
                List<Map<String, String>> musicList = null;

                //create the new XML pull parser
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // With namespaces off, prefixed names such as "itunes:image" and "media:content"
                // are reported as literal tag names, which the string comparisons below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(response));

                //get the parser's first event
                int eventType = parser.getEventType();

                // name of the previous tag, used as the key for text content
                String lastTag = "";
                // Non-null only between an item start tag and its end tag, so channel-level title
                // and image tags are handled only while it is null.
                Map<String,String> newItem = null;
                // nextToken, rather than next, reports CDATA sections as separate CDSECT events;
                // the first event, from getEventType, is START_DOCUMENT.
                while(eventType != XmlPullParser.END_DOCUMENT)
                {
                    // getName returns null for TEXT and CDSECT events, so lastTag is null right
                    // after text. For example, START_TAG title sets lastTag to "title", the TEXT
                    // event then stores its text under "title", and lastTag becomes null.
                    String tag = parser.getName();
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                            if(newItem != null){
                                // Attributes of tags inside an item are stored as "tag:attribute";
                                // for example, href on itunes:image becomes "itunes:image:href",
                                // which the fallback at item end reads.
                                for(int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attributeName = parser.getAttributeName(i);
                                    String attributeValue = parser.getAttributeValue(null, attributeName);
                                    newItem.put(tag + ":" + attributeName, attributeValue);
                                }
                            }

                            if (title.equals("") && tag.equalsIgnoreCase("title") && newItem == null){
                                // nextText moves the parser to the title's end tag, so the loop's
                                // nextToken continues after it and that end tag never reaches the
                                // switch.
                                title = parser.nextText();
                            }

                            if(tag.equalsIgnoreCase("itunes:image") && newItem == null) {
                                String itemImgURL = parser.getAttributeValue(null, "href");

                                if (itemImgURL != null) {
                                    // Asks for a smaller size by rewriting the size part of the
                                    // URL, so a name ending in 1400x1400.jpg ends in 320x240.jpg;
                                    // URLs without that text are unchanged.
                                    itemImgURL = itemImgURL.replace("1400x1400", "320x240");
                                    feedImageURL = itemImgURL;
                                }
                            }

                            // An item tag seen while an item is already open is ignored, so nested
                            // items merge into the outer map.
                            if (tag.equalsIgnoreCase("item") && newItem == null){
                                newItem = new HashMap<>();
                            }

                            if (newItem != null) {
                                // The first media:content or enclosure URL wins, because both
                                // checks skip once "media:url" is present.
                                if(tag.equalsIgnoreCase("media:content") && !newItem.containsKey("media:url")){
                                    String attributeValue = parser.getAttributeValue(null, "url");
                                    newItem.put("media:url", attributeValue);

                                    Log.v(this.getClass().getSimpleName(), "Media URL: "+ parser.getAttributeValue(null, "url"));
                                }else if(tag.equalsIgnoreCase("enclosure") && !newItem.containsKey("media:url")){
                                    String attributeValue = parser.getAttributeValue(null, "url");
                                    newItem.put("media:url", attributeValue);

                                    Log.v(this.getClass().getSimpleName(), "Media URL: "+ parser.getAttributeValue(null, "url"));
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Whitespace between tags is skipped, since lastTag may still hold the
                            // previous tag's name at that point; CDATA text is stored even if
                            // blank.
                            if (lastTag != null && newItem != null && !parser.isWhitespace())
                                newItem.put(lastTag, parser.getText());
                            break;
                        case XmlPullParser.CDSECT:
                            if (lastTag != null && newItem != null)
                                newItem.put(lastTag, parser.getText());
                            break;
                        case XmlPullParser.END_TAG:
                            if(newItem != null){
                                for(int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attributeName = parser.getAttributeName(i);
                                    String attributeValue = parser.getAttributeValue(null, attributeName);
                                    newItem.put(lastTag + ":" + attributeName, attributeValue);
                                }
                            }

                            // An item without "media:url" is dropped, and in both cases newItem is
                            // reset so the next item starts empty.
                            if (tag.equalsIgnoreCase("item") && newItem != null)
                            {
                                // only add this item if it contains a filename
                                if (newItem.containsKey("media:url") && musicList != null)
                                {
                                    // Items use the channel image only if it was parsed before
                                    // them, since feedImageURL is filled as the parser goes.
                                    if(newItem.get("itunes:image:href") == null || newItem.get("itunes:image:href").equalsIgnoreCase(""))
                                        newItem.put("itunes:image:href", feedImageURL);

                                    // create the new playlist item
                                    musicList.add(newItem);

                                    // save tracks to local DB
                                    if(context != null && (context.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || context.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y"))) {
                                        // The database is opened and closed once for each saved
                                        // item.
                                        SQLiteDatabase db = context.openOrCreateDatabase(resources.getString(R.string.dbName), Context.MODE_PRIVATE, null);
                                        if (db != null) {
                                            // get published date
                                            String pubdate = newItem.get("pubDate");
                                            String format = "EEE, d MMM yyyy HH:mm:ss z";

                                            // The format expects RFC 822 style dates with an
                                            // English day and month name and a zone. The
                                            // ParsePosition form of parse returns null instead of
                                            // throwing, so missing or odd dates give a timestamp
                                            // of 0.
                                            Date pubdate_dt = pubdate == null ? null : (new SimpleDateFormat(format, Locale.US)).parse(pubdate, new ParsePosition(0));
                                            long tmpTimestamp = 0;

                                            if (pubdate_dt != null)
                                                tmpTimestamp = pubdate_dt.getTime();

                                            // The timestamp is a long and goes into the SQL text;
                                            // every other value is bound, and RSS rows always get
                                            // an empty purchaseUrl and trackType 0.
                                            String insertTracksSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?," + tmpTimestamp + ",'', 0,?);";
                                            Log.i(this.getClass().getSimpleName(), "SQL: "+ insertTracksSQL);

                                            // The feed URL goes into the audioSource column, which
                                            // is the value LoadTracksFromDB filters on; the "OR
                                            // REPLACE" clause overwrites an earlier row with the
                                            // same guid.
                                            db.execSQL(insertTracksSQL, new Object[]{String.valueOf(newItem.get("guid")), RSS_feed, newItem.get("itunes:author"), newItem.get("title"), String.valueOf(newItem.get("itunes:image:href")), String.valueOf(newItem.get("link")), newItem.get("media:url")});
                                            db.close();
                                        }
                                    }
                                }
                                newItem = null;
                            }
                            break;
                        case XmlPullParser.START_DOCUMENT:
                            musicList = new ArrayList<>();
                            break;
                    }

                    eventType = parser.nextToken();
                    // lastTag is updated only after the next token is read, so while that token is
                    // handled lastTag holds the name of the tag just before it.
                    lastTag = tag;
                }

                return musicList;
            }catch(OutOfMemoryError ex){
                ex.printStackTrace();
                return null;
            }catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(List<Map<String, String>> itemList)
        {
            // itemList is null after any failure, so the listener must accept null.
            onFeedLoadListener.setFeedItems(itemList, feedImageURL, feedType);

            // fall back to the app name when the feed has no title
            if(title == null || title.equals(""))
                title = appName;

            // Strips the host's suffix from the title, so "My Show | Blog Talk Radio Feed" becomes
            // "My Show " with the space kept.
            title = title.replace("| Blog Talk Radio Feed", "");
            title = title.replace("| Spreaker", "");

            onFeedLoadListener.setFeedTitle(title);
        }
    }

    /**
     * Downloads a Mixcloud cloudcasts listing over HTTPS and rewrites each track into the field
     * names the other JSON sources use. onPostExecute notifies the listener only for a non-null
     * array, so after a failed download the listener is not called and any progress bar stays
     * visible.
     */
    public static class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray>
    {
        private Resources resources;
        private OnFeedLoadListener onFeedLoadListener;
        private String title;

        public DownloadMixcloudTask(Resources resources, OnFeedLoadListener onFeedLoadListener)
        {
            this.resources = resources;
            this.onFeedLoadListener = onFeedLoadListener;

            title = null;
        }

        protected JSONArray doInBackground(String... urls)
        {
            URL url;
            URLConnection urlConnection;
            String tmp;
            String mc_json = "";
            InputStream in = null;
            JSONArray tracks = null;

            // A non-empty resource title is kept; an empty one is replaced by the first track's
            // user name below.
            title = resources.getString(R.string.musictitle);

            if(title == null)
                title = "";

            try {
                url = new URL(urls[0]);

                urlConnection = url.openConnection();

                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.d(this.getClass().getSimpleName(), "Warning: URL Host: " + hostname + " vs. " + session.getPeerHost());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });

                // TimeUnit turns 20 seconds into 20000 ms; the cast to int is safe at this size.
                urlConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                // download JSON results
                in = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder responseStrBuilder = new StringBuilder();
                while ((tmp = streamReader.readLine()) != null)
                    responseStrBuilder.append(tmp);

                streamReader.close();

                mc_json = responseStrBuilder.toString();

                // The body passes through the SoundCloud API wrapper's Http.formatJSON before it
                // is parsed.
                mc_json = Http.formatJSON(mc_json);

                Log.i(this.getClass().getSimpleName(), "json="+mc_json);

                // The response must be an object with a "data" array; once this line succeeds,
                // tracks is non-null even if a later step throws.
                tracks = (new JSONObject(mc_json)).getJSONArray("data");

                // store avatar url of the first track's user
                tracks.getJSONObject(0).getJSONObject("user").put("avatar_url", tracks.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("320wx320h"));

                if(title.equals(""))
                    title = tracks.getJSONObject(0).getJSONObject("user").getString("name");

                double audioDuration = 0;
                String permalink_url;

                // set JSON playlist variables with correct values (to match Soundcloud response)
                for(int i = 0; i < tracks.length(); i++){
                    // generate permalink to match other feed types
                    permalink_url = "https://www.mixcloud.com" + tracks.getJSONObject(i).getString("key");

                    // audio_length is in seconds and is stored in milliseconds: 3600 becomes
                    // 3600000.0.
                    if(tracks.getJSONObject(i).has("audio_length"))
                        audioDuration = Double.parseDouble(tracks.getJSONObject(i).getString("audio_length")) * 1000;

                    // The id, title, duration, permalink, artist and artwork fields are added
                    // beside Mixcloud's own fields, which stay in each object.
                    tracks.getJSONObject(i).put("id", tracks.getJSONObject(i).getString("slug")); // slug can be used as a unique identifier for mixcloud tracks
                    tracks.getJSONObject(i).put("title", tracks.getJSONObject(i).getString("name"));
                    tracks.getJSONObject(i).put("duration", audioDuration);
                    tracks.getJSONObject(i).put("permalink_url", permalink_url);
                    tracks.getJSONObject(i).put("artist_name", tracks.getJSONObject(i).getJSONObject("user").getString("name"));
                    tracks.getJSONObject(i).put("artwork_url", tracks.getJSONObject(i).getJSONObject("pictures").getString("thumbnail"));
                    tracks.getJSONObject(i).put("artwork_url_large", tracks.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e){
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } finally{
                if(in != null){
                    try {
                        in.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            return tracks;
        }

        protected void onPostExecute(JSONArray tracks){
            // if GetTracks is null we had an error so don't do anything
            if(tracks == null)
                return;

            onFeedLoadListener.setTrackItems(tracks);
            onFeedLoadListener.setFeedTitle(title);
        }
    }

    /**
     * Fetches one page of an Audiomack listing with the app's client credentials and normalises
     * each track's fields. For page 2 and later it appends the new tracks to the array cached for
     * the same slot and returns the combined array. When caching is enabled it also writes Tracks
     * rows, plus Songs rows for albums. It returns null when the page has no results, which makes
     * onPostExecute hide the loading bar.
     */
    public static class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray>
    {
        private Resources resources;
        private AccountType feedType;
        private int page;
        private String dictKey;
        private String audioSource;
        private OnFeedLoadListener onFeedLoadListener;
        private Context context;
        private ProgressBar loadingBar;
        private String title;

        public DownloadAudioMackTask(Resources resources, AccountType feedType, int page, String dictKey, String audioSource, OnFeedLoadListener onFeedLoadListener, Context context, ProgressBar loadingBar)
        {
            this.resources = resources;
            this.feedType = feedType;
            this.page = page;
            this.dictKey = dictKey;
            this.audioSource = audioSource;
            this.onFeedLoadListener = onFeedLoadListener;
            this.context = context;
            this.loadingBar = loadingBar;

            title = null;
        }

        protected JSONArray doInBackground(String... urls)
        {
            String json;
            JSONArray nextTracks = null;
            SQLiteDatabase db = null;

            Log.d("MusicListingHelper", "AudioMack DownloadTask Started! url = "+ urls[0]);

            // May be empty; it is then replaced by the first uploader's name.
            title = resources.getString(R.string.musictitle);

            try {
                String clientId = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                String clientSecret = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");
                // The request carries the Audiomack client id and secret from
                // CommonFunctions.getAPIKey and is sent as a GET.
                OAuthRequest request = new OAuthRequest(urls[0], clientId, clientSecret, "");
                request.setRequestMethod("GET");
                String response = request.sendRequest();
                json = Http.formatJSON(response);
                Log.i(this.getClass().getSimpleName(), "json="+json);

                JSONObject muMetaJson = new JSONObject(json);
                // The response must be an object with a "results" array; anything else throws and
                // ends in the catch blocks.
                nextTracks = muMetaJson.getJSONArray("results");

                // An empty page returns null, so a request past the last page leaves the cached
                // list unchanged.
                if(nextTracks.length() > 0) {
                    // store the first track's uploader image as the avatar url
                    String avatar_url = nextTracks.getJSONObject(0).getJSONObject("uploader").getString("image");
                    // Replaces escaped slashes in the URL, so a value holding "a\/b.jpg" becomes
                    // "a/b.jpg".
                    avatar_url = avatar_url.replace("\\/", "/");
                    // Replaces the first track's "user" with an object holding only avatar_url,
                    // the field name the other sources use.
                    nextTracks.getJSONObject(0).put("user", new JSONObject().put("avatar_url", avatar_url));

                    if(title.equals(""))
                        title = nextTracks.getJSONObject(0).getJSONObject("uploader").getString("name");

                    // allow for paging
                    JSONArray oldTracks = new JSONArray();
                    // For page 2 or later, the page's tracks are appended to the cached array for
                    // the same slot, so page 2 returns page 1's tracks followed by page 2's. Page
                    // 0 or 1 starts a fresh array.
                    if(page > 1) {
                        if (feedType == AccountType.AT_AUDIOMACK)
                            oldTracks = FeedAccount.getInstance().getAmTrackArray();
                        else if (feedType == AccountType.AT_AUDIOMACK2)
                            oldTracks = FeedAccount.getInstance().getAmTrackArray2();
                        else if (feedType == AccountType.AT_AUDIOMACK3)
                            oldTracks = FeedAccount.getInstance().getAmTrackArray3();
                        else if (feedType == AccountType.AT_AUDIOMACK4)
                            oldTracks = FeedAccount.getInstance().getAmTrackArray4();
                        else if (feedType == AccountType.AT_AUDIOMACK5)
                            oldTracks = FeedAccount.getInstance().getAmTrackArray5();
                        else if (feedType == AccountType.AT_AUDIOMACK_DICT)
                            oldTracks = FeedAccount.getInstance().getAmTrackArrayDict(dictKey);
                    }


                    // create DB table if we need to save or search cached tracks
                    // FIXME can I move cache DB statements to their own Async process in the future?
                    if(context != null && (resources.getString(R.string.allowSaved).equalsIgnoreCase("Y") || resources.getString(R.string.allowSearch).equalsIgnoreCase("Y"))) {
                        // This handle stays open for the whole loop and is closed in the finally
                        // block.
                        db = context.openOrCreateDatabase(context.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                        db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
                    }

                    for(int i = 0; i < nextTracks.length(); i++) {
                        JSONObject track = nextTracks.getJSONObject(i);
                        String track_url = null;
                        String image_url = null;
                        double duration = 0D;

                        // skip SoundCloud streams that have no download url
                        if (track.has("streaming_url") && track.getString("streaming_url").contains("soundcloud") && track.getString("download_url").equalsIgnoreCase(""))
                            continue;

                        // get permalink
                        track_url = "https://www.audiomack.com/song/" + track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug");
                        // nextTracks.getJSONObject(i) is the same object as track, so every put
                        // below changes track as well.
                        image_url = nextTracks.getJSONObject(i).getString("image").replace("\\/", "/");
                        if (track.has("duration")) {
                            String durationStr = track.getString("duration"); // duration
                            if (durationStr != null && !durationStr.equalsIgnoreCase("")) {
                                // The value is in seconds and becomes milliseconds: "215" gives
                                // 215000.0. A missing or empty duration stays 0.
                                duration = Double.parseDouble(durationStr);
                                duration *= 1000;   // store as milliseconds for compatibility with other feed types
                            }
                        }

                        // copy the Audiomack fields to the names used by other feed types
                        nextTracks.getJSONObject(i).put("id", track.getString("id"));
                        nextTracks.getJSONObject(i).put("title", track.getString("title"));
                        nextTracks.getJSONObject(i).put("duration", duration);
                        nextTracks.getJSONObject(i).put("permalink_url", track_url);
                        nextTracks.getJSONObject(i).put("artist_name", track.getString("artist"));
                        nextTracks.getJSONObject(i).put("artwork_url", image_url);
                        nextTracks.getJSONObject(i).put("artwork_url_large", image_url);


                        // add track to appropriate current track JSONObject
                        oldTracks.put(track);

                        // add track to database if needed
                        boolean multipleSongs = track.has("tracks");
                        if (db != null) {
                            // Audiomack rows get trackDate 0 and an empty streamUrl; only
                            // trackType goes into the SQL text, and the rest is bound.
                            String insertTracksSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?,0,?," + (multipleSongs ? 1 : 0) + ",'');";
                            Log.i(this.getClass().getSimpleName(), "SQL: "+ insertTracksSQL);

                            // artwork_url and permalink_url are read back from the values set just
                            // above. A track without buy_link throws here, which ends the loop.
                            db.execSQL(insertTracksSQL, new Object[]{track.getString("id"), String.valueOf(audioSource), track.getString("artist"), track.getString("title"), track.getString("artwork_url"), track.getString("permalink_url"), track.getString("buy_link")});

                            if (multipleSongs) {
                                JSONArray sections = track.getJSONArray("tracks");
                                for (int j = 0; j < sections.length(); j++) {
                                    JSONObject jsonSection = sections.optJSONObject(j);
                                    String songId = jsonSection.getString("song_id");
                                    String songTitle = jsonSection.getString("title");
                                    // songNum is the 1-based position in the album, so j = 0 gives
                                    // 1.
                                    String insertSongsSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId)  VALUES(?,?," + (j + 1) + ",?);";

                                    Log.i(this.getClass().getSimpleName(), "SQL: " + insertSongsSQL);

                                    // Each song row points back to its album through the album's
                                    // track id.
                                    db.execSQL(insertSongsSQL, new Object[]{songId, songTitle, track.getString("id")});
                                }
                            }
                        }
                    }

                    // set master track list depending on page number
                    return oldTracks;
                }else{
                    return null;
                }
            } catch (JSONException e){
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // The database is closed on every path, because finally runs before each return in
                // the try block.
                if(db != null)
                    db.close();
            }

            // Reached only after an exception: it returns this page's array as far as it got,
            // without earlier pages, or null if parsing failed before "results" was read.
            return nextTracks;
        }

        protected void onPostExecute(JSONArray tracks) {
            Log.d("MusicListingFragment", "audio mack task onPostExecute; tracks?  "+ (tracks != null));
            // if GetTracks is null we had an error so don't do anything
            if (tracks != null) {
                // The listener receives the combined array; storing it back on FeedAccount is left
                // to the listener.
                onFeedLoadListener.setTrackItems(tracks);
                onFeedLoadListener.setFeedTitle(title);
            } else {
                if (loadingBar != null)
                    loadingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads saved RSS tracks whose audioSource column equals the given value and rebuilds them as
     * maps with the same keys DownloadRSSTask produces, so they can go straight to setFeedItems.
     * pubDate now holds the stored epoch milliseconds as a string, not date text. A list is always
     * stored, empty when nothing matches or the query fails, and it is stored under FeedAccount's
     * feed URL rather than under the parameter.
     */
    private static void LoadTracksFromDB(Context context, String audioSource){
        SQLiteDatabase db = null;

        Cursor c = null;
        List<Map<String, String>> musicList = new ArrayList<>();
        String SQL = "";
        try {
            SQL = "Select trackId, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, streamUrl from Tracks WHERE audioSource = ?;";
            Log.i("MusicListingHelper","SQL: "+ SQL);

            // get cursor for query
            db = context.openOrCreateDatabase(context.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            c = db.rawQuery(SQL, new String[]{String.valueOf(audioSource)});

            // populate Array List using the cursor
            while (c.moveToNext()){
                Map<String, String> map = new HashMap<>();
                // The column indexes follow the order of the SELECT above, from trackId at 0 to
                // streamUrl at 7.
                map.put("guid", c.getString(0));
                map.put("itunes:author", c.getString(1));
                map.put("title", c.getString(2));
                map.put("itunes:image:href", c.getString(3));
                map.put("link", c.getString(4));
                map.put("pubDate", c.getString(5));
                map.put("purchase:href", c.getString(6));
                map.put("media:url", c.getString(7));
                musicList.add(map);

                Log.i("MusicListingHelper", "Track Added from DB: ("+ map.get("id") +") "+ map.get("title"));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // The cursor and the database are closed on every path, even when the query threw.
            if (c != null && !c.isClosed())
                c.close();

            if(db != null)
                db.close();
        }

        // LoadData calls this with FeedAccount's feed URL, so the key matches the one used for the
        // query.
        FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), musicList);
    }
}
