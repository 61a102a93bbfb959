package com.lorrolor.music;

import static com.lorrolor.PlayerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import com.lorrolor.BecomingNoisyReceiver;
import com.lorrolor.PlayerTestSupport;
import com.lorrolor.RealTimeAudioTrack;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
        MediaPlayerController.getInstance().setDelegate(recorder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class)
                .putExtra("url", "https://www.media-host.example/stream/live").putExtra("metadata", true);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1).get();

        assertEquals(service, MediaPlayerController.getInstance().getMediaPlayerService());
        await(service::isPlaying);
        assertTrue(recorder.events.toString(), recorder.events.contains("playing"));

        await(() -> "The Lorrolors - Winter Song".equals(recorder.title));
        assertEquals("The Lorrolors - Winter Song", MediaPlayerController.getInstance().getMediaTitle());

        service.togglePlayPause();
        await(() -> recorder.events.contains("paused"));
        assertFalse(service.isPlaying());
        service.togglePlayPause();
        await(service::isPlaying);

        // Headphones unplugged
        new BecomingNoisyReceiver().onReceive(service, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(() -> !service.isPlaying());
        service.togglePlayPause();
        await(service::isPlaying);

        service.stop();
        await(() -> recorder.events.contains("stopped"));
        assertFalse(service.isPrepared());
    }
}
