/*
 * Robolectric tests for the radio station list, hosted alone in Host or as a tab of MainActivity.
 * Tests set FeedAccount's first-load flag, open the fragment, call onPageSelected as tab selection
 * would, then wait until the list holds the two stations the content server lists. Tapping a
 * station stores its URL in preferences and starts MediaPlayerService, which the test builds from
 * that intent; the mini player's title then follows the stream. After each test the player is
 * stopped, any MainActivity is closed and the owner strings are reset.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.BVActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.OwnerStrings;
import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;
import com.lorrolor.music.MediaPlayerService;
import com.soundcloud.api.Http;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, OwnerStrings.class})
public class RadioListFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
        // One test starts MainActivity itself, so any instance still open is closed here as well.
        TestSupport.closeMainActivities();
        OwnerStrings.reset();
    }

    /** A screen with the station list above the mini player, as MainActivity lays out a tab when bMiniPlayer is Y. */
    public static class Host extends BVActivity {
        /**
         * The base class's onCreate runs first, and the fragment is then put into the layout's
         * fragment container through BVActivity's own call.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentFragment(new RadioListFragment(), null);
        }
    }

    // Host puts the fragment into fragmentContainer, so it is looked up there. The cast fails if
    // anything else is in that container.
    private static RadioListFragment open() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        return (RadioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void listsTheStationsAndATapPlaysOneInTheMiniPlayer() {
        // FeedAccount is a shared singleton that outlives each activity, so the first-load flag is
        // set before the screen is built.
        FeedAccount.getInstance().setFirstLoad(true);
        RadioListFragment fragment = open();
        fragment.onPageSelected(); // as MainActivity does when the tab is selected
        ListView list = fragment.getView().findViewById(R.id.listView);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // After loading, the progress bar is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.listProgressBar).getVisibility());

        // Lays out the rows, so the click can find the "Lorrolor Jazz" row by its text.
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText("Lorrolor Jazz");
        assertEquals("https://www.media-host.example/stream/jazz", PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
                .getString("LAST_PLAYED_RADIO_STATION_URL", ""));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the intent the tap started, and it plays the same jazz URL
        // that was saved as the last station.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1).get();
        assertEquals("https://www.media-host.example/stream/jazz", service.getCurrentURL());
        PlayerTestSupport.await(service::isPlaying);
        TextView title = fragment.getActivity().findViewById(R.id.miniPlayerTitleTextView);
        PlayerTestSupport.await(() -> title.getText().toString().equals("Lorrolor Jazz Trio - Blue Evening"));
    }

    /** The stations the app's station list tab shows. */
    private static int stations(MainActivity main) {
        // Returns 0 when no radio list fragment has a view yet, and when its list has no adapter
        // yet, so the polling condition stays false instead of throwing.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RadioListFragment && f.getView() != null) {
                ListAdapter adapter = ((ListView) f.getView().findViewById(R.id.listView)).getAdapter();
                return adapter == null ? 0 : adapter.getCount();
            }
        return 0;
    }

    @Test
    public void theAppStartedAgainShowsTheStationsItSaved() {
        OwnerStrings.set(R.string.tab2, "radiolist");
        FeedAccount.getInstance().setFirstLoad(true);
        // Two launches with the station list as the second tab; the second launch must also reach
        // two stations, showing what the first one saved. Each pass closes its activity before the
        // next one.
        for (int start = 0; start < 2; start++) {
            MainActivity main = TestSupport.startMainActivity(new Intent());
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
            TestSupport.await(() -> stations(main) == 2);
            TestSupport.closeMainActivities();
        }
    }

    @Test
    public void anEmptyStationListShowsNoRowsAndATapPlaysNothing() throws Exception {
        // With first load off, the test hands the fragment a parsed empty reply directly instead
        // of waiting for a fetch.
        FeedAccount.getInstance().setFirstLoad(false);
        RadioListFragment fragment = open();
        // what the fetch hands on when the server lists no stations
        fragment.setFeedItems(RadioListFragment.parseJSON(Http.formatJSON("{\"response\":{\"radiolist\":[]}}")));
        ListView list = fragment.getView().findViewById(R.id.listView);
        assertEquals(0, list.getAdapter().getCount());

        // Position 0 does not exist in an empty list, so the tap must start no service and store
        // no station URL.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("LAST_PLAYED_RADIO_STATION_URL", ""));
    }

    @Test
    public void aReplyThatIsNoStationListEndsTheLoadingAndSaysSo() {
        // This URL returns a links file instead of a station list, so the load must end with the
        // progress bar hidden and a failure alert.
        OwnerStrings.set(R.string.url_getRadioList, "https://www.media-host.example/json/links/1001-lorrolor.json");
        FeedAccount.getInstance().setFirstLoad(true);
        RadioListFragment fragment = open();
        fragment.onPageSelected();
        View loading = fragment.getView().findViewById(R.id.listProgressBar);
        TestSupport.await(() -> loading.getVisibility() == View.INVISIBLE);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Failed to connect"));
    }

    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() {
        // Each pass builds a new Host, and its rows must use that pass's activity as their
        // Context, not the first pass's.
        for (int i = 0; i < 2; i++) {
            FeedAccount.getInstance().setFirstLoad(true);
            RadioListFragment fragment = open();
            fragment.onPageSelected();
            ListView list = fragment.getView().findViewById(R.id.listView);
            TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            assertSame(fragment.getActivity(), list.getAdapter().getView(0, null, list).getContext());
        }
    }
}
