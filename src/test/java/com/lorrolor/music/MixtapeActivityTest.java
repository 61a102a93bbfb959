/*
 * Drives the path from a music list to an album's songs and then to playback, with
 * RealTimeAudioTrack shadowing audio output and a content server started once for the class. The
 * test clears the cached Audiomack list and writes owner preferences before MusicListingActivity
 * is built, so the list is loaded for that owner. A tap on the second row must start
 * MixtapeActivity; that intent is replayed into a real MixtapeActivity, whose second song is
 * tapped. The service the tap requested is then started by hand, and the player is stopped after
 * each test.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** An album in a music list opens the album's songs; a tapped song plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MixtapeActivityTest {

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void anAlbumOpensItsSongsAndATappedSongPlays() {
        // FeedAccount.getInstance() is shared by every test, so its track list is set to null and
        // this test starts with nothing loaded.
        FeedAccount.getInstance().setAmTrackArray(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_AUDIOSOURCE", "6").putString("OWNER_AUDIOMACK", "lorrolor").commit();
        MusicListingActivity activity = Robolectric.buildActivity(MusicListingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.musicListView);
        // The adapter only appears after the list loads asynchronously, so the test polls for it
        // before reading rows.
        TestSupport.await(() -> list.getAdapter() != null);

        // performItemClick needs a row view, so one is built from the adapter for position 1, the
        // album row; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MixtapeActivity.class.getName(), intent.getComponent().getClassName());

        MixtapeActivity mixtape = Robolectric.buildActivity(MixtapeActivity.class, intent).setup().get();
        assertEquals("City Lights Mixtape", ((TextView) mixtape.findViewById(R.id.mixtapeTitleTextView)).getText());
        ListView songs = (ListView) mixtape.findViewById(R.id.mixtapeListView);
        assertEquals(2, songs.getAdapter().getCount());
        assertEquals("City Lights Outro", ((TextView) songs.getAdapter().getView(1, null, songs).findViewById(R.id.titleTextView)).getText());

        songs.performItemClick(songs.getAdapter().getView(1, null, songs), 1, 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        TestSupport.await(() -> app.peekNextStartedService() != null);
        // Robolectric does not run a started service on its own, so the queued intent is taken
        // from the shadow application and used to create the service and deliver a start command
        // with start id 1.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("https://www.audiomack.com/streams/city-lights-outro", service.getCurrentURL());
        // Playback starts asynchronously, so the mini player's title is checked only after the
        // service reports that it is playing.
        PlayerTestSupport.await(service::isPlaying);
        assertEquals("City Lights Outro", ((TextView) mixtape.findViewById(R.id.miniPlayerTitleTextView)).getText());
    }
}
