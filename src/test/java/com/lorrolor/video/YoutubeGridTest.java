/*
 * Robolectric tests for YoutubeGridFragment hosted in BVActivity with a Toolbar as its action bar.
 * The grid loads a playlist page, loads the next page when scrolled to its end, and caches each
 * playlist in a file named videos_<playlist>.xml. A tap opens YoutubeActivity, and an empty or
 * failed playlist shows a no-videos row or a Network Error dialog. host calls onPageSelected and
 * hostUnselected does not, so a grid hosted unselected shows only what it loads on its own, which
 * in one test is the cached page. FeedAccount is a shared singleton, so its channel id and name
 * are cleared before each test.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;
import com.lorrolor.OwnerStrings;
import com.lorrolor.R;
import com.lorrolor.TestSupport;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import contentserver.ContentServer;

/* The "videosgrid" tab, hosted as MainActivity hosts it, paging through the playlist on the content server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeGridTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * FeedAccount keeps its values across tests, and one test sets the channel id to "2", so both
     * values are cleared before every test.
     */
    @Before
    public void ownerPlaylist() {
        FeedAccount.getInstance().setChannelID("");
        FeedAccount.getInstance().setChannelName("");
    }

    static BVActivity host(YoutubeGridFragment fragment) {
        BVActivity activity = hostUnselected(fragment);
        fragment.onPageSelected();
        return activity;
    }

    static BVActivity hostUnselected(YoutubeGridFragment fragment) {
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void gridPagesThroughThePlaylistAndATapPlaysTheVideo() {
        BVActivity activity = host(new YoutubeGridFragment());
        GridView grid = activity.findViewById(R.id.gridView);
        // The first page gives 50 items. Selecting position 49, the last one, and idling the main
        // looper asks for the next page, which brings the count to 55.
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 50);
        assertTrue(activity.getFileStreamPath("videos_PLlorrolor.xml").exists());

        // Scrolled to its end, the grid asks for the next page
        grid.setSelection(49);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> grid.getAdapter().getCount() == 55);
        TextView last = grid.getAdapter().getView(54, null, grid).findViewById(R.id.titleTextView);
        assertEquals("Behind the Scenes #1", last.getText().toString());

        // Position 52 is the third item of the second page. The Intent it starts is used to build
        // YoutubeActivity, whose WebView must load that video's embed URL with autoplay=1.
        shadowOf(grid).performItemClick(52);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
        assertEquals("https://www.youtube.com/embed/lorrolor003?autoplay=1",
                shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyPlaylistShowsTheNoVideosRow() {
        // OWNER_PLAYLISTID chooses the playlist when no override is set. An empty playlist gives a
        // single row whose view is itself a TextView.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("OWNER_PLAYLISTID", "PLempty").commit();
        BVActivity activity = host(new YoutubeGridFragment());
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("No videos available", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
    }

    @Test
    public void theSecondGridShowsItsConfiguredPlaylist() {
        YoutubeGridFragment fragment = new YoutubeGridFragment();
        // The overrides replace the owner settings, and the cache file is named after the playlist
        // override.
        fragment.setYoutubeOverride("lorrolorstudio");
        fragment.setPlaylistOverride("PLstudio");
        BVActivity activity = host(fragment);
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.titleTextView);
        assertEquals("Mixing the winter single", first.getText().toString());
        assertTrue(activity.getFileStreamPath("videos_PLstudio.xml").exists());

        // Opened again, before it is selected, it shows the cached page
        YoutubeGridFragment again = new YoutubeGridFragment();
        again.setYoutubeOverride("lorrolorstudio");
        again.setPlaylistOverride("PLstudio");
        // The second BVActivity is a separate instance, so the assertSame below fails if the
        // cached rows are built with the first activity's context.
        BVActivity second = hostUnselected(again);
        GridView cachedGrid = second.findViewById(R.id.gridView);
        TestSupport.await(() -> cachedGrid.getAdapter() != null && cachedGrid.getAdapter().getCount() == 3);
        // its rows belong to the screen that shows them
        assertSame(second, cachedGrid.getAdapter().getView(0, null, cachedGrid).getContext());
    }

    @Test
    public void aGridOpenedOnAChannelShowsItAndOffersTheWayBack() {
        // The channel id is set before the grid is hosted, and the up affordance is checked
        // through the DISPLAY_HOME_AS_UP bit of the action bar's display options.
        FeedAccount.getInstance().setChannelID("2");
        YoutubeGridFragment fragment = new YoutubeGridFragment();
        fragment.setYoutubeOverride("lorrolorstudio");
        fragment.setPlaylistOverride("PLstudio");
        BVActivity activity = host(fragment);
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void aFailedDownloadSaysSoAndStopsLoading() {
        // Playlist PLremoved fails to download. Besides the Network Error dialog, the refresh
        // spinner, the progress bar and the grid's enabled state must all be reset.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("OWNER_PLAYLISTID", "PLremoved").commit();
        BVActivity activity = host(new YoutubeGridFragment());
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout)).isRefreshing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listProgressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.gridView).isEnabled());
    }

    @Test
    public void aDownloadThatFailsAfterTheGridIsLeftIsNoCrash() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("OWNER_PLAYLISTID", "PLremoved").commit();
        // Tasks are collected instead of run, so the fragment is removed before its download
        // starts. YoutubeListTest.runTasks then runs them, and no dialog may appear for the
        // removed fragment.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        YoutubeGridFragment fragment = new YoutubeGridFragment();
        host(fragment).getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        YoutubeListTest.runTasks(tasks);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = OwnerStrings.class)
    public void aSliderVideoStaysOnWhenTheScreenTurns() {
        // The OwnerStrings shadow replaces the slider source string for this test. With it set,
        // the grid holds 52 rows, FeedAccount fills its "slider1" item list, and row 2 holds the
        // slider's ViewPager.
        OwnerStrings.set(R.string.tabVideosSliderSource, "PLstudio");
        BVActivity activity = host(new YoutubeGridFragment());
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 52
                && FeedAccount.getInstance().getItemArrayDict("slider1") != null);
        ViewPager slider = grid.getAdapter().getView(2, null, grid).findViewById(R.id.pagerView);
        ((ViewGroup) slider.getAdapter().instantiateItem(slider, 0)).getChildAt(0).performClick();
        ActivityController<YoutubeActivity> player = Robolectric.buildActivity(YoutubeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The URL is read after recreate, so the video picked from the slider must still be loaded
        // by the rebuilt YoutubeActivity.
        player.recreate();
        assertEquals("https://www.youtube.com/embed/lorstudio01?autoplay=1",
                shadowOf((WebView) player.get().findViewById(R.id.webView)).getLastLoadedUrl());
        OwnerStrings.reset();
    }

    @Test
    public void publishTimesAreStoredAsTheInstantsTheyName() throws Exception {
        // The default time zone is switched away from UTC while parsing and restored in finally.
        // The two items name the same instant, one written without milliseconds and one with
        // ".000Z", and both must be stored as that instant's epoch milliseconds; times read as
        // local would give a different value.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String item = "{\"snippet\": {\"title\": \"T\", \"resourceId\": {\"videoId\": \"ID\"}, \"publishedAt\": \"2026-11-20T12:00:00";
            new RetrieveYouTubeTask(null, RuntimeEnvironment.getApplication(), "times", "9", null, "")
                    .parseJSON("{\"items\": [" + item.replace("ID", "t1") + "Z\"}}, " + item.replace("ID", "t2") + ".000Z\"}}]}", false);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The Videos table lives in the database named by R.string.dbName. The count must find
        // both rows with ChannelId 9 and VideoDate equal to the expected milliseconds.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getString(R.string.dbName), 0, null);
        long expected = Instant.parse("2026-11-20T12:00:00Z").toEpochMilli();
        assertEquals(2, YoutubeListTest.count(db, "SELECT COUNT(*) FROM Videos WHERE ChannelId = '9' AND VideoDate = " + expected));
        db.close();
    }
}
