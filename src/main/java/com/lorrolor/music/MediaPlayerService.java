/*
 * Runs one audio stream at a time in a started, bindable Android service, using ExoPlayer with a
 * media-style notification, a media session, audio-focus handling and wake and Wi-Fi locks. A
 * start intent carries the stream URL and flags into onStartCommand, which calls loadTrackURL.
 * That stops the current track, replaces the player, prepares and plays it, then builds the
 * notification manager, session connector and a player listener. Player state changes go to the
 * delegate held by the MediaPlayerController singleton, which also supplies the title, text and
 * image shown in the notification. When enabled, a Timer task polls stream metadata every seven
 * seconds and pushes the title back through the controller. Until loadTrackURL has run, the player
 * is null and the play, pause and seek calls do nothing.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.lorrolor.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients bind through the static mConnection to get this instance and call its public methods
 * directly, while status flows back through the controller's delegate rather than through return
 * values.
 */
public class MediaPlayerService extends Service {

    /**
     * Set to true when onServiceConnected runs and false on disconnect; it is static, so every
     * client of the shared connection sees the same value.
     */
    public static boolean mBound = false;
    /**
     * Filled from the binder on connect and left in place after a disconnect, so check mBound
     * before relying on it.
     */
    public static MediaPlayerService mService;
    /**
     * Framework session whose token getMediaSessionToken hands out; it is separate from the compat
     * mediaSession that loadTrackURL builds.
     */
    public static MediaSession mSession = null;

    public static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because onBind always returns a LocalBinder, and a local binder is
            // passed unchanged only within the same process.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    public Activity activity;

    // A static variable to monitor if the
    // service is running or not
    private static MediaPlayerService sharedInstance = null;

    // Private objects
    private Handler serviceHandler;
    /**
     * One binder serves every onBind call, so all bound clients get the same service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * True only while metadata polling should run: updateMetadata sets it to bRetrieveMetadata
     * ANDed with the caller's flag, and the timer task checks it on every tick.
     */
    private boolean bUpdateMetadata = false;
    /**
     * Master switch taken from the "metadata" extra or from retreiveMetadata; while it is false,
     * updateMetadata only ever cancels the timer.
     */
    private boolean bRetrieveMetadata = false;
    /**
     * At most one timer is kept alive, because updateMetadata cancels the old timer before it
     * schedules a new one.
     */
    private Timer timerMeta;
    /**
     * Period in milliseconds: after a 1000 ms delay the task runs at roughly 1 s, 8 s, 15 s and so
     * on.
     */
    private final int METADATA_INTERVAL = 7000;
    /**
     * initMediaPlayer resets this to null on each load, and updateMetadata creates it lazily the
     * first time polling is enabled.
     */
    private MetadataRetriever metaRetriever;
    /**
     * Fetched in play() and used later by stop() and onDestroy to abandon focus with the same
     * listener.
     */
    private AudioManager am;
    /**
     * FeedAccount selection index captured at load and at each play(); it stays -1 before any
     * load, and isCurrentSelectionPaused rules that value out.
     */
    private int trackIndex = -1;
    /**
     * Comes from the "mini_player" extra or setPlayerOpen; it is only stored and reported by this
     * service.
     */
    private boolean bPlayerOpen = false;
    /**
     * Built by setWakeMode and acquired or released only through stayAwake.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Created next to wakeLock in setWakeMode. stayAwake returns early when wakeLock is null, so
     * this lock is then never touched.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * URL of the loaded stream; updateMetadata passes it to the metadata retriever.
     */
    private String currentURL;

    // Exoplayer
    private ExoTrackSelection.Factory trackSelectionFactory;
    private DataSource.Factory dateSourceFactory;
    private BandwidthMeter bandwidthMeter;
    private ExtractorsFactory extractorsFactory;
    private SimpleExoPlayer exoPlayer;
    private final int minBuffPercent = 10;
    /**
     * Notification channel id passed to PlayerNotificationManager when loadTrackURL creates the
     * channel.
     */
    private final String PLAYBACK_CHANNEL_ID = "7";
    /**
     * The notification listener receives this id back and passes it to startForeground.
     */
    private final int MEDIAPLAYER_NOTIFICATION_ID = 1001;
    private final String MEDIA_SESSION_TAG = "mediaSession";
    /**
     * Comes from the "notification_controls" extra, which defaults to true in onStartCommand. When
     * it is false, loadTrackURL removes the navigation, fast-forward and rewind buttons.
     */
    private boolean bShowNotificationControls = false;

