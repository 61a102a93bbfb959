/*
 * Covers MusicListingActivity for each owner source: SoundCloud, an RSS feed, Mixcloud, Audiomack
 * and JSON feeds. It also covers empty, unreadable and offline feeds, a header image that arrives
 * late, and a show feed read straight through RetrieveJsonFeedTask. open writes the owner's source
 * and account into default shared preferences, builds the activity and keeps its controller in
 * listing so later steps can pause, resume or destroy the screen. titles waits for real rows and
 * reads their titles; play taps a row, starts the requested MediaPlayerService by hand and waits
 * until it plays. Before each test every FeedAccount cache used here is cleared, and the player is
 * stopped after each.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;

import contentserver.ContentServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** The "music" list of each of the owner's sources, on the app's own list screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MusicListingTest {

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    @Before
    public void forgetLoadedLists() {
        // Every cache key that a test here loads is cleared; a new test that loads another list
        // needs its key added here, or it may read a list left by an earlier test.
        FeedAccount.getInstance().setScTrackArray(null);
        FeedAccount.getInstance().setAmTrackArray(null);
        FeedAccount.getInstance().setAmTrackArrayDict("https://api.mixcloud.com/lorrolor/cloudcasts/", null);
        FeedAccount.getInstance().setAmTrackArrayDict("https://www.media-host.example/json/musicfeed/1001-lorrolor.json", null);
        FeedAccount.getInstance().setFeedArrayDict("https://www.media-host.example/rss/podcast.xml", null);
    }

    /**
     * Controller of the screen opened last; tests that pause, resume or destroy the screen act
     * through it, so open must have run first.
     */
    private static ActivityController<MusicListingActivity> listing;

    private static MusicListingActivity open(String audioSource, String key, String value) {
        // commit writes synchronously, so the activity built next reads the source and account
        // just stored; only the one given account key is written.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_AUDIOSOURCE", audioSource).putString(key, value).commit();
        listing = Robolectric.buildActivity(MusicListingActivity.class).setup();
        return listing.get();
    }

    /** The titles the list shows, once it shows some (a feed's list can show the empty row while it loads). */
    private static List<String> titles(MusicListingActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.musicListView);
        // The wait also needs row 0 to have a title view, because the empty row is a bare text
        // view without one and would otherwise be read as a title row.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView) != null);
        List<String> titles = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, and the list may have
        // only one row.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView)).getText().toString());
        return titles;
    }

    /** Taps a row; the mini player plays it: returns the service it started, once it plays. */
    private static MediaPlayerService play(MusicListingActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.musicListView);
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        TestSupport.await(() -> app.peekNextStartedService() != null);
        // The service is not run by Robolectric itself; it is created from the queued intent with
        // start id 1, and the helper blocks until playback begins.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        PlayerTestSupport.await(service::isPlaying);
        return service;
    }

    private static String miniPlayerTitle(MusicListingActivity activity) {
        return ((TextView) activity.findViewById(R.id.miniPlayerTitleTextView)).getText().toString();
    }

    @Test
    public void soundCloudListsTheOwnersTracksAndPlaysOne() {
        MusicListingActivity activity = open("1", "OWNER_SOUNDCLOUD", "lorrolor");
        // SoundCloud rows come back in this order: the first track, then the second.
        assertEquals(List.of("First Snow", "Lanterns"), titles(activity));

        assertEquals("https://soundcloud.com/streams/30001", play(activity, 0).getCurrentURL());
        // The mini player shows the title of the row that was tapped.
        assertEquals("First Snow", miniPlayerTitle(activity));
    }

    @Test
    public void rssFeedListsItsEpisodesPlaysOneAndMovesOnToTheNextWhenItEnds() {
        MusicListingActivity activity = open("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/podcast.xml");
        // Session 2 is listed above Session 1, so row 0 is the newer session.
        assertEquals(List.of("Session 2: Winter Songs", "Session 1: Opening Night"), titles(activity));

        MediaPlayerService service = play(activity, 0);
        assertEquals("https://www.media-host.example/audio/podcast/session-2.wav", service.getCurrentURL());
        assertEquals("Session 2: Winter Songs", miniPlayerTitle(activity));

        // Seeking to half a second before the end makes the episode finish soon. The app then
        // queues a new service start for the next episode, and only that intent's url extra is
        // read, without running it.
        service.seekTo((int) service.getDuration() - 500);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        PlayerTestSupport.await(() -> app.peekNextStartedService() != null);
        assertEquals("https://www.media-host.example/audio/podcast/session-1.wav", app.getNextStartedService().getStringExtra("url"));
        // The mini player has already moved to the next episode's title.
        assertEquals("Session 1: Opening Night", miniPlayerTitle(activity));
    }

    @Test
    public void theMiniPlayerOpensTheFullPlayerOnItsTrackAndFollowsItToTheNext() {
        MusicListingActivity activity = open("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/podcast.xml");
        titles(activity);
        MediaPlayerService service = play(activity, 0);

        // Clicking the mini player queues an activity start, which is replayed into a real
        // MusicPlayerActivity.
        activity.findViewById(R.id.miniPlayer).performClick();
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Session 2: Winter Songs", ((TextView) player.findViewById(R.id.titleTextViewPlayer)).getText().toString());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Opening the full player on the track already playing queues no new service start.
        assertNull(app.getNextStartedService());

        // Next in the full player, then back to the list: the mini player shows the track that plays now
        player.findViewById(R.id.nextButton).performClick();
        // The next button only queues a start intent; the test delivers it to the running service
        // with start id 2.
        service.onStartCommand(app.getNextStartedService(), 0, 2);
        player.finish();
        // Pausing then resuming the list runs its resume path, where the mini player picks up the
        // current track.
        listing.pause().resume();
        assertEquals("Session 1: Opening Night", miniPlayerTitle(activity));
    }

    @Test
    public void mixcloudListsTheOwnersCloudcastsAndHandsATappedOneToMixcloud() {
        MusicListingActivity activity = open("4", "OWNER_MIXCLOUD", "lorrolor");
        assertEquals(List.of("Winter Warmup Mix", "Late Night Session"), titles(activity));

        ListView list = (ListView) activity.findViewById(R.id.musicListView);
        // A Mixcloud tap starts no service. It opens MusicPlayerActivity and leaves the Mixcloud
        // account type and the row index 1 in FeedAccount for the player to read.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(FeedAccount.AccountType.AT_MIXCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());

        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, full).setup().get();
        // The player, once set up, itself starts an ACTION_VIEW intent for the cloudcast's web
        // page.
        Intent mix = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mix.getAction());
        assertEquals("https://www.mixcloud.com/lorrolor/late-night-session/", mix.getDataString());
    }

    @Test
    public void audiomackListsTheOwnersUploadsAndPlaysOne() {
        MusicListingActivity activity = open("6", "OWNER_AUDIOMACK", "lorrolor");
        List<String> titles = titles(activity);
        // Only the first page of 20 uploads is listed; row 1 is the mixtape row that
        // MixtapeActivityTest opens.
        assertEquals(20, titles.size());
        assertEquals("City Lights Mixtape", titles.get(1));

        assertEquals("https://www.audiomack.com/streams/morning-light", play(activity, 0).getCurrentURL());
        assertEquals("Morning Light", miniPlayerTitle(activity));
    }

    @Test
    public void refreshLoadsTheListAgain() {
        MusicListingActivity activity = open("6", "OWNER_AUDIOMACK", "lorrolor");
        titles(activity);
        // The array instance is kept so the wait below can tell a reloaded list from the cached
        // one; refresh must replace it with a new object, even if the contents are equal.
        JSONArray loaded = FeedAccount.getInstance().getAmTrackArray();

        ((MusicListingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).refresh();
        // Compared by reference, so a reload that returns identical tracks still counts as long as
        // the array is new.
        TestSupport.await(() -> FeedAccount.getInstance().getAmTrackArray() != null && FeedAccount.getInstance().getAmTrackArray() != loaded);
        assertEquals(20, ((ListView) activity.findViewById(R.id.musicListView)).getAdapter().getCount());
    }

    @Test
    public void jsonFeedListsItsTracksAndPlaysOne() {
        MusicListingActivity activity = open("7", "OWNER_MUSICFEED", "https://www.media-host.example/json/musicfeed/1001-lorrolor.json");
        assertEquals(List.of("Harbour Lights", "Northern Road"), titles(activity));

        // Row 1 is played here, not row 0, to show the tapped row's own audio address is used.
        assertEquals("https://www.media-host.example/audio/jsonfeed/jf-102.wav", play(activity, 1).getCurrentURL());
        assertEquals("Northern Road", miniPlayerTitle(activity));

        // kept for search and saved music as JSON-feed tracks (source 7)
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        try (Cursor tracks = db.rawQuery("SELECT audioSource FROM Tracks WHERE trackId = 'jf-102'", null)) {
            assertTrue(tracks.moveToFirst());
            assertEquals("7", tracks.getString(0));
        }
        db.close();
    }

    @Test
    public void aFeedWithNoTracksShowsTheEmptyRow() {
        MusicListingActivity activity = open("7", "OWNER_MUSICFEED", "https://www.media-host.example/json/musicfeed/empty.json");
        ListView list = (ListView) activity.findViewById(R.id.musicListView);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The empty row is a bare TextView rather than a track row, so it is cast directly instead
        // of searched for a title view.
        assertEquals("No tracks available", ((TextView) list.getAdapter().getView(0, null, list)).getText());
    }

    @Test
    public void aFeedThatCannotBeReadShowsTheNetworkError() {
        MusicListingActivity activity = open("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/missing.xml");
        // Reading the feed fails asynchronously, so the test waits for the dialog, then checks
        // that the progress bar was hidden too.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listProgressBar).getVisibility());
    }

    @Test
    public void withoutAConnectionItSaysSoAndLoadsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The No Connection dialog is already
        // up when setup returns, without any wait, and no adapter is ever set on the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MusicListingActivity activity = open("6", "OWNER_AUDIOMACK", "lorrolor");
        assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(((ListView) activity.findViewById(R.id.musicListView)).getAdapter());
    }

    @Test
    public void anRssEpisodeWithoutADateIsListedWithTheOthers() {
        MusicListingActivity activity = open("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/rehearsals.xml");
        // Both rehearsals appear, including the one that has no date.
        assertEquals(List.of("Rehearsal 2", "Rehearsal 1"), titles(activity));
    }

    @Test
    public void aHeaderImageThatArrivesAfterTheListClosedIsLeftAlone() {
        MusicListingActivity activity = open("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/podcast.xml");
        titles(activity);
        MusicListingFragment fragment = (MusicListingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ImageView header = (ImageView) activity.findViewById(R.id.logoImageView);

        // a newer header is named, then the list closes while its image comes down
        fragment.new RefreshHeaderTask(fragment).onPostExecute("https://www.media-host.example/images/share.png");
        listing.pause().stop().destroy();
        TestSupport.await(() -> header.getDrawable() != null);
    }

    @Test
    public void aShowsFeedListsTheEpisodesThatHaveAudio() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This Resources subclass answers R.string.username with another show name and defers
        // every other id, so the task reads a different owner without changing the app's
        // resources.
        Resources show = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.username ? "sampleshow" : super.getString(id);
            }
        };
        // The wrapper hands out those resources and passes everything else through to the
        // application.
        Context owner = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return show;
            }
        };
        // doInBackground is called directly on the test thread, skipping the task's own threading;
        // only one episode is expected back, the one with audio.
        JSONArray episodes = new RetrieveJsonFeedTask(null, owner, "show", null, 1).doInBackground("https://www.media-host.example/json/musicfeed/sampleshow.json");
        assertEquals(1, episodes.length());
        assertEquals("Show 11: Winter Guests", episodes.getJSONObject(0).getString("title"));
    }

    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() {
        // Two rounds with fresh activities: each list's first row must carry its own activity as
        // its context, not the first screen's.
        for (int i = 0; i < 2; i++) {
            MusicListingActivity activity = open("1", "OWNER_SOUNDCLOUD", "lorrolor");
            titles(activity);
            ListView list = (ListView) activity.findViewById(R.id.musicListView);
            assertSame(activity, list.getAdapter().getView(0, null, list).getContext());
        }
    }
}
