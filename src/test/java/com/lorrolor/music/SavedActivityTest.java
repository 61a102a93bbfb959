/*
 * Robolectric tests for the saved-music screen. saved() writes the rows and files that finished
 * downloads would leave, and open() builds SavedActivity and waits for its list. rows() reads each
 * row as its visible text, and the tests drive sorting, searching and deleting through popup
 * menus, using pick() and reload(). The content server is started once for the whole class, and
 * the player is stopped after every test.
 */
package com.lorrolor.music;

import static com.lorrolor.music.DownloadTest.column;
import static com.lorrolor.music.DownloadTest.downloaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/* SavedActivity (MainActivity's saved menu) with SavedFragment over what the downloads left. */
@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {
    /**
     * Starts the local content server once, before any test in the class runs. Nothing here stops
     * it, so it stays up for every test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * Runs after every test, so a player service started by a tap in one test is not still running
     * in the next.
     */
    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    /** What downloads leave behind: the tabs' tracks in Tracks and Songs, the downloader's tables, and for each saved id its Downloads row and file. */
    private static void saved(String... ids) throws Exception {
        // A bare Activity is enough here: it is only used as a Context for DownloadTest's track
        // helpers and for opening the app's database by its resource name.
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadTest.audiomackTracks(tab, "lorrolor");
        DownloadTest.audiomackTracks(tab, "lorrolor-featured");
        SQLiteDatabase db = tab.openOrCreateDatabase(tab.getString(R.string.dbName), 0, null);
        // IF NOT EXISTS keeps these statements harmless when the tables are already there, so
        // saved() can run after other setup that created them.
        db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
        // Each id gets both a Downloads row and a three-byte file at the path
        // DownloadTest.downloaded gives. Passing the same id twice breaks the PRIMARY KEY on
        // downloadId, and execSQL then throws.
        for (String id : ids) {
            db.execSQL("INSERT INTO Downloads(downloadId) VALUES(?)", new Object[]{id});
            // The parent folders are made first because Files.write does not create missing
            // directories.
            downloaded(id).getParentFile().mkdirs();
            Files.write(downloaded(id).toPath(), new byte[]{1, 2, 3});
        }
        // Closing this connection leaves the database to the activity under test, which opens its
        // own connection afterward.
        db.close();
    }

    /**
     * setup() runs the whole lifecycle, but the adapter arrives later, so the test waits for it.
     * Idling the main looper then runs any posted work, so the rows are settled before a test
     * reads them.
     */
    private static ListView open() {
        SavedActivity activity = Robolectric.buildActivity(SavedActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        TestSupport.await(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The rows as they show: a header or placeholder row's text, else the row's title. */
    private static List<String> rows(ListView list) {
        // Each row is built fresh through the adapter's getView with no recycled view, so it does
        // not matter which rows are laid out on screen.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.titleTextView);
            // Header and placeholder rows have no titleTextView, so the row itself is read as a
            // TextView; for example, position 0 yields "Saved Music".
            rows.add((title != null ? title : (TextView) row).getText().toString());
        }
        return rows;
    }

    /** Runs an action that reloads the list, and waits for the new list. */
    private static void reload(ListView list, Runnable action) {
        // The reload is detected by comparing adapter identity, so this only works when the screen
        // installs a new adapter object. An action that only changes the old adapter never
        // satisfies the condition.
        ListAdapter before = list.getAdapter();
        action.run();
        TestSupport.await(() -> list.getAdapter() != before);
    }

    /** Picks an item of the popup menu the last tap opened. */
    private static void pick(int position) {
        // Reads the popup that opened most recently in the application, so the caller must tap an
        // options or more button just before this. The position is also passed as the item id.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, position);
    }

    @Test
    public void listsTheSavedSinglesAndAlbumsAndPlaysASingleOffline() throws Exception {
        // These ids give three singles (9001, 9502, 9003) and one album with two songs (9101,
        // 9102). The list shows a header, the singles, a second header, then the album.
        saved("9001", "9502", "9003", "9101", "9102");
        ListView list = open();
        assertEquals(List.of("Saved Music", "Morning Light", "Harbour Nights", "Blue Hour", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));

        // Position 2 is the second single, "Harbour Nights", because the header takes position 0.
        // Its playback URL is the local file URI of 9502, not a stream.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        assertEquals(downloaded("9502").toURI().toString(), intent.getStringExtra("url"));
        // the saved row keeps the track's release date and (empty) purchase link under their own keys
        JSONObject single = FeedAccount.getInstance().getAmTrackArrayDict("savedsingles").optJSONObject(1);
        assertEquals("1764850000", single.optString("released"));
        // A null fallback lets the assertion tell an empty stored string apart from a missing key,
        // which would give null.
        assertEquals("", single.optString("purchase_url", null));

        // a saved album opens with its saved songs, which play from their files
        shadowOf(list).performItemClick(5);
        Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MixtapeActivity.class.getName(), album.getComponent().getClassName());
        ListView songs = (ListView) Robolectric.buildActivity(MixtapeActivity.class, album).setup().get().findViewById(R.id.mixtapeListView);
        assertEquals(2, songs.getAdapter().getCount());
        // Position 1 is the album's second song, and its URL is 9102's file.
        shadowOf(songs).performItemClick(1);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(downloaded("9102").toURI().toString(), intent.getStringExtra("url"));
    }

    @Test
    public void sortsByArtistTitleAndReleaseAndSearches() throws Exception {
        saved("9001", "9502", "9003", "9101", "9102");
        ListView list = open();
        // The options button is looked up on the list's parent because it sits beside the list,
        // not inside it.
        View options = ((View) list.getParent()).findViewById(R.id.optionsButton);

        options.performClick();
        // Menu position 2 orders the singles by title, A to Z. Only the singles section changes;
        // the album section stays as it was.
        reload(list, () -> pick(2));
        assertEquals(List.of("Saved Music", "Blue Hour", "Harbour Nights", "Morning Light", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));
        options.performClick();
        // Position 1 gives another order, in which "Harbour Nights" is the third single (list
        // index 3); only that row is checked.
        reload(list, () -> pick(1));
        assertEquals("Harbour Nights", rows(list).get(3));
        options.performClick();
        // Position 0 brings back the same order open() first showed.
        reload(list, () -> pick(0));
        assertEquals(List.of("Saved Music", "Morning Light", "Harbour Nights", "Blue Hour", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));

        SearchView search = (SearchView) ((View) list.getParent()).findViewById(R.id.searchView);
        // Setting the query with submit false still reloads the list. The match ignores case:
        // "light" finds both "Morning Light" and "City Lights Mixtape".
        reload(list, () -> search.setQuery("light", false));
        assertEquals(List.of("Saved Music", "Morning Light", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));
        // an album is found by its songs' titles too
        reload(list, () -> search.setQuery("outro", false));
        // When no single matches, the singles section keeps its header and shows a "No music
        // found" row, while the album section still lists the album.
        assertEquals(List.of("Saved Music", "No music found", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));
    }

    @Test
    public void deletesASingleAndAnAlbumWithTheirFiles() throws Exception {
        // Without 9502 the singles are Morning Light and Blue Hour, so child 2 below is Blue Hour
        // (9003).
        saved("9001", "9003", "9101", "9102");
        ListView list = open();
        // getChildAt works on laid-out child views, which match adapter positions here because the
        // list is not scrolled. pick(0) on the row's popup deletes the item.
        list.getChildAt(2).findViewById(R.id.moreButton).performClick();
        reload(list, () -> pick(0));
        assertEquals(List.of("Saved Music", "Morning Light", "Mixtapes/Albums", "City Lights Mixtape"), rows(list));
        assertFalse(downloaded("9003").exists());
        assertTrue(downloaded("9001").exists());

        // Runs the work the reload posted, so getChildAt below sees the new rows and not the old
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 3 is now the album row. Deleting it removes both songs' files, and the album
        // header goes away with the last album, unlike the singles section, which shows a
        // placeholder when empty.
        list.getChildAt(3).findViewById(R.id.moreButton).performClick();
        reload(list, () -> pick(0));
        assertEquals(List.of("Saved Music", "Morning Light"), rows(list));
        assertFalse(downloaded("9101").exists());
        assertFalse(downloaded("9102").exists());
        // Only 9001's Downloads row is left, so deleting removes database rows as well as files.
        assertEquals(List.of("9001"), column(RuntimeEnvironment.getApplication(), "SELECT downloadId FROM Downloads"));
    }

    @Test
    public void nothingSavedShowsTheEmptyRow() {
        // With nothing saved there is a single placeholder row and no section headers at all.
        ListView list = open();
        assertEquals(List.of("No music found"), rows(list));
    }
}
