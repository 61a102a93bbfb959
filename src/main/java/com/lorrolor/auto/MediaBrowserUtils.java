/*
 * Drives a MediaPlayer on behalf of a MediaSession. HandlePlay records the chosen track in static
 * state, publishes metadata and playback states built by BuildState, and starts asynchronous
 * preparation whose listeners later report playing, duration or error. The static fields are
 * shared by every caller and read back through the getters. bPrepared goes false when HandlePlay
 * gets a player or an error occurs, and true once the player is prepared. Radio tracks also start
 * a metadata retriever and are saved as the current station.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class MediaBrowserUtils {

    private static MediaMetadata CurrentMedia;

    private static int CurrentMediaIndex = 0;

    private static boolean bPrepared = false;

    public static MediaMetadata GetCurrentMedia()
    {
        return CurrentMedia;
    }

    public static int GetCurrentMediaIndex()
    {
        return CurrentMediaIndex;
    }

    public static boolean isPrepared()
    {
        return bPrepared;
    }

    /**
     * stateToAdd is the bitmask of actions the session advertises. Speed is fixed at 1.0 and the
     * position is stamped with elapsedRealtime, so controllers can extrapolate progress from it.
     */
    public static PlaybackState BuildState(long stateToAdd, int state, int position)
    {
        return new PlaybackState.Builder().setActions(stateToAdd).setState(state, position, 1.0f, SystemClock.elapsedRealtime())
                .build();
    }

    public static void HandlePlay(final Context context, final MediaSession mediaSession,
                                final MediaPlayer mediaPlayer, final MediaMetadata track,
                                final long allowableActions, final boolean moveForward)
    {
        // With no player nothing is published and the static state is left unchanged.
        if (mediaPlayer == null)
        {
            return;
        }

        if (moveForward)
        {
            mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_BUFFERING, mediaPlayer.getCurrentPosition()));
        }
        else
        {
            mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_STOPPED, mediaPlayer.getCurrentPosition()));
        }

        // while preparing, push metadata to set the new header
        mediaSession.setMetadata(track);

        CurrentMedia = track;

        bPrepared = false;

        // With moveForward false the track is only shown as stopped and recorded. The player is
        // not touched and bPrepared stays false.
        if (!moveForward)
        {
            return;
        }

        try
        {
            // reset returns the player to idle, the only state in which setDataSource is allowed,
            // whatever state the previous track left it in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.parse(track.getDescription().getMediaId()));
        }
        catch (IOException ex)
        {
            Log.e("MediaBrowserUtils", "failed to set data source", ex);
            mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_ERROR, mediaPlayer.getCurrentPosition()));
            return;
        }

        // Without a connection the error state is published, but preparation still starts, so a
        // later playing or error callback replaces it.
        if (!HasInternetConnection(context))
        {
            mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_ERROR, mediaPlayer.getCurrentPosition()));
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Now that we are prepared, update the state
                bPrepared = true;

                if (moveForward)
                {
                    mp.start();

                    mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_PLAYING, mp.getCurrentPosition()));
                }
                else
                {
                    mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_PAUSED, mp.getCurrentPosition()));
                }

                // Registered only once prepared. For non-radio tracks, each update with a positive
                // duration republishes the track's metadata with that duration added.
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {

                        if (RadioMediaHelper.IsRadioMetadata(track)) {
                            // We can't handle duration on buffering updates.  May want to look into another method
                        }
                        else
                        {
                            if (mp.getDuration() > 0)
                            {
                                MediaMetadata updatedTrack = new MediaMetadata.Builder(track)
                                        .putLong(MediaMetadata.METADATA_KEY_DURATION, mp.getDuration())
                                        .build();
                                mediaSession.setMetadata(updatedTrack);
                            }
                        }
                    }
                });
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its completion listener.
                bPrepared = false;
                mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions, PlaybackState.STATE_ERROR, mp.getCurrentPosition()));
                return true;
            }
        });

        // Clears the buffering listener left by the previous track's onPrepared, so updates for
        // this track can't republish the old track's metadata before it is prepared.
        mediaPlayer.setOnBufferingUpdateListener(null);

        // prepareAsync returns at once, so the listeners above must already be set, since they
        // deliver its result.
        mediaPlayer.prepareAsync();

        // Radio tracks start fetching stream metadata and are saved as the current station; any
        // other track calls CancelMetadataRetrieverTask instead.
        if (RadioMediaHelper.IsRadioMetadata(track))
        {
            RadioMediaHelper.StartMetadataRetrieverTask(track.getDescription().getMediaId(), mediaSession, context);
            RadioMediaHelper.saveCurrentStation(context, track);
        }
        else
        {
            RadioMediaHelper.CancelMetadataRetrieverTask();
        }
    }

    /**
     * True only for an active network that is both available and connected; a missing
     * ConnectivityManager counts as offline.
     */
    private static boolean HasInternetConnection(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null)
        {
            return false;
        }

        // The following uses the deprecated method of getting active info
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }
}
