/*
 * Drives the search screen against the content server and the app's own stored tables. Two tests
 * first fill those tables by loading the music and video tabs through the app's real tasks. Each
 * test then opens the screen, types into its toolbar search view, and waits until the list's
 * adapter is replaced and visible before reading rows. State is shared across tests: the static
 * activity field set by open(), the feed account singletons reset before each test, and the player
 * and owner strings cleared after each.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicListingActivity;
import com.lorrolor.music.RetrieveAudioMackTask;
import com.lorrolor.video.YoutubeActivity;
import com.lorrolor.video.YoutubeListActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/* SearchActivity (MainActivity's search menu): the local Tracks and Videos tables, or the owner's search service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class SearchActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * Resets the video account singleton's channel id and first-load flag, which would otherwise
     * keep whatever an earlier test left.
     */
    @Before
    public void ownerPlaylist() {
        com.lorrolor.video.FeedAccount.getInstance().setChannelID("");
        com.lorrolor.video.FeedAccount.getInstance().setFirstLoad(true);
    }

    /**
     * Stops any player service a clicked row started and drops owner string overrides, so neither
     * leaks into the next test.
     */
    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
        OwnerStrings.reset();
    }

    /** The music and video tabs' lists, loaded by the app's own code, which fills the Tracks, Songs and Videos tables. */
    private static void loadTabs() {
        // A bare activity is enough as the context the music task needs; its callback fills the
        // one-slot array when the track JSON arrives.
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray[] tracks = new JSONArray[1];
        new RetrieveAudioMackTask((key, json, title) -> tracks[0] = json, tab, "lorrolor", "5", null, 1)
                .execute(FeedAccount.getInstance().getAudioMackTracksURL("lorrolor", 1));
        TestSupport.await(() -> tracks[0] != null);
        // Building the video list screen runs its own load. Waiting for all 50 rows the server's
        // feed yields means that load has finished filling the stored videos.
        ListView videos = Robolectric.buildActivity(YoutubeListActivity.class).setup().get().findViewById(R.id.listView);
        TestSupport.await(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 50);
    }

    private static SearchActivity activity;

    /**
     * Builds a fresh search screen and stores it in the static field that search() and the tests
     * read. It lets 100 ms of main-looper time pass before reading the toolbar menu, then returns
     * the menu's search view.
     */
    private static SearchView open() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbarCommon)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Types (or submits) a query and waits for the list it brings. */
    private static ListView search(SearchView searchView, String query, boolean submit) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The wait below needs the adapter to differ from this one, so every search must install a
        // new adapter or the wait times out after 20 s.
        ListAdapter before = list.getAdapter();
        searchView.setQuery(query, submit);
        TestSupport.await(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The rows as they show: a header or placeholder row's text, else the row's title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh, with no recycled view, so the text read is what the
            // adapter produces now. Header and placeholder rows must be TextViews themselves; a
            // row with neither a title view nor that type makes the cast throw.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.titleTextView);
            rows.add((title != null ? title : (TextView) row).getText().toString());
        }
        return rows;
    }

    @Test
    public void findsTracksAndVideosLocallyAndPlaysOrOpensThem() {
        loadTabs();
        SearchView searchView = open();

        // Typed, not submitted, so only the local tables are searched. "light" matches four track
        // titles whatever their case, and no video.
        ListView list = search(searchView, "light", false);
        List<String> expected = List.of("Results", "Morning Light", "Northern Lights", "City Lights Intro", "City Lights Outro", "Videos", "No videos found");
        // Polled until equal, because the wait in search() returns as soon as the first new
        // adapter is visible.
        TestSupport.await(() -> rows(list).equals(expected));
        // Position 1 is the first track under the Results header; clicking it starts the player
        // service rather than an activity.
        shadowOf(list).performItemClick(1);
        Intent[] started = new Intent[1];
        // The assignment inside the condition stores the intent on the first poll that finds one.
        // Later polls short-circuit on it, since getNextStartedService() removes what it returns.
        TestSupport.await(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Intent intent = started[0];
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        assertEquals("search", FeedAccount.getInstance().getJsonKeyPlayer());
        assertEquals("https://www.audiomack.com/streams/morning-light", intent.getStringExtra("url"));

        // No music matches this query, so the music section shows its placeholder and two videos
        // follow; position 3 below is the first video.
        ListView videos = search(searchView, "interview #1", false);
        TestSupport.await(() -> rows(videos).equals(List.of("Results", "No music found", "Videos", "Artist Interview #11", "Artist Interview #10")));
        shadowOf(videos).performItemClick(3);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, video).setup().get();
        // The video screen loads the embed address built from the row's video id, with autoplay
        // on.
        assertEquals("https://www.youtube.com/embed/lorrolor053?autoplay=1", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aPodcastEpisodeAMusicTabStoredPlaysItsOwnStream() {
        // Clears the music account's cached list for this feed and stores owner preferences naming
        // source "3" with this feed. The music tab then loads the two episodes from the server,
        // and search finds them.
        String podcast = "https://www.media-host.example/rss/podcast.xml";
        FeedAccount.getInstance().setFeedArrayDict(podcast, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_AUDIOSOURCE", "3").putString("OWNER_MUSICFEED", podcast).commit();
        ListView episodes = Robolectric.buildActivity(MusicListingActivity.class).setup().get().findViewById(R.id.musicListView);
        TestSupport.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 2);

        ListView list = search(open(), "opening night", false);
        TestSupport.await(() -> rows(list).equals(List.of("Results", "Session 1: Opening Night", "Videos", "No videos found")));
        shadowOf(list).performItemClick(1);
        // peek waits without consuming, so getNextStartedService() below still returns the same
        // intent.
        TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals("https://www.media-host.example/audio/podcast/session-1.wav",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void noMatchShowsNoResultsAndAnEmptiedQueryHidesThem() {
        loadTabs();
        SearchView searchView = open();
        // A query matching nothing in either table collapses both sections into a single "No
        // results" row.
        ListView list = search(searchView, "zzz", false);
        TestSupport.await(() -> rows(list).equals(List.of("No results")));

        // Checked without waiting, so the list must already be hidden once the empty text is set.
        searchView.setQuery("", false);
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void searchesTheOwnersSearchServiceAndOpensAnAlbum() {
        // With a search service address set, a submit queries the server instead of the local
        // tables; with the mixtape flag on, the clicked result opens the mixtape screen.
        OwnerStrings.set(R.string.searchURL, "https://www.media-host.example/svc/search?q=");
        OwnerStrings.set(R.string.bMixtapeList, "Y");
        SearchView searchView = open();

        // typing alone doesn't search the service: submitting does
        searchView.setQuery("city", false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listView).getVisibility());
        ListView list = search(searchView, "city", true);
        // Read once, not polled, because search() already waited for the new adapter; the Videos
        // header has no rows under it.
        assertEquals(List.of("Results", "City Lights Mixtape", "Videos"), rows(list));
        // The loading dialog shown for the submit must be closed by the time the rows show.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MixtapeActivity.class.getName(), intent.getComponent().getClassName());
        // The service results are kept in the music account under this key, and the first one is
        // the clicked album.
        assertEquals("City Lights Mixtape", FeedAccount.getInstance().getAmTrackArrayDict("searchmixtapes").optJSONObject(0).optString("title"));

        // A second submit with no match reuses the same search view and list.
        assertEquals(List.of("No results"), rows(search(searchView, "nothing like it", true)));
    }

    /**
     * One video in the shape the completion callbacks take: an id and a title.
     */
    private static final String VIDEOS = "[{\"videoid\":\"lorrolor053\",\"title\":\"Artist Interview #11\"}]";

    @Test
    public void videosFoundBeforeTheMusicListUnderNoMusicYet() throws Exception {
        open();
        // Calls the video completion directly, before any music search has finished, so the music
        // section must show its placeholder.
        activity.searchVideosComplete(new JSONArray(VIDEOS), "interview");
        assertEquals(List.of("Results", "No music found", "Videos", "Artist Interview #11"), rows((ListView) activity.findViewById(R.id.listView)));
    }

    @Test
    public void theSearchTabListsVideosFoundBeforeTheMusicAndEndsItsLoadingDialog() throws Exception {
        // The same results in the search tab fragment label the first section "Music" rather than
        // "Results".
        SearchFragment search = searchTab();
        ListView list = search.getView().findViewById(R.id.listView);
        search.searchVideosComplete(new JSONArray(VIDEOS), "interview");
        assertEquals(List.of("Music", "No music found", "Videos", "Artist Interview #11"), rows(list));

        // The submit shows the loading dialog at once; the no-match result must then dismiss it.
        search.onQueryTextSubmit("zzz");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.await(() -> rows(list).equals(List.of("No results")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static SearchFragment searchTab() {
        BVActivity host = Robolectric.buildActivity(BVActivity.class).setup().get();
        SearchFragment search = new SearchFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        return search;
    }

    /**
     * Two rounds build two screens and two fragments. The last ones' rows must be inflated with
     * their own activity, so a context kept from the first round fails the identity checks.
     */
    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() throws Exception {
        SearchFragment search = null;
        for (int i = 0; i < 2; i++) {
            open();
            activity.searchVideosComplete(new JSONArray(VIDEOS), "interview");
            search = searchTab();
            search.searchVideosComplete(new JSONArray(VIDEOS), "interview");
        }
        ListView list = activity.findViewById(R.id.listView);
        // getView with no recycled view inflates a new row, and that row's context shows which
        // context the adapter holds.
        assertSame(activity, list.getAdapter().getView(0, null, list).getContext());
        list = search.getView().findViewById(R.id.listView);
        assertSame(search.getActivity(), list.getAdapter().getView(0, null, list).getContext());
    }
}
