package com.lorrolor;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output: a device plays what the app writes to an AudioTrack in real time. Robolectric's
 * AudioTrack counts everything written as played at once, so a player would run through a stream in an
 * instant; this one moves the playback head with the clock while the track plays.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    /**
     * playedMs holds time from earlier plays. playingSince is -1 whenever the track isn't playing.
     */
    private long playedMs;
    private long playingSince = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        // A pause with no play in progress adds nothing.
        if (playingSince >= 0) {
            playedMs += SystemClock.uptimeMillis() - playingSince;
            playingSince = -1;
        }
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        // Flushing drops what was written, so the played time restarts from zero, and from now if
        // the track is still playing.
        playedMs = 0;
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (playingSince >= 0 ? SystemClock.uptimeMillis() - playingSince : 0);
        // The head never passes what was written. For example, 500 ms at 44100 Hz allows 22050
        // frames; the long math avoids overflow before the cast.
        return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }
}
