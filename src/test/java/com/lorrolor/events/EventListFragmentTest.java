/*
 * Robolectric tests of the events tab. host() builds a BVActivity with a toolbar as its action bar
 * and a frame holding a new EventListFragment. Each call replaces the activity field, so a second
 * call stands for a recreated screen. The events come from the ContentServer started once for the
 * class. setUp marks the next tab selection as the first load, so each test triggers loading
 * itself. Tests then poll rows() until the list holds the expected three events.
 */
package com.lorrolor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {
    /**
     * The activity from the latest host() call; tests read the action bar, started activities and
     * system services from it.
     */
    private BVActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        // @BeforeClass runs this once before all tests in the class.
        ContentServer.start();
    }

    @Before
    public void setUp() {
        // a fresh start of the app: the first selection of the tab loads the events
        FeedAccount.getInstance().setFirstLoad(true);
    }

    /* Hosts the fragment as MainActivity's "events" tab does: a BVActivity with the toolbar as its action bar. */
    private EventListFragment host() {
        activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        root.addView(toolbar);
        FrameLayout frame = new FrameLayout(activity);
        // The frame needs an id so the fragment transaction can name it as the container.
        frame.setId(View.generateViewId());
        // Height 0 with weight 1 lets the frame take all the height left under the toolbar.
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
        EventListFragment fragment = new EventListFragment();
        // commitNow runs the transaction at once, so the fragment's view exists when host()
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        return fragment;
    }

    private static int rows(EventListFragment fragment) {
        ListView listView = fragment.getView().findViewById(R.id.listView);
        // A missing adapter counts as zero rows, so await can poll before the load has set one.
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheEventsAndATapOpensThatEvent() {
        EventListFragment fragment = host();
        // Selecting the tab sets the Events title and starts the first load.
        fragment.onPageSelected();
        assertEquals("Events", activity.getSupportActionBar().getTitle());
        TestSupport.await(() -> rows(fragment) == 3);

        ListView listView = fragment.getView().findViewById(R.id.listView);
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Summer Jam", text(first, R.id.titleTextView));
        assertEquals("Jul", text(first, R.id.monthTextView));
        assertEquals("12", text(first, R.id.dayTextView));
        assertEquals("Harbour Park Stage", text(first, R.id.locationTextView));
        // without a location the row shows the phone number
        assertEquals("555-0142", text(listView.getAdapter().getView(1, null, listView), R.id.locationTextView));

        // Position and id are both 2, so the third row's event should open.
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The details screen is built only from the captured intent, so its extras must carry the
        // title, date and location.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        assertEquals("Lorrolor Radio Live", ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Sun, 14 Sep 2025 12:00 GMT", ((TextView) details.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("Studio 4, Main Street", ((TextView) details.findViewById(R.id.locationTextView)).getText().toString());
    }

    @Test
    public void offlineTheCachedEventsStillShowAndARefreshSaysThereIsNoConnection() {
        EventListFragment online = host();
        online.onPageSelected();
        TestSupport.await(() -> rows(online) == 3);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next host() must still show the three events loaded above.
        shadowOf(cm).setActiveNetworkInfo(null);
        EventListFragment offline = host();
        TestSupport.await(() -> rows(offline) == 3);

        // Offline, a refresh shows the No Connection dialog.
        offline.refresh();
        assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aFailedDownloadThatEndsAfterTheViewIsGoneStillSaysThereAreNoEvents() {
        EventListFragment fragment = host();
        FeedAccount.getInstance().setUserID("0"); // no events file for this account: the download fails
        fragment.onRefresh();
        // the tab's view is destroyed while the activity stays
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        // The dialog is awaited after the detach: the failed load's outcome still reaches the user
        // without the fragment's view.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Events", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() {
        EventListFragment first = host();
        first.onPageSelected();
        TestSupport.await(() -> rows(first) == 3);
        EventListFragment second = host(); // as after a rotation, from the cached events
        TestSupport.await(() -> rows(second) == 3);
        ListView listView = second.getView().findViewById(R.id.listView);
        // The row's context must be the new activity, not the first one the events were loaded
        // for.
        assertSame(activity, listView.getAdapter().getView(0, null, listView).getContext());
    }
}
