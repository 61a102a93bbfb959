/*
 * Robolectric tests that build the video list, the channel list and the player activities against
 * a content server started once for the class, then check the rows shown, the cache files and
 * database rows written, the dialogs raised and the intent a tap starts. Before each test the
 * shared FeedAccount singleton is reset, because every activity the tests build reads it and its
 * state outlives a test. Most tests wait for the adapter to fill through TestSupport.await. The
 * last two instead capture AsyncTask work in a list, so they can remove the view or the activity
 * after the work has started but before its results arrive.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import contentserver.ContentServer;

/* The "videos" list (MoreFragment's Videos row hosts it in YoutubeListActivity) and the
   "videochannels" list, with the YouTube API and the channels XML on the content server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeListTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started once, ahead of every test, because each screen under test downloads from it.
        ContentServer.start();
    }

    /**
     * The channel ID, name, header flag and first-load flag live in a singleton that survives
     * between tests, so they are put back here. The third test also resets firstLoad itself
     * between its two launches.
     */
    @Before
    public void ownerPlaylist() {
        FeedAccount.getInstance().setChannelID("");
        FeedAccount.getInstance().setChannelName("");
        FeedAccount.getInstance().setShowHeader(true);
        FeedAccount.getInstance().setFirstLoad(true);
    }

    static String title(ListView list, int position) {
        // Builds the row with no recycled view and reads its titleTextView. A row without that
        // view cannot be read this way, which is why the third test reads its empty-list row as a
        // bare TextView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titleTextView)).getText().toString();
    }

    /* Runs the background work the screens have queued (see ShadowPausedAsyncTask.overrideExecutor), then hands back its results. */
    static void runTasks(List<Runnable> tasks) {
        // Tasks run in queue order, and the emptiness check is repeated after each one, so work
        // queued by a running task (a header check that goes on to fetch the header image) also
        // runs in this call.
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        // The background work posts its results to the main thread, as AsyncTask's onPostExecute
        // does, so those results are only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(SQLiteDatabase db, String sql) {
        // COUNT(*) always yields exactly one row, so moveToFirst is not checked. The
        // try-with-resources block closes the cursor even if getInt throws.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void videosListShowsThePlaylistAndATapPlaysTheVideo() {
        YoutubeListActivity activity = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);

        // The list fills asynchronously from the server; 50 is the number of playlist entries the
        // server returns.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 50);
        assertEquals("Studio Session #11", title(list, 0));
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getFileStreamPath("listing.xml").exists());
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        // Exactly 50 stored rows under ChannelId '1' match the 50 rows shown, so the load wrote
        // each listed video once under that channel.
        assertEquals(50, count(db, "SELECT COUNT(*) FROM Videos WHERE ChannelId = '1'"));
        db.close();

        // The third row; the server's playlist maps it to video lorrolor053, titled "Artist
        // Interview #11" in the player.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), intent.getComponent().getClassName());
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
        assertEquals("https://www.youtube.com/embed/lorrolor053?autoplay=1",
                shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Artist Interview #11", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void searchKeepsEachVideosPublishTimeWhereverTheDeviceIs() {
        TimeZone zone = TimeZone.getDefault();
        // The list loads while the default zone is not UTC, so a publish time parsed with the
        // device zone would be stored shifted by the New York offset.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ListView list = Robolectric.buildActivity(YoutubeListActivity.class).setup().get().findViewById(R.id.listView);
            TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 50);
        } finally {
            // Restored in finally so that a failed wait cannot leak New York time into later
            // tests.
            TimeZone.setDefault(zone);
        }
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getString(R.string.dbName), 0, null);
        // The stored VideoDate must equal the UTC instant's epoch milliseconds exactly.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Videos WHERE VideoId = 'lorrolor055' AND VideoDate = "
                + Instant.parse("2026-12-05T18:00:00Z").toEpochMilli()));
        db.close();
    }

    @Test
    public void anUnsetPlaylistSaysNoVideosAndAFailedDownloadSaysNetworkError() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_PLAYLISTID", "undefined").commit();
        Robolectric.buildActivity(YoutubeListActivity.class).setup();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Videos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Clearing the first dialog makes the wait below see only a dialog raised by the second
        // launch.
        ShadowAlertDialog.reset();
        FeedAccount.getInstance().setFirstLoad(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_PLAYLISTID", "PLremoved").commit();
        YoutubeListActivity activity = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ListView list = activity.findViewById(R.id.listView);
        // With nothing loaded, the adapter's single row is a plain TextView carrying the empty
        // message.
        assertEquals("No videos available", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void channelListOpensTheChannelsVideosAndTheVideosListStillPlaysItsOwn() {
        YoutubeListActivity videosTab = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
        ListView playlist = videosTab.findViewById(R.id.listView);
        // The videos tab is loaded first, so the channel's list below finishes loading after it.
        TestSupport.await(() -> playlist.getAdapter() != null && playlist.getAdapter().getCount() == 50);

        VideoChannelsListActivity activity = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);

        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Studio Sessions", title(list, 0));
        assertEquals("Live Shows", title(list, 1));

        // The second channel, "Live Shows"; its title must become the action bar title of the
        // YoutubeListActivity it opens.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeListActivity.class.getName(), intent.getComponent().getClassName());
        YoutubeListActivity channel = Robolectric.buildActivity(YoutubeListActivity.class, intent).setup().get();
        ListView videos = channel.findViewById(R.id.listView);
        TestSupport.await(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 2);
        assertEquals("Winter concert rehearsal", title(videos, 0));
        assertEquals("Live Shows", channel.getSupportActionBar().getTitle());
        // Each channel list is cached in its own file, separate from the playlist's listing.xml.
        assertTrue(channel.getFileStreamPath("listing2.xml").exists());
        // The rows must be built with the channel activity as their context, not with another
        // activity.
        assertSame(channel, videos.getAdapter().getView(0, null, videos).getContext());

        // refreshed, the channel's list is cached where the next start reads it
        channel.getFileStreamPath("listing2.xml").delete();
        ((YoutubeListFragment) channel.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).refresh();
        // The refresh must write the cache file again after it was deleted.
        TestSupport.await(() -> channel.getFileStreamPath("listing2.xml").exists());

        // the channel's list loaded last: a tap on the videos list still plays the video tapped
        shadowOf(playlist).performItemClick(2);
        // The same URL as in the first test shows that the videos tab still plays from its own
        // list, even though the channel's list was written later.
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, shadowOf(videosTab).getNextStartedActivity()).setup().get();
        assertEquals("https://www.youtube.com/embed/lorrolor053?autoplay=1",
                shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void resultsThatArriveAfterTheListsViewIsGoneAreNoCrash() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_PLAYLISTID", "PLremoved").commit();
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks started from here on go into the list instead of running, so the test decides
        // when each one runs and delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        YoutubeListActivity activity = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
        runTasks(tasks); // the download fails; the header check finds the owner's header and fetches it
        YoutubeListFragment fragment = (YoutubeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Queues a new download, which fails like the first, alongside the pending header image
        // fetch.
        fragment.onRefresh();
        // the list's view goes (the fragment stays) before the header image and the new download arrive
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        ShadowAlertDialog.reset();
        runTasks(tasks);
        // The failed refresh is still reported after the view is gone, and the test passes only if
        // none of the delivered results throws.
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void resultsThatArriveAfterTheChannelListIsLeftAreNoCrash() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<VideoChannelsListActivity> controller = Robolectric.buildActivity(VideoChannelsListActivity.class).setup();
        runTasks(tasks); // the channels show; the header check finds the owner's header and fetches it
        ListView list = controller.get().findViewById(R.id.listView);
        // The two channels appear only after the queued tasks have run and the looper has idled.
        assertEquals(2, list.getAdapter().getCount());
        ((VideoChannelsListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        // the user leaves before the header image, the new download and the new header check end
        controller.pause().stop().destroy();
        // There is no assertion: the test passes only if running the leftover work and delivering
        // its results throws nothing.
        runTasks(tasks);
    }
}