    // Listeners
    private MediaPlayerServiceDelegate delegate;

    // Media Session
    private MediaSessionCompat mediaSession;
    /**
     * Mirrors exoPlayer's state into mediaSession and routes session commands back to the player.
     */
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Rebuilt on every loadTrackURL; updateNotification and onDestroy act on whichever instance is
     * current.
     */
    private PlayerNotificationManager playerNotificationManager;

    /**
     * Explicit intent for this service; onStartCommand reads the "url", "metadata",
     * "notification_controls" and "mini_player" extras that callers add to it.
     */
    public static Intent createIntent(Context context) {
        return (new Intent(context, MediaPlayerService.class));
    }

    // Interface
    public interface MediaPlayerServiceDelegate {
        /**
         * Called from the metadata timer task, so it runs on the Timer's background thread, not on
         * the main thread.
         */
        void updateMetadata(String metaText);

        void updateDuration(long duration);

        /**
         * Sent once at the end of loadTrackURL, after playback has been requested and the listener
         * attached.
         */
        void trackStartedLoading();

        /**
         * Sent when the player reaches STATE_READY with playWhenReady true.
         */
        void trackStartedPlaying();

        /**
         * Sent when the player reaches STATE_READY with playWhenReady false, which is how a pause
         * shows up.
         */
        void trackPaused();

        /**
         * Sent from the STATE_IDLE branch of the player listener, and also directly by stop(),
         * which itself drives the player to idle.
         */
        void trackStopped();

        /**
         * Sent when the player reports STATE_ENDED.
         */
        void trackEndedPlaying();

        /**
         * Arguments come from the ExoPlaybackException; if the error is null they are -1, -1 and
         * an empty string.
         */
        void trackError(int type, int rendererIndex, String message);

        void trackUpdated(int percent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register this service with the controller
        Log.i(getClass().getSimpleName(), "onCreate");

        // Registers this instance with the controller singleton, so the controller can reach the
        // service without binding.
        MediaPlayerController.getInstance().setMediaPlayerService(this);


    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent is ignored; every client gets the same LocalBinder.
        return mBinder;
    }

    /**
     * Resets per-load state and builds fresh factories; loadTrackURL uses trackSelectionFactory
     * for its track selector. The current player is left untouched, and callers must set
     * currentURL only after this runs, because it nulls the field.
     */
    public void initMediaPlayer() {
        Log.i(getClass().getSimpleName(), "initMediaPlayer()");

        // Current URL is the URL of the stream we are currently playing
        currentURL = null;

        // Create bandwidth meter
        bandwidthMeter = new DefaultBandwidthMeter();

        // Create extractors factory
        extractorsFactory = new DefaultExtractorsFactory();

        // Setup track selector factory
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // Make sure metadata retriever is null
        metaRetriever = null;
    }

    /**
     * Performs the full load sequence: stop, reset state, build the source, replace and prepare
     * the player, acquire locks, play, then wire up the notification, the session and the
     * listener. Because play() runs before the listener is added, the listener may miss the first
     * state changes, but trackStartedLoading and updateMetadata(true) at the end still run.
     */
    public void loadTrackURL(String URL) throws java.io.IOException {

        // Start by stopping the current track that is playing
        if (isPlaying()) {
            // Stopping first abandons focus, releases the locks and tells the delegate before the
            // player is replaced. A paused track is not playing, so this skips it, and the release
            // below handles it instead.
            stop();
        }

        // Runs before currentURL is assigned, because it sets that field back to null.
        initMediaPlayer();

        // Set current url
        currentURL = URL;

        // Create DataSource.Factory
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "lorrolor"));

        // This is the MediaSource representing the media to be loaded.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(URL));

