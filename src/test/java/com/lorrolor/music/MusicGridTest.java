/*
 * Exercises MusicGridFragment set up as music tab 3, with source overrides and a Featured slider,
 * hosted under the mini-player layout. The tests cover several flows: playing a tapped upload, the
 * slider's pages and their SEE MORE link into MusicListingActivity, and loading another page on
 * scroll. They also cover Mixcloud cloudcasts kept in FeedAccount for the player, a SoundCloud
 * load failure that shows a dialog, and grid rows built in their own activity's context. Before
 * each test the tab-3 track list and the slider list are cleared from the shared FeedAccount, so
 * each test loads them again; after each test the player is stopped.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.BVActivity;
import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

/** A "musicgrid" tab set up as MainActivity sets up its third music grid: an Audiomack account with a Featured slider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MusicGridTest {

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void forgetLoadedLists() {
        // The slider key must match the one host passes to setMusicSliderSource; otherwise the
        // await in the first test could pass on a slider list left by an earlier test.
        FeedAccount.getInstance().setAmTrackArray3(null);
        FeedAccount.getInstance().setAmTrackArrayDict("slider3", null);
    }

    /** Hosts the grid on a screen with the mini player, as MainActivity lays out its tabs. */
    private static BVActivity host(MusicGridFragment fragment) {
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        activity.setContentView(R.layout.view_with_mini_player);
        SlidingUpPanelLayout panelLayout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // The fragment container is created in code and added as the sliding panel's first child,
        // and the mini player is set up, before any fragment is attached.
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.fragmentContainer);
        panelLayout.addView(content, 0);
        activity.initMiniPlayer();
        // Every setter runs before the commit below, so the fragment already has the tab number,
        // overrides, slider key, slider limit and see-more flag when it creates its view.
        fragment.setMusicTab(3);
        fragment.setActionBarTitle("Music");
        fragment.setMusicTypeOverride("audiomack");
        fragment.setMusicSourceOverride("lorrolor");
        fragment.setMusicSliderSource("slider3", "lorrolor-featured");
        fragment.setMusicSliderMax("5");
        fragment.setMusicSliderMore(true);
        // commitNow attaches the fragment synchronously, so its grid can be found as soon as host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commitNow();
        return activity;
    }

    @Test
    public void showsTheUploadsWithTheFeaturedSliderPlaysATapAndSeeMoreOpensTheFeaturedList() {
        MusicGridFragment fragment = new MusicGridFragment(true);
        BVActivity activity = host(fragment);
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Both the uploads and the slider list load asynchronously, and the slider cell is read
        // later, so the test waits for both.
        TestSupport.await(() -> grid.getAdapter() != null && FeedAccount.getInstance().getAmTrackArrayDict("slider3") != null);

        // 20 + 2: twenty uploads from the first page plus two extra cells. One of the extra cells
        // is the slider at position 2, while position 0 is an upload.
        assertEquals(20 + 2, grid.getAdapter().getCount());
        // Tapping the upload at position 0 queues a start of MediaPlayerService, which is then
        // created and started by hand with start id 1.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        TestSupport.await(() -> app.peekNextStartedService() != null);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("https://www.audiomack.com/streams/morning-light", service.getCurrentURL());
        PlayerTestSupport.await(service::isPlaying);

        // The slider is the cell at position 2; its pager gets an adapter only once the slider
        // data is bound, so the test waits before counting the three pages.
        View slider = grid.getAdapter().getView(2, null, grid);
        ExtendedViewPager pager = (ExtendedViewPager) slider.findViewById(R.id.pagerView);
        TestSupport.await(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());

        // instantiateItem builds page 0 directly, so its views can be searched without laying out
        // the pager.
        View page = (View) pager.getAdapter().instantiateItem(pager, 0);
        ArrayList<View> seeMore = new ArrayList<>();
        // The search matches view text, so the SEE MORE label is found by its text, and its parent
        // receives the click.
        page.findViewsWithText(seeMore, "SEE MORE", View.FIND_VIEWS_WITH_TEXT);
        ((View) seeMore.get(0).getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicListingActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is replayed into a real MusicListingActivity, which loads the
        // featured list itself; three entries are expected.
        MusicListingActivity featured = Robolectric.buildActivity(MusicListingActivity.class, intent).setup().get();
        ListView list = (ListView) featured.findViewById(R.id.musicListView);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Winter Tapes Vol. 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView)).getText());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        BVActivity activity = host(new MusicGridFragment(true));
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null);
        assertEquals(20 + 2, grid.getAdapter().getCount());

        // Selecting the last cell stands for scrolling to the end. The next page adds two uploads,
        // giving 22 + 2 cells, so the newest last upload sits at position 23.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        TestSupport.await(() -> grid.getAdapter().getCount() == 22 + 2);
        assertEquals("Late Train", ((TextView) grid.getAdapter().getView(23, null, grid).findViewById(R.id.titleTextView)).getText());
    }

    @Test
    public void theOwnersMixcloudCloudcastsAreKeptForThePlayer() {
        // Preferences store source "4" with a Mixcloud owner, and the cloudcasts cached under the
        // owner's cloudcasts key are cleared, so the fragment fetches them again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_AUDIOSOURCE", "4").putString("OWNER_MIXCLOUD", "lorrolor").commit();
        FeedAccount.getInstance().setAmTrackArrayDict("https://api.mixcloud.com/lorrolor/cloudcasts/", null);
        // The no-argument constructor is used with no overrides and no mini-player layout, so the
        // listed source follows the preferences just written; the page is selected by hand after
        // the commit.
        MusicGridFragment fragment = new MusicGridFragment();
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.onPageSelected();

        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null);
        assertEquals("Late Night Session", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.titleTextView)).getText());
        // Two cloudcasts must be cached in FeedAccount, since the player later reads them from
        // there.
        assertEquals(2, FeedAccount.getInstance().getAmTrackArrayDict("https://api.mixcloud.com/lorrolor/cloudcasts/").length());

        // A tap on a cloudcast opens MusicPlayerActivity instead of starting the service, and sets
        // the player's account type to Mixcloud.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FeedAccount.AccountType.AT_MIXCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
    }

    @Test
    public void aSoundCloudAccountWhoseTracksCannotBeHadSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_AUDIOSOURCE", "1").putString("OWNER_SOUNDCLOUD", "lorrolor-demos").commit();
        // The cached SoundCloud list is cleared, and loginSoundCloud runs before the fragment
        // attaches, so the fragment attempts a fresh fetch for this owner.
        FeedAccount.getInstance().setScTrackArray(null);
        MusicGridFragment fragment = new MusicGridFragment();
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        FeedAccount.getInstance().loginSoundCloud(activity);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.onPageSelected();

        // The fetch fails, so the test waits for the alert dialog and then checks its message.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to retrieve tracks. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the failure the progress bar must be hidden again, not left showing.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listProgressBar).getVisibility());
    }

    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() {
        // Two rounds with fresh activities: each round's first row must carry that round's
        // activity as its context, so a context kept from the first screen fails the second round.
        for (int i = 0; i < 2; i++) {
            BVActivity activity = host(new MusicGridFragment(true));
            GridView grid = (GridView) activity.findViewById(R.id.gridView);
            TestSupport.await(() -> grid.getAdapter() != null);
            assertSame(activity, grid.getAdapter().getView(0, null, grid).getContext());
        }
    }
}
