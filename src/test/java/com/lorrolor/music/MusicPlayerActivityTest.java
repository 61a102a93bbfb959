/*
 * Drives MusicPlayerActivity over a two-episode podcast list placed straight into FeedAccount,
 * with the first episode picked as the music tabs would leave it. The test checks the title and
 * author shown and starts the requested MediaPlayerService by hand. It then toggles pause and
 * play, moves to the next episode, and expects next on the last episode to start nothing.
 * startedService reuses the service MediaPlayerController already holds when there is one, so
 * later start intents reach the same instance the test's assertions use. A content server is
 * started once for the class, and the player is stopped after each test.
 */
package com.lorrolor.music;

import static com.lorrolor.PlayerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MusicPlayerActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    /**
     * Builds one feed item under the keys this test relies on: title for the title line,
     * itunes:author for the artist line, and media:url for the audio address.
     */
    private static Map<String, String> episode(String title, String url) {
        Map<String, String> item = new HashMap<>();
        item.put("title", title);
        item.put("itunes:author", "The Lorrolors");
        item.put("media:url", url);
        return item;
    }

    /** Starts the service the activity started, as the system would. */
    private static MediaPlayerService startedService() {
        // Takes and consumes the next queued start intent, and fails unless it targets
        // MediaPlayerService, so each call handles exactly one start.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        // Reusing the controller's instance means the second call in the test delivers to the same
        // service held in the test's local, whose URL is then checked.
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (service == null) {
            service = Robolectric.buildService(MediaPlayerService.class, intent).create().get();
        }
        // onStartCommand is called directly, always with start id 1.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void showsTheSelectedTrackPlaysPausesAndMovesToTheNext() {
        // A podcast list, as the music tabs leave it, with its first episode picked
        List<Map<String, String>> items = new ArrayList<>();
        items.add(episode("Episode One", "https://www.media-host.example/audio/episode1.wav"));
        items.add(episode("Episode Two", "https://www.media-host.example/audio/episode2.wav"));
        // The feed URL and the item list use the same key, so the list stored here is the one for
        // the current feed.
        FeedAccount.getInstance().setFeedURL("https://www.media-host.example/rss/podcast.xml");
        FeedAccount.getInstance().setFeedArrayDict("https://www.media-host.example/rss/podcast.xml", items);
        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_MUSICFEED);
        // The player's selection index starts at 0; getSelectionIndex is checked later to follow
        // the player as it moves.
        FeedAccount.getInstance().setSelectionIndexPlayer(0);

        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent().putExtra("accttype", "").putExtra("btnBack", "Music").putExtra("origin", "MusicListingFragment")).setup().get();
        MediaPlayerService service = startedService();

        // Title and author come from the first item, and the service must be loading its audio
        // address.
        assertEquals("Episode One", ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).getText().toString());
        assertEquals("The Lorrolors", ((TextView) activity.findViewById(R.id.artistTextViewPlayer)).getText().toString());
        assertEquals("https://www.media-host.example/audio/episode1.wav", service.getCurrentURL());
        await(service::isPlaying);
        assertEquals(0, FeedAccount.getInstance().getSelectionIndex());

        // Each click toggles playback, and the state changes asynchronously, so each toggle is
        // awaited before the next click.
        activity.findViewById(R.id.playPauseButton).performClick();
        await(() -> !service.isPlaying());
        activity.findViewById(R.id.playPauseButton).performClick();
        await(service::isPlaying);

        activity.findViewById(R.id.nextButton).performClick();
        // The next click only queues a start; delivering it is what switches the service to
        // episode two.
        startedService();
        assertEquals("Episode Two", ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).getText().toString());
        assertEquals("https://www.media-host.example/audio/episode2.wav", service.getCurrentURL());
        await(service::isPlaying);
        assertEquals(1, FeedAccount.getInstance().getSelectionIndex());

        // The last track: next has nowhere to go
        activity.findViewById(R.id.nextButton).performClick();
        // On the last episode, next queues no service start, and the current episode keeps
        // playing.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(service.isPlaying());
    }
}
