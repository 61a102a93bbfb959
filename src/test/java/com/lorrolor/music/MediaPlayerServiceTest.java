/*
 * Robolectric tests of MediaPlayerService playing a live stream from the ContentServer, with
 * RealTimeAudioTrack as a shadow. A Recorder set as the controller's delegate collects the
 * playback callbacks, and await polls until a condition holds. The tests follow play, pause,
 * becoming noisy and stop. They also check the wake lock and audio focus, and use reflection on
 * private fields to check that the first player is released and the title timer is cancelled on
 * destroy.
 */
package com.lorrolor.music;

import static com.lorrolor.PlayerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.lorrolor.BecomingNoisyReceiver;
import com.lorrolor.PlayerTestSupport;
import com.lorrolor.RealTimeAudioTrack;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaPlayerServiceTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    /** Records what the service tells the screen that plays through it. */
    static class Recorder implements MediaPlayerService.MediaPlayerServiceDelegate {
        final List<String> events = new ArrayList<>();
        /**
         * Volatile, so a title written on another thread is seen by the polling await.
         */
        volatile String title;

        public void updateMetadata(String metaText) { title = metaText; }
        public void updateDuration(long duration) { }
        public void trackStartedLoading() { events.add("loading"); }
        public void trackStartedPlaying() { events.add("playing"); }
        public void trackPaused() { events.add("paused"); }
        public void trackStopped() { events.add("stopped"); }
        public void trackEndedPlaying() { events.add("ended"); }
        public void trackError(int type, int rendererIndex, String message) { events.add("error"); }
        public void trackUpdated(int percent) { }
    }

    @Test
    public void playsTheStreamTogglesPausesWhenNoisyStopsAndHandsOnItsTitle() {
        Recorder recorder = new Recorder();
        // The delegate is set before the service starts, so the first callbacks are recorded too.
        MediaPlayerController.getInstance().setDelegate(recorder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class)
                .putExtra("url", "https://www.media-host.example/stream/live").putExtra("metadata", true);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1).get();

        // Starting the service registers it with the controller.
        assertEquals(service, MediaPlayerController.getInstance().getMediaPlayerService());
        await(service::isPlaying);
        assertTrue(recorder.events.toString(), recorder.events.contains("playing"));

        await(() -> "The Lorrolors - Winter Song".equals(recorder.title));
        // The controller reports the same title the delegate received.
        assertEquals("The Lorrolors - Winter Song", MediaPlayerController.getInstance().getMediaTitle());

        service.togglePlayPause();
        await(() -> recorder.events.contains("paused"));
        assertFalse(service.isPlaying());
        service.togglePlayPause();
        await(service::isPlaying);

        // Headphones unplugged
        new BecomingNoisyReceiver().onReceive(service, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Becoming noisy pauses playback; a toggle then resumes it.
        await(() -> !service.isPlaying());
        service.togglePlayPause();
        await(service::isPlaying);

        service.stop();
        await(() -> recorder.events.contains("stopped"));
        assertFalse(service.isPrepared());
    }

    private static final String LIVE = "https://www.media-host.example/stream/live";

    /**
     * Returns the controller rather than the service, so a test can still destroy it.
     */
    private static ServiceController<MediaPlayerService> playLive() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class).putExtra("url", LIVE).putExtra("metadata", true);
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1);
        await(controller.get()::isPlaying);
        return controller;
    }

    @Test
    public void keepsTheCpuAwakeWhilePlayingAndLetsItAndTheAudioFocusGoWhenStopped() {
        MediaPlayerService service = playLive().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Five seconds of main looper time pass, and the wake lock stays held during playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lock.isHeld());

        service.stop();
        assertFalse(lock.isHeld());
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        // The abandoned listener is the one the focus request registered, so stopping gives back
        // that same focus.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener(), audio.getLastAbandonedAudioFocusListener());
    }

    private static Object field(MediaPlayerService service, String name) throws Exception {
        // Reads a private field by name, so renaming exoPlayer or timerMeta breaks these tests.
        Field field = MediaPlayerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void aSecondTrackReleasesThePlayerOfTheFirstAndDestroyingEndsTheLockAndTheTitleTimer() throws Exception {
        ServiceController<MediaPlayerService> controller = playLive();
        MediaPlayerService service = controller.get();
        // The first player's playback thread ends once that player is released.
        Thread firstPlayer = ((SimpleExoPlayer) field(service, "exoPlayer")).getPlaybackLooper().getThread();

        service.loadTrackURL(LIVE);
        await(service::isPlaying);
        // Loading a second URL must release the first player, not just stop it.
        await(() -> !firstPlayer.isAlive());

        Timer titles = (Timer) field(service, "timerMeta");
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // java.util.Timer throws IllegalStateException on schedule once cancelled or once its
        // thread has ended, so this shows destroy ended the title timer.
        assertThrows(IllegalStateException.class, () -> titles.schedule(new TimerTask() { public void run() { } }, 0));
    }
}
