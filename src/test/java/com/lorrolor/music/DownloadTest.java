/*
 * Robolectric tests of the player's download button. Audiomack tests first load a tab through
 * RetrieveAudioMackTask. They then either tap download in MusicPlayerActivity and run the
 * SongDownloaderService the tap asked for, or write a queue row directly and run the service until
 * it stops itself. Feed tests play a one-episode feed and tap download. Results are checked in the
 * app database through column(), the file in the public Downloads folder, the artwork in app
 * files, and the bytes the server returns for the same URL.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

/* The player's download button: an Audiomack track or album is queued for SongDownloaderService, any other track is downloaded by DownloadFileTask. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class DownloadTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        // Stops playback after each test so the next one starts without a running player.
        PlayerTestSupport.stopPlayer();
    }

    /** An Audiomack tab's list, loaded by the app's own task (it also fills the Tracks and Songs tables). */
    static JSONArray audiomackTracks(Activity activity, String artist) {
        // A one-element array that the callback fills and await polls.
        JSONArray[] tracks = new JSONArray[1];
        new RetrieveAudioMackTask((key, json, title) -> tracks[0] = json, activity, artist, "5", null, 1)
                .execute(FeedAccount.getInstance().getAudioMackTracksURL(artist, 1));
        TestSupport.await(() -> tracks[0] != null);
        return tracks[0];
    }

    static File downloaded(String id) {
        // Saved songs are expected at com.lorrolor/<id>.mp3 under the public Downloads directory,
        // named by their downloadId.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.lorrolor/" + id + ".mp3");
    }

    static byte[] served(String url) throws Exception {
        // Reads what the server returns for the URL, to compare byte for byte with the saved file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static List<String> column(Context context, String sql) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = context.openOrCreateDatabase(context.getString(R.string.dbName), 0, null);
        // try-with-resources closes the cursor before the database is closed below. Each row adds
        // its first column as a string.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        db.close();
        return values;
    }

    /** Opens the player on the Audiomack tab's track at index, taps download and runs the service the tap started. */
    private static MusicPlayerActivity queueFromPlayer(int index) {
        // MainActivity starts the downloader at launch: it keeps its tables and takes up what is still queued
        Robolectric.buildService(SongDownloaderService.class).create().startCommand(0, 1);
        // Waits until the service has created the Downloads table, so the tables exist before
        // anything is queued.
        TestSupport.await(() -> column(RuntimeEnvironment.getApplication(), "SELECT name FROM sqlite_master WHERE name = 'Downloads'").size() == 1);
        // A plain activity serves as the tab's context for the load.
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        FeedAccount.getInstance().setAmTrackArray(audiomackTracks(tab, "lorrolor"));
        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK);
        FeedAccount.getInstance().setSelectionIndexPlayer(index);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, new Intent().putExtra("accttype", "")).setup().get();

        player.findViewById(R.id.downloadButton).performClick();
        Intent intent;
        // Other services such as playback may have started first, so started services are skipped
        // until the downloader's intent turns up.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(SongDownloaderService.class.getName()));
        // The tap only asks for the service; running it with that intent is what works through the
        // queue.
        Robolectric.buildService(SongDownloaderService.class, intent).create().startCommand(0, 1);
        return player;
    }

    @Test
    public void aQueuedSingleEndsInDownloadsWithItsFileAndArtwork() throws Exception {
        MusicPlayerActivity player = queueFromPlayer(0);

        TestSupport.await(() -> column(player, "SELECT downloadId FROM Downloads").contains("9001"));
        assertArrayEquals(served("https://www.audiomack.com/streams/morning-light"), Files.readAllBytes(downloaded("9001").toPath()));
        assertTrue(player.getFileStreamPath("9001.jpg").length() > 0);
        // Once downloaded, the song is gone from the queue.
        assertEquals(0, column(player, "SELECT downloadId FROM DownloadsQueue").size());
    }

    @Test
    public void aQueuedAlbumEndsInDownloadsWithEverySong() throws Exception {
        MusicPlayerActivity player = queueFromPlayer(1);
        // Index 1 is an album, so both its songs are queued before any download runs.
        assertEquals(List.of("9101", "9102"), column(player, "SELECT downloadId FROM DownloadsQueue ORDER BY downloadId"));

        // the service pauses between songs
        TestSupport.await(() -> column(player, "SELECT downloadId FROM Downloads").size() == 2);
        assertEquals(List.of("9101", "9102"), column(player, "SELECT downloadId FROM Downloads ORDER BY downloadId"));
        assertArrayEquals(served("https://www.audiomack.com/streams/city-lights-intro"), Files.readAllBytes(downloaded("9101").toPath()));
        assertArrayEquals(served("https://www.audiomack.com/streams/city-lights-outro"), Files.readAllBytes(downloaded("9102").toPath()));
        // The artwork is checked under 9002.jpg rather than under either song's id.
        assertTrue(player.getFileStreamPath("9002.jpg").length() > 0);
    }

    /** Queues the song (adding it to the tracks when it isn't one) and runs the downloader until it stops. */
    private static void downloadQueued(Activity activity, String id) {
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        // The queue table is created here because no service may have made it yet.
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC)");
        // INSERT OR IGNORE keeps an existing track row and adds one only for an unknown id such as
        // "gone".
        db.execSQL("INSERT OR IGNORE INTO Tracks(trackId) VALUES(?)", new Object[]{id});
        // downloadId is the primary key, so queuing the same id twice would fail.
        db.execSQL("INSERT INTO DownloadsQueue VALUES(?)", new Object[]{id});
        db.close();
        SongDownloaderService service = Robolectric.buildService(SongDownloaderService.class).create().startCommand(0, 1).get();
        // Waits until the service stops itself for start id 1, the id the startCommand call above
        // passed.
        TestSupport.await(() -> shadowOf(service).getStopSelfId() == 1);
    }

    @Test
    public void aSongAudiomackHasNoStreamForStaysQueuedAndTheDownloaderStops() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        audiomackTracks(tab, "lorrolor");
        downloadQueued(tab, "gone");
        // With no stream for it, the song stays queued after the service stops.
        assertEquals(List.of("gone"), column(tab, "SELECT downloadId FROM DownloadsQueue"));
    }

    @Test
    public void aSongTheStorageCannotTakeIsNotMarkedDownloaded() {
        // A directory at the file's path makes writing the file fail; assertTrue also fails if
        // that path already exists.
        assertTrue(downloaded("9001").mkdirs()); // its file can't be written
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        audiomackTracks(tab, "lorrolor");
        downloadQueued(tab, "9001");
        assertEquals(List.of(), column(tab, "SELECT downloadId FROM Downloads"));
        // The failed song stays in the queue for a later run.
        assertEquals(List.of("9001"), column(tab, "SELECT downloadId FROM DownloadsQueue"));
    }

    private static MusicPlayerActivity playEpisode(String guid, String url) {
        Map<String, String> item = new HashMap<>();
        item.put("title", "Episode One");
        item.put("guid", guid);
        item.put("media:url", url);
        List<Map<String, String>> items = new ArrayList<>();
        items.add(item);
        FeedAccount.getInstance().setFeedURL("https://www.media-host.example/rss/podcast.xml");
        // The items are stored under the same URL as the feed, and the index below selects the
        // only one.
        FeedAccount.getInstance().setFeedArrayDict("https://www.media-host.example/rss/podcast.xml", items);
        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_MUSICFEED);
        FeedAccount.getInstance().setSelectionIndexPlayer(0);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, new Intent().putExtra("accttype", "")).setup().get();
        // Playing starts MediaPlayerService, which is run here with the intent the activity sent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1);
        return player;
    }

    @Test
    public void thePlayingTrackIsDownloadedDirectlyOrTheButtonStaysOnFailure() throws Exception {
        MusicPlayerActivity player = playEpisode("episode-one", "https://www.media-host.example/audio/episode1.wav");
        ImageButton button = (ImageButton) player.findViewById(R.id.downloadButton);
        button.performClick();
        // The progress bar shows while downloading; the button returns when the download is done.
        assertEquals(View.VISIBLE, player.findViewById(R.id.downloadProgressBar).getVisibility());

        TestSupport.await(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Track downloaded to /Downloads", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.trash_default, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertArrayEquals(served("https://www.media-host.example/audio/episode1.wav"), Files.readAllBytes(downloaded("episode-one").toPath()));
        assertTrue(player.getFileStreamPath("episode-one.jpg").length() > 0);
        // The episode's guid serves as its downloadId.
        assertEquals(List.of("episode-one"), column(player, "SELECT downloadId FROM Downloads"));

        // Stops the first player so the second episode's service intent is the next one started.
        PlayerTestSupport.stopPlayer();
        MusicPlayerActivity failing = playEpisode("episode-gone", "https://www.media-host.example/missing/episode.wav");
        ImageButton failingButton = (ImageButton) failing.findViewById(R.id.downloadButton);
        failingButton.performClick();
        TestSupport.await(() -> failingButton.getVisibility() == View.VISIBLE);
        assertEquals("Failed to download track", ShadowToast.getTextOfLatestToast());
        // A failure keeps the download icon, writes no file and leaves Downloads unchanged.
        assertEquals(R.drawable.download_default, shadowOf(failingButton.getDrawable()).getCreatedFromResId());
        assertFalse(downloaded("episode-gone").exists());
        assertEquals(List.of("episode-one"), column(failing, "SELECT downloadId FROM Downloads"));
    }
}
