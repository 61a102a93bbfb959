/*
 * Stand-in for ExoPlayer's ext.mediasession.MediaSessionConnector (the extension is served only as
 * 2.19.1, which does not fit 2.14.2): keeps a MediaSessionCompat's playback state, queue and metadata
 * in step with a 2.14.2 Player, and hands the session's transport controls (play, pause, stop, seek)
 * to that player.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {

    /**
     * A fixed set of actions: unlike the library's connector, which also offers skip actions
     * through its queue navigator, this stub offers no skip to next, previous or queue item, and
     * those commands do nothing here.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO;

    private final MediaSessionCompat mediaSession;
    private final ComponentListener componentListener = new ComponentListener();
    @Nullable private Player player;
    @Nullable private TimelineQueueNavigator queueNavigator;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(componentListener, new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()));
    }

    public void setQueueNavigator(@Nullable TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    /**
     * playbackPreparer is ignored: this stub serves no prepare or play-from actions.
     */
    public void setPlayer(@Nullable Player player, @Nullable PlaybackPreparer playbackPreparer) {
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionQueue();
        invalidateMediaSessionMetadata();
    }

    public void invalidateMediaSessionQueue() {
        if (player != null && queueNavigator != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    public void invalidateMediaSessionMetadata() {
        if (player == null || queueNavigator == null || player.getCurrentTimeline().isEmpty()) {
            mediaSession.setMetadata(null);
            return;
        }
        MediaDescriptionCompat description = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        Bundle extras = description.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    builder.putString(key, (String) value);
                } else if (value instanceof android.graphics.Bitmap) {
                    builder.putBitmap(key, (android.graphics.Bitmap) value);
                }
            }
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId());
        if (description.getTitle() != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
        }
        if (description.getIconBitmap() != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap());
        }
        if (player.getDuration() != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }
        mediaSession.setMetadata(builder.build());
    }

    private void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0).build());
            return;
        }
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        if (player.getPlayerError() != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        }
        long queueItemId = queueNavigator != null ? queueNavigator.getActiveQueueItemId() : MediaSessionCompat.QueueItem.UNKNOWN_ID;
        mediaSession.setPlaybackState(builder.setActions(ACTIONS).setActiveQueueItemId(queueItemId)
                .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed, SystemClock.elapsedRealtime())
                .build());
    }

    private final class ComponentListener extends MediaSessionCompat.Callback implements Player.Listener {

        @Override
        public void onEvents(Player player, Player.Events events) {
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_POSITION_DISCONTINUITY)) {
                invalidateMediaSessionQueue();
                invalidateMediaSessionMetadata();
            }
            invalidateMediaSessionPlaybackState();
        }

        /**
         * Only sets playWhenReady: the library's connector also prepares an idle player and seeks
         * an ended one back to its start, while here an idle or ended player stays as it is.
         */
        @Override
        public void onPlay() {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStop() {
            if (player != null) {
                player.stop();
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) {
                player.seekTo(positionMs);
            }
        }
    }
}
