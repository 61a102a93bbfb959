/*
 * Plays the radio station through the mini player from start to finish, with RealTimeAudioTrack
 * shadowing the device's audio output. The test fills the radio feed singleton and the player's
 * FeedAccount as the station list would, builds a BVActivity with the mini-player layout, and then
 * loads the player. Loading collapses the panel and requests the MediaPlayerService, which the
 * test builds from the captured intent. The title first shows the station and later the track from
 * the stream, the button toggles playback, and tapping the bar opens MusicPlayerActivity.
 * PlayerTestSupport.await advances the main looper's clock while waiting, and stopPlayer releases
 * the singleton-held service after the test.
 */
package com.lorrolor;

import static com.lorrolor.PlayerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MiniPlayerTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    @Test
    public void playsTheStationShowsItsTitleTogglesAndOpensTheFullPlayer() {
        // The station list, as the radio list tab leaves it, with its station picked for the mini player
        com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[]{"Lorrolor Radio"});
        // Title, stream and picture arrays run in parallel by index, and each here holds one
        // station at index 0.
        com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[]{"https://www.media-host.example/stream/live"});
        com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[]{""});
        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_LISTENLIVE);
        // Index 0 picks the only station set above.
        FeedAccount.getInstance().setSelectionIndexPlayer(0);

        // A screen with the mini player, laid out as MainActivity and SearchActivity do it
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        activity.setContentView(R.layout.view_with_mini_player);
        SlidingUpPanelLayout panelLayout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // Puts a plain FrameLayout at index 0 as the main content, before the panel's own views
        // from the layout.
        panelLayout.addView(new FrameLayout(activity), 0);
        activity.initMiniPlayer();
        // Before anything is loaded, the panel stays hidden.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panelLayout.getPanelState());

        // With these arguments the panel collapses and a start of the player service is requested
        // on the application.
        activity.loadMiniPlayer(true, false);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panelLayout.getPanelState());
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records service starts, so the test builds the service from the
        // captured intent and delivers a single start command itself.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1).get();
        TextView title = (TextView) activity.findViewById(R.id.miniPlayerTitleTextView);
        // Right after loading, the title is the station name. Once the stream plays, it changes to
        // the track title that is awaited below.
        assertEquals("Lorrolor Radio", title.getText().toString());
        await(service::isPlaying);
        assertTrue(service.isPlayerOpen());

        await(() -> title.getText().toString().equals("The Lorrolors - Winter Song"));

        activity.findViewById(R.id.miniPlayerPlayPauseButton).performClick();
        await(() -> !service.isPlaying());
        activity.findViewById(R.id.miniPlayerPlayPauseButton).performClick();
        await(service::isPlaying);

        // Tapping the bar starts the full player but leaves the panel collapsed, and the activity
        // stays the controller's delegate.
        activity.findViewById(R.id.miniPlayer).performClick();
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panelLayout.getPanelState());
        assertEquals(activity, MediaPlayerController.getInstance().getDelegate());
    }
}