        // Create player, releasing the one of the previous track
        if (exoPlayer != null) {
            // Frees the old player before the field is overwritten, so the previous instance is
            // not lost unreleased.
            exoPlayer.release();
        }
        // A new player is created for every URL, using adaptive track selection.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));

        // Prepare
        exoPlayer.prepare(mediaSource);

        // Keep the CPU and Wi-Fi awake during playback
        setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        // play media
        play();

        // Create the playback notification manager
        playerNotificationManager =
                PlayerNotificationManager.createWithNotificationChannel(MediaPlayerService.this,
                        PLAYBACK_CHANNEL_ID,
                        R.string.Notifications_Media_Player,
                        MEDIAPLAYER_NOTIFICATION_ID,
                        new PlayerNotificationManager.MediaDescriptionAdapter() {
                            @Override
                            public String getCurrentContentTitle(Player player) {
                                // Read each time the notification is built, so calling
                                // updateNotification after the controller's title changes shows
                                // the new title.
                                return MediaPlayerController.getInstance().getMediaTitle();
                            }

                            @Override
                            public String getCurrentContentText(Player player) {
                                return MediaPlayerController.getInstance().getMediaText();
                            }

                            @Override
                            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                                return MediaPlayerController.getInstance().getImg();
                            }

                            @Override
                            public PendingIntent createCurrentContentIntent(Player player) {
                                // Null means tapping the notification opens nothing.
                                return null;
                            }
                        }, new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // Promotes the service to the foreground whenever the manager posts the
                // notification, which keeps playback alive in the background.
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Dismissing the notification asks the service to stop; once no client is bound,
                // onDestroy releases everything.
                stopSelf();
            }
        });

        // From here on, the manager follows the player's state to pick the play or pause button.
        playerNotificationManager.setPlayer(exoPlayer);

        // by passing a null stop action the stop button disappears
        playerNotificationManager.setUseStopAction(false);

        // Use a low notification priority
        playerNotificationManager.setPriority(Notification.PRIORITY_LOW);

        // Setup the media session
        mediaSession = new MediaSessionCompat(this, MEDIA_SESSION_TAG);
        // An active session receives media-button and controller commands.
        mediaSession.setActive(true);

        // Pass the media session token to the notification manager
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        // Remove the forward / next buttons from notification
        if (!bShowNotificationControls) {
            // A zero increment makes the manager drop the fast-forward and rewind buttons, along
            // with the previous and next actions removed on this line.
            playerNotificationManager.setUseNavigationActions(false);
            playerNotificationManager.setFastForwardIncrementMs(0);
            playerNotificationManager.setRewindIncrementMs(0);
        }

        // Hide the badge icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Guarded because BADGE_ICON_NONE exists only from API 26 onward.
            playerNotificationManager.setBadgeIconType(Notification.BADGE_ICON_NONE);
        }

        // Set the exoplayer to the mediasession connector to
        // connect the mediasession and exoplayer
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Builds the description for each timeline window; the same description is returned for
        // every window index.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                // The extras repeat the art, title and artist under MediaMetadataCompat keys, so
                // controllers that read extras get the same values.
                Bundle extra = new Bundle();
                Bitmap img = MediaPlayerController.getInstance().getImg();
                extra.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, img);
                extra.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, img);
                extra.putString(MediaMetadataCompat.METADATA_KEY_TITLE, MediaPlayerController.getInstance().getMediaTitle());
                extra.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaPlayerController.getInstance().getMediaText());

                // Every window gets the same fixed media id and the controller's current image and
                // title.
                return (new MediaDescriptionCompat.Builder()).setMediaId("123")
                        .setIconBitmap(img)
                        .setTitle(MediaPlayerController.getInstance().getMediaTitle())
                        .setExtras(extra)
                        .build();
            }
        });

        // Set the player
        mediaSessionConnector.setPlayer(exoPlayer, null);

        // Allow metadata updates
        bUpdateMetadata = true;

        // Set the trackIndex of the current feed
        trackIndex = FeedAccount.getInstance().getSelectionIndex();

        // ExoPlayer Event Listener
        exoPlayer.addListener(new Player.EventListener() {

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d(getClass().getSimpleName(), "onTracksChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d(getClass().getSimpleName(), "onLoadingChanged: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // When a user pauses, the player reports STATE_READY with playWhenReady false,
                // which sends trackPaused and stops metadata polling through
                // updateMetadata(false). Resuming sends trackStartedPlaying and restarts polling.
                Log.d(getClass().getSimpleName(), "onPlayerStateChanged: " + playWhenReady);

                // Determine state of ExoPlayer
                switch (playbackState) {
                    // Player is ready
                    case (Player.STATE_READY): {

                        // Verify we have a delegate, then start playing
                        if (MediaPlayerController.getInstance().getDelegate() != null) {
                            // Is player playing?
                            if (playWhenReady) {
                                MediaPlayerController.getInstance().getDelegate().trackStartedPlaying();
                            } else {
                                MediaPlayerController.getInstance().getDelegate().trackPaused();
                            }
                        }

                        // Try to update metadata
                        updateMetadata(playWhenReady);
                        // The buffering state has no case, so buffering sends nothing to the
                        // delegate.
                        break;
                    }
                    // Stop player
                    case (Player.STATE_IDLE): {

                        // Give update to delegate
                        if (MediaPlayerController.getInstance().getDelegate() != null) {
                            // Idle is reached after stop() or stop(true), or when playback fails.
                            MediaPlayerController.getInstance().getDelegate().trackStopped();
                        }
                        break;
                    }

                    // Track is ending
                    case (Player.STATE_ENDED): {

                        // Give update to delegate that the track has finished playing
                        if (MediaPlayerController.getInstance().getDelegate() != null) {
                            MediaPlayerController.getInstance().getDelegate().trackEndedPlaying();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                Log.d(getClass().getSimpleName(), "onPlayerError");

                // Without a delegate the error is only logged, but the update below still cancels
                // metadata polling.
                if (MediaPlayerController.getInstance().getDelegate() != null) {

                    // default
                    int errorType = -1;
                    int rendererIndex = -1;
                    String message = "";

                    // not null?
                    if (error != null) {
                        // Copies the error's type and renderer index, replacing the -1 defaults.
                        errorType = error.type;
                        rendererIndex = error.rendererIndex;
                        message = error.getMessage();
                    }
                    MediaPlayerController.getInstance().getDelegate().trackError(errorType, rendererIndex, message);
                }

                // Try to update metadata
                updateMetadata(false);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });

        // Give update to delegate that the track has started loading
        if (MediaPlayerController.getInstance().getDelegate() != null) {
            // Sent only after the listener is attached, so later state changes also reach the
            // delegate.
            MediaPlayerController.getInstance().getDelegate().trackStartedLoading();
        }

        // Try to update metadata
        updateMetadata(true);
    }

    /**
     * Goes by isPlaying, so a buffering player with playWhenReady true counts as not playing. In
     * that case play() runs again, requests focus again and sets playWhenReady to true.
     */
    public void togglePlayPause() {
        Log.i(getClass().getSimpleName(), "togglePlayPause()");

        // Is track playing?
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Acts only when not already playing. It requests focus, and only when focus is granted (or no
     * AudioManager exists) does it set playWhenReady and hold the locks.
     */
    public void play() {
        Log.i(getClass().getSimpleName(), "play()");

        // Make sure track index has been updated
        trackIndex = FeedAccount.getInstance().getSelectionIndex();

        // Only request focus and start when not already playing
        if (!isPlaying()) {

            // Request audio focus for playback, this registers the afChangeListener
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Without an audio manager playback starts anyway
            int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

            // Activate the focus
            if (am != null) {

                // Is this an a version that requires audioFocusRequest
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // API 26 and later need an AudioFocusRequest; it describes music on the media
                    // stream and names the same listener.
                    AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build())
                            .setOnAudioFocusChangeListener(afChangeListener)
                            .build();
                    // If focus is denied, the result is not GRANTED and playback does not start.
                    result = am.requestAudioFocus(audioFocusRequest);

                } else {
                    // Older API levels use the stream-type overload with the same listener.
                    result = am.requestAudioFocus(afChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }

            }

            // Start the track
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Before the first load there is no player, so focus may be granted while nothing
                // starts.
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                    // Holds the wake lock and Wi-Fi lock that setWakeMode built, for as long as
                    // audio plays.
                    stayAwake(true);
                }
            }
        }
    }

    /**
     * Audio focus stays held, so a later AUDIOFOCUS_GAIN calls play() and resumes playback.
     */
    public void pause() {

        if (isPlaying()) {
            exoPlayer.setPlayWhenReady(false);
            stayAwake(false);
        }
    }

    /**
     * Acts only while playing, so a paused player is left as it is. After stopping, it abandons
     * focus, stops polling, informs the delegate and refreshes the notification.
     */
    public void stop() {
        if (isPlaying()) {
            exoPlayer.stop();
            stayAwake(false);
            if (am != null) {
                am.abandonAudioFocus(afChangeListener);
            }

            // Update metadata and give update for player state
            updateMetadata(false);

            if (MediaPlayerController.getInstance().getDelegate() != null) {
                MediaPlayerController.getInstance().getDelegate().trackStopped();
            }
            updateNotification();
        }
    }

    /**
     * stop(true) also clears the player's media and position. The notification is then refreshed
     * and the service asks to stop.
     */
    public void reset() {

        // Stop exo player
        if (exoPlayer != null) {
            exoPlayer.stop(true);
        }

        // Update metadata and give update for player state
        updateMetadata(false);
        updateNotification();

        // Stop service
        stopSelf();
    }

    /**
     * The player is released but stays in the field until loadTrackURL or onDestroy replaces it;
     * the service then asks to stop.
     */
    public void release() {

        // Release exo player
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        // Update metadata and give update for player state
        updateMetadata(false);
        updateNotification();

        // Stop service
        stopSelf();
    }

    /**
     * If trackIndex is 3 and the selection is 3 while audio plays, the result is true. If the
     * selection moves to 4, it is false even though audio continues.
     */
    public boolean isCurrentSelectionPlaying() {
        boolean ret = false;

        if (trackIndex == FeedAccount.getInstance().getSelectionIndex() && isPlaying()) {
            ret = true;
        }
        return ret;
    }

    /**
     * True when the loaded track is still the selection and the player is READY without
     * playWhenReady. trackIndex >= 0 excludes the -1 that is set before any load.
     */
    public boolean isCurrentSelectionPaused() {
        boolean ret = false;

        if (trackIndex >= 0 && trackIndex == FeedAccount.getInstance().getSelectionIndex() && !isPlaying() && isPrepared()) {
            ret = true;
        }
        return ret;
    }

    public String getCurrentURL() {
        return currentURL;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public boolean isPlayerOpen() {
        return bPlayerOpen;
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPlayerOpen(boolean bOpen) {
        bPlayerOpen = bOpen;
    }

    /**
     * Only sets the switch; polling starts or stops at the next updateMetadata call, which comes
     * on the next player state change.
     */
    public void retreiveMetadata(boolean bRetrieve) {
        bRetrieveMetadata = bRetrieve;
    }

    /**
     * Returns null when the static session is unset.
     */
    public MediaSession.Token getMediaSessionToken() {

        if (mSession != null) {
            return mSession.getSessionToken();
        }

        return null;
    }

    /**
     * With bRetrieveMetadata true, a call with true restarts the timer and a call with false
     * cancels it. With bRetrieveMetadata false, every call cancels it.
     */
    private void updateMetadata(boolean bMetadata) {

        // Set whether to update metadata or not
        bUpdateMetadata = (bRetrieveMetadata && bMetadata);

        // Start retrieving metadata periodically
        if (bUpdateMetadata) {
            try {
                if (metaRetriever == null) {
                    metaRetriever = new MetadataRetriever();
                }
                // A malformed URL is only printed, and the timer below is scheduled anyway.
                metaRetriever.setStreamUrl(new URL(currentURL));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // If timer exists, stop it
            if (timerMeta != null) {
                // Cancelling the old timer first keeps a single polling task alive.
                timerMeta.cancel();
            }

            // Make the timer with retrieve task
            timerMeta = new Timer();
            // A fresh Timer is needed because a cancelled java.util.Timer rejects new tasks.
            MetadataRetrieverTask task = new MetadataRetrieverTask();
            timerMeta.schedule(task, 1000, METADATA_INTERVAL);
        }

        // Stop retrieving metadata
        else {
            // Nulling the field lets the next enable create a new timer, and lets onDestroy skip
            // the cancel.
            if (timerMeta != null) {
                timerMeta.cancel();
                timerMeta = null;
            }
        }
    }

    /**
     * invalidate makes the manager call the adapter again for title, text and image. The connector
     * calls rebuild the queue through getMediaDescription and refresh the session metadata.
     */
    public void updateNotification() {

        // force notification to refresh
        if (playerNotificationManager != null) {
            playerNotificationManager.invalidate();
        }

        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionQueue();
            mediaSessionConnector.invalidateMediaSessionMetadata();
        }
    }

    public boolean isPlaying() {
        // Buffering, idle and ended states all count as not playing, even with playWhenReady true.
        return (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady());
    }

    public long getCurrentPosition() {

        if (exoPlayer == null) {
            return 0;
        } else {
            // Position in milliseconds, or 0 when no player exists.
            return exoPlayer.getCurrentPosition();
        }
    }

    public long getDuration() {

        if (exoPlayer == null) {
            return 0;
        } else {
            // ExoPlayer reports C.TIME_UNSET when the duration is unknown, as with a live stream.
            return exoPlayer.getDuration();
        }
    }

    public void seekTo(int position) {

        if (exoPlayer == null) {
            return;
        } else {
            // The int position in milliseconds widens to the long that ExoPlayer takes.
            exoPlayer.seekTo(position);
        }
    }

    public boolean isPrepared() {
        // Ready regardless of playWhenReady, so it is also true while paused.
        return (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    public boolean isCurrentDelegate(MediaPlayerServiceDelegate delegate) {
        // Compares classes, not instances, so any object of the current delegate's class counts as
        // current. delegate must be non-null.
        return (MediaPlayerController.getInstance().getDelegate() != null &&
                delegate.getClass().equals(MediaPlayerController.getInstance().getDelegate().getClass()));
    }

    /**
     * Replacing the delegate with one of a different class stops and releases the player and asks
     * the service to stop; a delegate of the same class is just swapped in. When a delegate is
     * already set, the argument must be non-null.
     */
    public void setDelegate(MediaPlayerServiceDelegate delegate) {

        // If delegate exists, but its different
        // than what we are setting
        if (this.delegate != null &&
                !this.delegate.getClass().equals(delegate.getClass())) {

            // Stop whatever is playing
            stop();
            release();
        }
        this.delegate = delegate;
    }

    public void setWakeMode(Context context, int mode) {
        // Records whether the old wake lock was held, so the rebuilt locks can return to the same
        // state.
        boolean washeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                washeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }

        // Without the WAKE_LOCK permission, both locks stay null and stayAwake does nothing.
        if (context.getPackageManager().checkPermission(android.Manifest.permission.WAKE_LOCK, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                // ON_AFTER_RELEASE is combined with the requested mode, for example
                // PARTIAL_WAKE_LOCK from loadTrackURL.
                this.wakeLock = powerManager.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, SimpleExoPlayer.class.getName());
                // Not reference-counted, so a single release frees the lock however many acquires
                // came before.
                this.wakeLock.setReferenceCounted(false);
            }

            // The Wi-Fi service is taken from the application context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, SimpleExoPlayer.class.getName());
            }
        } else {
            Log.w(getClass().getSimpleName(), "Unable to acquire WAKE_LOCK due to missing manifest permission");
        }

        // Re-acquires the new locks if the old wake lock was held; otherwise this call releases
        // nothing, since the new locks are not held yet.
        stayAwake(washeld);
    }

    /**
     * Brings both locks to the requested state and only changes a lock whose held state differs.
     * When wakeLock is null it returns before touching the Wi-Fi lock.
     */
    protected void stayAwake(boolean awake) {

        if (wakeLock == null) {
            return;
        }

        if (awake && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.w(getClass().getSimpleName(), "Acquire WakeLock");

        } else if (!awake && wakeLock.isHeld()) {
            wakeLock.release();
            Log.w(getClass().getSimpleName(), "Release WakeLock");
        }

        if (wifiLock == null) {
            return;
        }

        if (awake && !wifiLock.isHeld()) {
            wifiLock.acquire();
            Log.w(getClass().getSimpleName(), "Acquire WifiLock");
        } else if (!awake && wifiLock.isHeld()) {
            wifiLock.release();
            Log.w(getClass().getSimpleName(), "Release WifiLock");
        }
    }

    // Listener for media is paused, stopped, or started
    private AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // A permanent loss stops the player, resets it and stops the service. A transient
                // loss pauses while keeping focus, so a later gain resumes through play(). Ducking
                // drops the volume to 0.1 while playing, and a gain sets it back to 1.
                public void onAudioFocusChange(int focusChange) {
                    Log.d(getClass().getSimpleName(), "onAudioFocusChange = " + focusChange);

                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (isPlaying()) {
                                stop();
                                reset();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Stop / Pause Playback
                            pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (isPlaying()) {
                                exoPlayer.setVolume(0.1f);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            play();

                            if (exoPlayer != null) {
                                exoPlayer.setVolume(1f);
                            }
                            break;
                    }
                }
            };

    /**
     * Each start command rebuilds the handler and reloads from the intent. Any exception,
     * including the null intent that START_STICKY can deliver after the system restarts the
     * service, is only printed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle the message in the service
        // within this handler
        serviceHandler = new Handler();
        // Created here, on the thread that runs onStartCommand; the metadata task posts
        // notification refreshes to it.
        sharedInstance = this;

        try {

            // Get the URL from intent
            String URL = intent.getStringExtra("url");

            // Check to retrieve metadata
            bRetrieveMetadata = intent.getBooleanExtra("metadata", false);

            // Check to show notification controls
            bShowNotificationControls = intent.getBooleanExtra("notification_controls", true);

            // Is the mini player open
            bPlayerOpen = intent.getBooleanExtra("mini_player", false);

            // Loading happens only after all three flags are read, because loadTrackURL uses
            // bShowNotificationControls and updateMetadata uses bRetrieveMetadata.
            loadTrackURL(URL);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Tears down in order: stop polling, drop the locks and focus, release the session, detach the
     * connector and notification manager, then release the player.
     */
    @Override
    public void onDestroy() {

        if (timerMeta != null) {
            timerMeta.cancel();
        }
        stayAwake(false);
        if (am != null) {
            am.abandonAudioFocus(afChangeListener);
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null, null);
        }

        if (playerNotificationManager != null) {
            playerNotificationManager.setPlayer(null);
        }

        if (exoPlayer != null) {
            exoPlayer.release();
        }

        // Set to null
        exoPlayer = null;

        super.onDestroy();
    }

    // Periodically refreshes the stream metadata and passes the title to the delegate
    private class MetadataRetrieverTask extends TimerTask {
        /**
         * Runs on the Timer thread. It refreshes the metadata, stores the title in the controller,
         * tells the delegate, and posts the notification refresh to serviceHandler.
         */
        @Override
        public void run() {

            // Only while metadata updates are enabled
            if (bRetrieveMetadata && bUpdateMetadata) {

                try {
                    // A failed refresh is only printed; the stream title is still read below.
                    metaRetriever.refreshMeta();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (MediaPlayerController.getInstance().getDelegate() != null && metaRetriever != null) {
                        final String streamTitle = metaRetriever.getStreamTitle();
                        Log.i(getClass().getSimpleName(), "Stream Title: " + streamTitle);
                        MediaPlayerController.getInstance().setMediaTitle(streamTitle);
                        MediaPlayerController.getInstance().getDelegate().updateMetadata(streamTitle);

                        // Posted so the notification refresh runs on the handler's thread rather
                        // than on the Timer thread.
                        serviceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateNotification();
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(getClass().getSimpleName(), "Metadata: Stop checking for Metadata");

                // Once polling is disabled, the task cancels its own timer, so no further ticks
                // run.
                if (timerMeta != null) {
                    timerMeta.cancel();
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so the connection above can reach it but code outside the package
         * cannot.
         */
        MediaPlayerService getService() {
            // Return this instance of the service so clients can call public methods
            return MediaPlayerService.this;
        }
    }
}
