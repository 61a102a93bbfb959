/*
 * Robolectric tests for the photo gallery and its album pages, served by the local content server
 * started once for the class. The gallery shows its albums either from a cached gallery.xml in app
 * files or from a new download, depending on how the stored "lastUpdate" preference compares with
 * the server's refresh check. Tests read row titles through title(), after waiting on the adapter
 * or draining background tasks. Tapping an album opens PhotoAlbumActivity, whose caption follows
 * the pager's current page.
 */
package com.lorrolor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import contentserver.ContentServer;

/* The "photos" tab (MoreFragment's Photos row hosts it in PhotoGalleryActivity) with the albums XML
   and its refresh check on the content server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * Builds the row at that position with no recycled view and reads its titleTextView. A row
     * without that view would throw a NullPointerException.
     */
    static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titleTextView)).getText().toString();
    }

    /* Waits until the background jobs started so far, and those their results start, are done. */
    static void drainTasks() {
        // AsyncTask.execute uses the serial executor, so the empty task runs only after every task
        // queued before it. Waiting for its onPostExecute also lets earlier tasks' main-thread
        // results run first. Two rounds cover one level of follow-up tasks; a deeper chain would
        // not be awaited.
        for (int i = 0; i < 2; i++) {
            AtomicBoolean done = new AtomicBoolean();
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) {
                    return null;
                }

                protected void onPostExecute(Void none) {
                    done.set(true);
                }
            }.execute();
            TestSupport.await(done::get);
        }
    }

    @Test
    public void galleryListsTheAlbumsAndATapShowsTheAlbumsPhotos() {
        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);

        // The adapter can exist before both albums are in, so the wait checks the count as well.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("New Studio", title(list, 0));
        assertEquals("Summer Tour", title(list, 1));
        assertEquals("Photos", activity.getSupportActionBar().getTitle());
        // A fresh load stores a lastUpdate value, which the next launch compares with the server's
        // refresh check.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("lastUpdate", null));

        // Position 1 is "Summer Tour". Its intent carries what the album screen needs to set its
        // title and page through the two photos.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoAlbumActivity.class.getName(), intent.getComponent().getClassName());
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        assertEquals("Summer Tour", album.getSupportActionBar().getTitle());
        assertEquals(2, ((ViewPager) album.findViewById(R.id.pagerView)).getAdapter().getCount());
        // The caption under the pager follows the current page: page 0 shows "Main stage", and
        // page 1 shows "The crowd".
        assertEquals("Main stage", ((TextView) album.findViewById(R.id.titleTextView)).getText().toString());
        ((ViewPager) album.findViewById(R.id.pagerView)).setCurrentItem(1);
        assertEquals("The crowd", ((TextView) album.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void cachedAlbumsReloadOnlyWhenTheRefreshCheckSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a one-album cache file to the app's private files, in the same format as the
        // albums XML.
        try (FileOutputStream out = context.openFileOutput("gallery.xml", Context.MODE_PRIVATE)) {
            out.write(("<ALBUMS><ALBUM albumid=\"9\" albumname=\"Cached Album\" description=\"\" datetime=\"1700000000\" defaultpictureid=\"91\">"
                    + "<PIC pictureid=\"91\" dir=\"9\" url=\"old.jpg\" datetime=\"1700000000\">Old</PIC></ALBUM></ALBUMS>").getBytes());
        }

        // Updated after the server's albums: the cached albums stay
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastUpdate", "1/1/2099 12:00:00 AM").commit();
        // A lastUpdate far in the future is later than the server's albums, so nothing is
        // downloaded. The count stays at 1, which gives no change to wait for, so drainTasks is
        // used instead of a condition.
        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        drainTasks();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cached Album", title(list, 0));

        // Updated before them: the albums are downloaded again
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastUpdate", "1/1/2020 12:00:00 AM").commit();
        // A new activity reads the older lastUpdate and downloads again; the wait ends once both
        // server albums are listed.
        PhotoGalleryActivity reloaded = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        ListView reloadedList = reloaded.findViewById(R.id.listView);
        TestSupport.await(() -> reloadedList.getAdapter() != null && reloadedList.getAdapter().getCount() == 2);
        assertEquals("New Studio", title(reloadedList, 0));
        // The row's Context must be the new activity, so rows are built with the current screen
        // rather than an earlier one.
        assertSame(reloaded, reloadedList.getAdapter().getView(0, null, reloadedList).getContext());
    }

    @Test
    public void anAccountWithoutAlbumsShowsTheNetworkAlert() {
        // FeedAccount is a shared singleton, so the albums are cleared to keep another test's
        // albums from being reused here.
        FeedAccount.getInstance().setAlbums(null);
        // The lifecycle stops after start(), so the user id below is in place before the remaining
        // steps run.
        ActivityController<PhotoGalleryActivity> controller = Robolectric.buildActivity(PhotoGalleryActivity.class).create().start();
        // An account the content host has no albums for
        FeedAccount.getInstance().setUserID("9999");
        controller.postCreate(null).resume().visible();

        // The alert comes after the fetch has failed, so the test waits for it to appear.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("We couldn't retrieve photos for this app. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ListView list = controller.get().findViewById(R.id.listView);
        // The single placeholder row is a plain TextView, so it is read directly and not through
        // titleTextView.
        assertEquals("No photos available", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }
}
