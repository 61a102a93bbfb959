/*
 * Exposes the app's radio stations and up to five music tabs to car media browsers as a
 * MediaBrowserService, and plays them through one shared MediaPlayer driven by one MediaSession.
 * Browsing starts at onGetRoot and onLoadChildren, which route each tab id to a radio or music
 * helper. Transport commands arrive on the session callback, which picks the helper that owns the
 * requested item, records it as the navigation delegate for skip and completion, and stores the
 * playback actions that later state updates advertise. Audio focus is requested on play and
 * abandoned on stop. Nothing is served unless the OWNER_ANDROID_AUTO preference is "Y".
 */
package com.lorrolor.auto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.BecomingNoisyReceiver;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoMediaService extends MediaBrowserService
{
    /**
     * Media id of the browse root; onLoadChildren compares against it to return the top-level
     * tabs.
     */
    private static final String BROWSER_ROOT_ID = "BV_ROOT";
    /**
     * Tab ids are matched against the values of the tab1 to tab5 string resources, so a resource
     * holding one of these strings decides which tab appears in which slot.
     */
    private static final String MUSIC_TAB = "music";
    private static final String MUSIC_GRID_TAB = "musicgrid";
    private static final String MUSIC_TAB_2 = "music2";
    private static final String MUSIC_GRID_TAB_2 = "musicgrid2";
    private static final String MUSIC_GRID_TAB_3 = "musicgrid3";
    private static final String MUSIC_GRID_TAB_4 = "musicgrid4";
    private static final String MUSIC_GRID_TAB_5 = "musicgrid5";
    private static final String RADIO_STATION_TAB = "radio";
    private static final String RADIO_LIST_TAB = "radiolist";

    /**
     * Filter for the system broadcast sent when audio output is about to become noisy; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver bvNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    /**
     * Only set once onPlay runs, so stopAfListener treats null as "focus was never requested".
     */
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Kept so that on API 26 and above the exact request object passed to requestAudioFocus can
     * later be abandoned.
     */
    private AudioFocusRequest afRequest;
    /**
     * True only while playback was paused by a transient focus loss, so a later focus gain resumes
     * just that playback and not one the user paused.
     */
    private boolean isTransient = false;

    private MediaPlayer mMediaPlayer;
    private MediaSession mSession;
    private MusicMediaHelper mMusicHelper; // controls tab 1 music
    private RadioMediaHelper mRadioHelper;
    private MusicMediaHelper mMusicHelper2; // controls tab 2 music
    private MusicMediaHelper mMusicHelper3;
    private MusicMediaHelper mMusicHelper4;
    private MusicMediaHelper mMusicHelper5;

    /**
     * Helper that answers skip-next, skip-previous and track completion; null means those commands
     * do nothing.
     */
    private MediaSessionNavigationDelegate mNavDelegate;

    /**
     * Bitmask of PlaybackState actions passed to every state update; it is replaced whenever a
     * radio or music source starts.
     */
    private long mAllowedPlaybackActions;

    /**
     * The radio helper is created here, before onCreate, while the music helpers are created in
     * onCreate.
     */
    public AutoMediaService() {
        // default playback actions until a station or track sets its own
        mRadioHelper = new RadioMediaHelper(this);
        mAllowedPlaybackActions = PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each music helper is bound to one tab number and serves the ids of that tab only.
        mMusicHelper = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_1);
        mMusicHelper2 = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_2);
        mMusicHelper3 = new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_3);
        mMusicHelper4 = new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_4);
        mMusicHelper5 = new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_5);
        mMediaPlayer = new MediaPlayer();
        mSession = new MediaSession(this, "BVMusicSession");

        // Reacts to focus changes on the shared player; cases not listed here leave the player
        // untouched.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange)
            {
                Log.i(this.getClass().getSimpleName(), "onAudioFocusChange = "+focusChange);
                switch (focusChange)
                {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // A permanent loss stops and resets the player, then hands the current
                        // media to HandlePlay with false as the last argument.
                        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
                        {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                            MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,MediaBrowserUtils.GetCurrentMedia(),mAllowedPlaybackActions,false);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            // Recording the flag only when something was playing keeps a later
                            // gain from starting a player that was already paused.
                            isTransient = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resume playback

                        if(mMediaPlayer != null)
                        {
                            if(isTransient)
                            {
                                mMediaPlayer.start();
                                isTransient = false;
                            }
                            // Restores full volume after ducking; the check skips the call when
                            // nothing is playing.
                            if(mMediaPlayer.isPlaying())
                                mMediaPlayer.setVolume(1.0f, 1.0f);
                        }

                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            // Ducking lowers both channels to one tenth instead of pausing.
                            mMediaPlayer.setVolume(0.1f, 0.1f);

                        }
                        break;
                }
            }
        };

        // define the callbacks for control buttons
        final MediaSession.Callback mediaSessionCallback = new MediaSession.Callback()
        {
            @Override
            public void onPlayFromSearch(String query, Bundle extras)
            {
                Log.d("TestMediaBrowser", "Search Query: " + query);
                // Normalises the spoken query so matching ignores case and padding; for example "
                // Radio One " becomes "radio one", which also passes the "radio" check below.
                query= query.toLowerCase(Locale.ENGLISH).trim();
                MediaMetadata result = null;
                super.onPlayFromSearch(query, extras);
                // Search order is: radio list match, then the standalone station when the query
                // mentions radio, then music tabs 1 to 5, and finally any radio as a fallback.
                if( (result =  mRadioHelper.performSearch(query)) != null)
                {
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,true);
                    return;
                }

                if(query.contains("radio"))
                {
                    if( (result = mRadioHelper.getStandaloneRadioStation()) != null)
                    {
                        mNavDelegate = mRadioHelper;
                        mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                        MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,true);
                        return;
                    }
                }

                // A music helper returns true when it found and started a match, which ends the
                // search; a later tab is only searched when every earlier one returned false.
                if( mMusicHelper.performSearch(query,AutoMediaService.this,mSession,mMediaPlayer,getPackageName()))
                    return;

                if( mMusicHelper2.performSearch(query,AutoMediaService.this,mSession,mMediaPlayer,getPackageName()))
                    return;

                if( mMusicHelper3.performSearch(query,AutoMediaService.this,mSession,mMediaPlayer,getPackageName()))
                    return;

                if( mMusicHelper4.performSearch(query,AutoMediaService.this,mSession,mMediaPlayer,getPackageName()))
                    return;

                if( mMusicHelper5.performSearch(query,AutoMediaService.this,mSession,mMediaPlayer,getPackageName()))
                    return;

                //find the first radio station
                if ((result = mRadioHelper.performSearch("radio")) != null) {
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(AutoMediaService.this, mSession, mMediaPlayer, result, mAllowedPlaybackActions, true);
                } else {
                    if( (result = mRadioHelper.getStandaloneRadioStation()) != null)
                    {
                        mNavDelegate = mRadioHelper;
                        mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                        MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,true);
                    }
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras)
            {
                // Cleared first so a branch that sets no delegate, such as the standalone station,
                // leaves skipping disabled.
                mNavDelegate = null;
                super.onPlayFromMediaId(mediaId, extras);

                if(mRadioHelper.isRadioListStation(mediaId))
                {
                    mNavDelegate = mRadioHelper;
                    MediaMetadata result = mRadioHelper.getRadioListStation(mediaId);
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,true);
                }
                else if(mRadioHelper.isStandaloneRadioStation(mediaId))
                {
                    // The id only selects this branch; the station played is whatever
                    // getStandaloneRadioStation returns.
                    MediaMetadata result = mRadioHelper.getStandaloneRadioStation();
                    mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,true);
                }
                else if(mMusicHelper.isMusicTrack(mediaId))
                {
                    // The track starts before the delegate and actions are switched, so the last
                    // source chosen is the one that skip commands use.
                    mMusicHelper.playTrack(mediaId,AutoMediaService.this,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate = mMusicHelper;
                    mAllowedPlaybackActions = mMusicHelper.getAllowablePlaybackActions();
                }
                else if(mMusicHelper2.isMusicTrack(mediaId))
                {
                    mMusicHelper2.playTrack(mediaId,AutoMediaService.this,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate = mMusicHelper2;
                    mAllowedPlaybackActions = mMusicHelper2.getAllowablePlaybackActions();
                }
                else if(mMusicHelper3.isMusicTrack(mediaId))
                {
                    mMusicHelper3.playTrack(mediaId,AutoMediaService.this,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate = mMusicHelper3;
                    mAllowedPlaybackActions = mMusicHelper3.getAllowablePlaybackActions();
                }
                else if(mMusicHelper4.isMusicTrack(mediaId))
                {
                    mMusicHelper4.playTrack(mediaId,AutoMediaService.this,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate = mMusicHelper4;
                    mAllowedPlaybackActions = mMusicHelper4.getAllowablePlaybackActions();
                }
                else if(mMusicHelper5.isMusicTrack(mediaId))
                {
                    mMusicHelper5.playTrack(mediaId,AutoMediaService.this,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate = mMusicHelper5;
                    mAllowedPlaybackActions = mMusicHelper5.getAllowablePlaybackActions();
                }
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                MediaMetadata nextTrack = null;
                if(mNavDelegate != null)
                {
                    // The reference comparison skips the restart when the delegate hands back the
                    // very object already playing, for example at the end of a list.
                    if((nextTrack = mNavDelegate.getNextTrack(MediaBrowserUtils.GetCurrentMedia(),AutoMediaService.this,mSession,mMediaPlayer,getPackageName())) != null && nextTrack != MediaBrowserUtils.GetCurrentMedia())
                        MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,nextTrack,mAllowedPlaybackActions,true);
                }
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                MediaMetadata nextTrack = null;
                if(mNavDelegate != null)
                {
                    if((nextTrack = mNavDelegate.getPreviousTrack(MediaBrowserUtils.GetCurrentMedia(),AutoMediaService.this,mSession,mMediaPlayer,getPackageName())) != null && nextTrack != MediaBrowserUtils.GetCurrentMedia())
                        MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,nextTrack,mAllowedPlaybackActions,true);
                }
            }

            // Abandons focus, then resets the player, so a later onPlay finds it unprepared and
            // goes through HandlePlay again.
            @Override
            public void onStop() {
                super.onStop();
                stopAfListener();
                mMediaPlayer.reset();
                MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,MediaBrowserUtils.GetCurrentMedia(),mAllowedPlaybackActions,false);
            }

            @Override
            public void onPlay()
            {
                super.onPlay();

                // With no current media there is nothing to resume, so the call is ignored,
                // including the focus request.
                if(MediaBrowserUtils.GetCurrentMedia() != null)
                {
                    // A prepared player resumes in place and the session reports STATE_PLAYING at
                    // the player's position; otherwise HandlePlay loads the current media again.
                    if(MediaBrowserUtils.isPrepared()) {
                        mMediaPlayer.start();
                        mSession.setPlaybackState(MediaBrowserUtils.BuildState(mAllowedPlaybackActions, PlaybackState.STATE_PLAYING, mMediaPlayer.getCurrentPosition()));
                    }
                    else
                    {
                        MediaBrowserUtils.HandlePlay(AutoMediaService.this,mSession,mMediaPlayer,MediaBrowserUtils.GetCurrentMedia(),mAllowedPlaybackActions,true);
                    }

                    am = (AudioManager) getSystemService(AUDIO_SERVICE);

                    // API 26 introduced AudioFocusRequest; the stored request is needed because
                    // abandonAudioFocusRequest must receive the same object.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        afRequest =
                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                        .setAudioAttributes(new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                .build())
                                        .setOnAudioFocusChangeListener(afChangeListener)
                                        .build();

                        am.requestAudioFocus(afRequest);
                    }
                    else
                    {
                        // Older releases take the listener, stream and gain type directly, and
                        // stopAfListener abandons focus by the same listener.
                        am.requestAudioFocus(afChangeListener,
                                // Use the music stream.
                                AudioManager.STREAM_MUSIC,
                                // Request permanent focus.
                                AudioManager.AUDIOFOCUS_GAIN);
                    }

                    //stop media player from main app
                    try
                    {
                        // Any exception while stopping the main app's player is printed and
                        // swallowed so it cannot interrupt playback here.
                        if (MediaPlayerController.getInstance().getMediaPlayerService() != null)
                            MediaPlayerController.getInstance().getMediaPlayerService().stop();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPause()
            {
                super.onPause();
                mMediaPlayer.pause();
                // The position is read after pausing so the session shows where playback stopped.
                mSession.setPlaybackState(MediaBrowserUtils.BuildState(mAllowedPlaybackActions,PlaybackState.STATE_PAUSED,mMediaPlayer.getCurrentPosition()));
            }

            // These overrides only defer to the base class.
            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                super.onCommand(command, extras, cb);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }
        };

        // A finished track is treated like a skip-next, so the current delegate decides what plays
        // next; with no delegate playback simply ends.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(mp != null)
                {
                    mediaSessionCallback.onSkipToNext();
                }
            }
        });

        mSession.setCallback(mediaSessionCallback);
        // Both flags are set so the session receives hardware media buttons and transport
        // controls.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        // Publishing the token lets connecting browsers control this session.
        setSessionToken(mSession.getSessionToken());
        registerReceiver(bvNoisyAudioStreamReceiver, intentFilter);

        // Runs last because preloading uses the session and player created above.
        preloadRadioStation();
    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered before the session and player are released.
        unregisterReceiver(bvNoisyAudioStreamReceiver);
        mSession.release();
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        mMediaPlayer.stop();
    }

    /**
     * Enables or disables this service component to match the OWNER_ANDROID_AUTO preference;
     * DONT_KILL_APP keeps the running app alive while the state changes.
     */
    public static void ValidateAndroidAutoService(Context context)
    {
        int componentMode;
        if(IsAndroidAutoEnabled(context))
            componentMode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else
            componentMode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName receiver = new ComponentName(context, AutoMediaService.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                componentMode,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Looks for a radio list tab among the top-level tabs and preloads from the list if one
     * exists, otherwise preloads the standalone station.
     */
    private void preloadRadioStation() {
        boolean hasRadioList = false;

        List<MediaBrowser.MediaItem> mediaItems = getTopLevelChildren();
        for(MediaBrowser.MediaItem item:mediaItems)
        {
            if(item.getMediaId().equals(RADIO_LIST_TAB))
                hasRadioList = true;
        }

        if(hasRadioList){
            preloadLastRadioStation();
        }
        else {
            preloadStandaloneRadioStation();
        }

    }

    private void preloadLastRadioStation() {
        final Context context = this;
        // The list loads asynchronously, so the station is chosen inside the listener and not
        // right after this call.
        mRadioHelper.loadRadioList(getResources(), new RadioMediaHelper.OnRadioListLoadListener() {

            public void onRadioListLoad(List<MediaBrowser.MediaItem> mediaItems) {
                // An empty list preloads nothing and leaves the delegate unchanged.
                if (mediaItems.size() > 0) {
                    mNavDelegate = mRadioHelper;
                    // The returned index is used directly to pick the item from the loaded list.
                    int index = mRadioHelper.findIndexOfLastStationPlayed();
                    MediaBrowser.MediaItem item = mediaItems.get(index);
                    MediaMetadata result = mRadioHelper.getRadioListStation(item.getMediaId());
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    // Passes false, the same flag used for stop and focus loss, so preloading
                    // selects the station while the start itself is left to onPlay.
                    MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, result, mAllowedPlaybackActions, false);
                }
            }
        });
    }

    /**
     * Preloads the standalone station only when a top-level tab has the "radio" id; each such tab
     * triggers its own HandlePlay call.
     */
    private void preloadStandaloneRadioStation() {
        List<MediaBrowser.MediaItem> mediaItems = getTopLevelChildren();
        for(MediaBrowser.MediaItem item:mediaItems)
        {
            if(item.getMediaId().equals(RADIO_STATION_TAB)){
                MediaMetadata result = mRadioHelper.getStandaloneRadioStation();
                mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                MediaBrowserUtils.HandlePlay(this,mSession,mMediaPlayer,result,mAllowedPlaybackActions,false);
            }
        }
    }

    /**
     * Returning null refuses the browser connection, so clients see nothing while the preference
     * is off.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        if(!IsAndroidAutoEnabled(this))
            return null;
        return new BrowserRoot(BROWSER_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result)
    {
        // Tracks whether a branch took over the result, so unknown ids still get exactly one
        // reply, an empty list.
        boolean sendDefaultEmptyResult = true;

        if(parentId.equals(BROWSER_ROOT_ID)) {
            result.sendResult(getTopLevelChildren());
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(RADIO_LIST_TAB)) {
            // The radio list reply is sent by the helper.
            mRadioHelper.loadRadioList(getResources(),result);
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(MUSIC_TAB) || parentId.equals(MUSIC_GRID_TAB)) {
            mMusicHelper.loadMusicList(result);
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(MUSIC_TAB_2) || parentId.equals(MUSIC_GRID_TAB_2)) {
            mMusicHelper2.loadMusicList(result);
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(MUSIC_GRID_TAB_3)) {
            mMusicHelper3.loadMusicList(result);
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(MUSIC_GRID_TAB_4)) {
            mMusicHelper4.loadMusicList(result);
            sendDefaultEmptyResult = false;
        }
        else if(parentId.equals(MUSIC_GRID_TAB_5)) {
            mMusicHelper5.loadMusicList(result);
            sendDefaultEmptyResult = false;
        }

        if(sendDefaultEmptyResult)
            result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
    }

    /**
     * Builds the root's children from the five tab resources; when the preference is not "Y" the
     * list stays empty.
     */
    private List<MediaBrowser.MediaItem> getTopLevelChildren()
    {
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String androidAuto = sharedPreferences.getString("OWNER_ANDROID_AUTO","N");
        if(androidAuto.equalsIgnoreCase("Y"))
        {

            processTab(getString(R.string.tab1),R.string.tab1_icon,mediaItems);
            processTab(getString(R.string.tab2),R.string.tab2_icon,mediaItems);
            processTab(getString(R.string.tab3),R.string.tab3_icon,mediaItems);
            processTab(getString(R.string.tab4),R.string.tab4_icon,mediaItems);
            processTab(getString(R.string.tab5),R.string.tab5_icon,mediaItems);
        }

        return mediaItems;
    }

    /**
     * Adds one tab entry for a known tab id; null, empty or unknown ids add nothing.
     */
    private void processTab(String tabType, int iconResource, List<MediaBrowser.MediaItem> mediaItems)
    {
        if(tabType != null && !tabType.isEmpty())
        {
            // By default a tab goes to the end of the list; radio tabs reset this to 0 below so
            // they appear first. For example, with tab1 "music" and tab2 "radiolist" the list
            // becomes [music], then [radiolist, music].
            int totalPositionSoFar = mediaItems.size();
            boolean validTab = false;
            MediaDescription.Builder builder = new MediaDescription.Builder();
            builder.setMediaId(tabType);
            // Both radio ids share the "live" title and microphone fallback icon.
            if(tabType.equals(RADIO_STATION_TAB) || tabType.equals(RADIO_LIST_TAB)) {
                builder.setTitle(getString(R.string.tabLive));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_microphone);
                builder.setIconBitmap(icon);
                validTab = true;
                totalPositionSoFar = 0;
            }
            // A music tab is left out when its helper's feed type is AT_MIXCLOUD.
            if((tabType.equals(MUSIC_TAB) || tabType.equals(MUSIC_GRID_TAB)) && mMusicHelper.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(getString(R.string.tabMusic));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_music);
                builder.setIconBitmap(icon);
                validTab =true;
            }
            if((tabType.equals(MUSIC_TAB_2) || tabType.equals(MUSIC_GRID_TAB_2)) && mMusicHelper2.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(getString(R.string.SecondMusicTabName));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_music2);
                builder.setIconBitmap(icon);
                validTab =true;
            }
            if(tabType.equals(MUSIC_GRID_TAB_3) && mMusicHelper3.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(getString(R.string.tabMusic3));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_music3);
                builder.setIconBitmap(icon);
                validTab =true;
            }
            if(tabType.equals(MUSIC_GRID_TAB_4) && mMusicHelper4.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(getString(R.string.tabMusic4));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_music4);
                builder.setIconBitmap(icon);
                validTab =true;
            }
            if(tabType.equals(MUSIC_GRID_TAB_5) && mMusicHelper5.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(getString(R.string.tabMusic5));
                Bitmap icon = getIconOrDefault(iconResource,R.drawable.tab_icon_music5);
                builder.setIconBitmap(icon);
                validTab =true;
            }

            if(validTab)
            {
                // Only the standalone station is playable straight from the root; every other tab
                // is browsable and opens through onLoadChildren.
                int flag = tabType.equals(RADIO_STATION_TAB) ? MediaBrowser.MediaItem.FLAG_PLAYABLE:  MediaBrowser.MediaItem.FLAG_BROWSABLE;
                MediaBrowser.MediaItem tab = new MediaBrowser.MediaItem(builder.build(), flag);
                mediaItems.add(totalPositionSoFar,tab);
            }
        }
    }

    /**
     * The icon resource holds a drawable name; an empty name falls back to default_res, otherwise
     * the name is resolved to a drawable id in this package.
     */
    private Bitmap getIconOrDefault(int iconResource,int default_res) {
        Bitmap bitmap;
        String sourceName = getString(iconResource);
        if (sourceName.isEmpty())
            bitmap = BitmapFactory.decodeResource(getResources(), default_res);
        else {
            int src = getResources().getIdentifier(sourceName, "drawable", getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), src);
        }

        boolean nightMode = isNightMode();
        Log.d("AutoMediaService","is night mode? "+nightMode);
        // Decoded bitmaps may be immutable, so a mutable ARGB_8888 copy is drawn onto itself with
        // a white SRC_IN filter, which keeps each pixel's alpha and replaces its colour, turning
        // the icon's shape solid white.
        if(nightMode)
        {
            // tint the icon white for the dark theme
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        Log.d("AutoMediaService","is night mode? "+isNightMode());
        return bitmap;
    }

    private boolean isNightMode()
    {
        // Masks uiMode to its night bits; an undefined or unknown value counts as day mode.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return false;
        }
    }

    /**
     * A missing preference defaults to "N"; the comparison ignores case, so "y" also enables the
     * service.
     */
    public static boolean IsAndroidAutoEnabled(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String androidAuto = sharedPreferences.getString("OWNER_ANDROID_AUTO","N");
        return (androidAuto.equalsIgnoreCase("Y"));
    }

    /**
     * Uses the same API-level split as onPlay so focus is abandoned through the same mechanism
     * that requested it.
     */
    private void stopAfListener()
    {
        if(am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (afRequest != null)
                    am.abandonAudioFocusRequest(afRequest);
            } else {
                if (afChangeListener != null)
                    am.abandonAudioFocus(afChangeListener);
            }
        }
    }

    /**
     * Implemented by the radio and music helpers so skip commands and track completion can move
     * through whichever source is current.
     */
    public interface MediaSessionNavigationDelegate
    {
        /**
         * Returns the item after the given one; returning null or the same instance leaves
         * playback unchanged.
         */
        MediaMetadata getNextTrack(MediaMetadata metadata, Context context, MediaSession mediaSession, MediaPlayer mediaPlayer, String appPackName);
        MediaMetadata getPreviousTrack(MediaMetadata metadata, Context context, MediaSession mediaSession, MediaPlayer mediaPlayer, String appPackName);
    }
}
