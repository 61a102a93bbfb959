package com.lorrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For tests that play audio (with RealTimeAudioTrack as the device's output). */
public final class PlayerTestSupport {
    private PlayerTestSupport() {
    }

    /** Like TestSupport.await, but lets the clock run meanwhile: the player's own thread keeps time by it. */
    public static void await(BooleanSupplier done) {
        // At most 1000 rounds: about 10 s of looper time and at least 20 s of real time before it
        // gives up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
        // The last check runs after the loop, so a late success still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Ends what a test left playing: the player singletons outlive the test. */
    public static void stopPlayer() {
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (service != null) {
            service.release();
        }
        // Cleared even when no service was registered, so the next test starts with none.
        MediaPlayerController.getInstance().setMediaPlayerService(null);
        MediaPlayerController.getInstance().setDelegate(null);
    }
}
