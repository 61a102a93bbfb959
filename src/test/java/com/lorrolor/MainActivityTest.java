/*
 * Robolectric tests of the main screen, each run against the local content server started once for
 * the class. The start helper launches MainActivity and then waits until the owner's primary
 * colour has been stored in the default shared preferences, unless the intent names a default tab.
 * shown reads the fragment on the current ViewPager page, and select changes the page through the
 * TabLayout. The tests check the tabs and their fragments, the default tab extra, the header logo
 * and each toolbar menu item, judging each item by the intent it starts or the dialog it opens.
 * TestSupport.closeMainActivities runs after every test.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.video.YoutubeListFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs once before any test in the class, so every activity built below loads its content from
     * this server.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void close() {
        TestSupport.closeMainActivities();
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = TestSupport.startMainActivity(intent);
        // Drops intents started during launch, so that getNextStartedActivity in a test returns
        // only what that test's own clicks started.
        shadowOf(main).clearNextStartedActivities();
        // With a defaultTab extra the helper does not wait for the colour, and
        // theDefaultTabExtraOpensAnotherTab waits on the selected tab instead.
        if (intent.hasExtra("defaultTab"))
            return main;
        // The colour is stored as six hex digits with no alpha, so this compares the string
        // "283593". Once it matches, the assertions that follow see the owner's settings in place.
        TestSupport.await(() -> "283593".equals(PreferenceManager.getDefaultSharedPreferences(main).getString("OWNER_PRIMARYCOLOR", "")));
        return main;
    }

    private static Fragment shown(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Asks the pager's adapter for the item at the current position, and the tests take the
        // returned fragment as the screen being shown.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static void select(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Callers read the page's views right after selecting it, for example its ptr_layout, so
        // this waits until the fragment's view has been created.
        TestSupport.await(() -> shown(main).getView() != null);
    }

    @Test
    public void startsOnTheFirstTabWithTheOwnersColoursAndEachTabShowsItsScreen() {
        MainActivity main = start(new Intent());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        // The first tab uses a custom RelativeLayout view, and its first child must be an
        // ImageView.
        assertTrue(((RelativeLayout) tabs.getTabAt(0).getCustomView()).getChildAt(0) instanceof ImageView);
        Toolbar toolbar = main.findViewById(R.id.toolbarCommon);
        // The stored owner colour "283593" becomes the opaque ARGB int 0xff283593. The wait allows
        // the background to be applied after the preference is written.
        TestSupport.await(() -> ((ColorDrawable) toolbar.getBackground()).getColor() == 0xff283593);

        // Expected fragment classes listed in tab order, positions 0 to 4, and compared one by one
        // as each tab is selected.
        Class<?>[] screens = {BlogsFragment.class, RadioFragment.class, MusicGridFragment.class, YoutubeListFragment.class, MoreFragment.class};
        for (int i = 0; i < 5; i++) {
            select(main, i);
            assertEquals(screens[i], shown(main).getClass());
        }
    }

    @Test
    public void theDefaultTabExtraOpensAnotherTab() {
        // Position 4 is the last of the five tabs, which the first test shows to be MoreFragment.
        MainActivity main = start(new Intent().putExtra("defaultTab", 4));
        TestSupport.await(() -> ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition() == 4);
        assertEquals(MoreFragment.class, shown(main).getClass());
    }

    @Test
    public void theHeaderLogoOpensInTheImageViewer() {
        MainActivity main = start(new Intent());
        main.findViewById(R.id.header_logo).performClick();
        // getNextStartedActivity removes and returns the intent that the click started. It must
        // target ImageActivity and carry image_name "header_logo".
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("header_logo", image.getStringExtra("image_name"));
    }

    @Test
    public void theMenusDoWhatTheySay() {
        MainActivity main = start(new Intent());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbarCommon)).getMenu();
        // The refresh item is present as soon as the screen starts, unlike the song-requests item
        // that the next wait depends on.
        assertNotNull(menu.findItem(R.id.action_refresh));
        // the owner's settings turn song requests on, and the menu is rebuilt once they are stored
        TestSupport.await(() -> menu.findItem(R.id.action_song_requests_link_menu) != null);

        // Refresh sets the shown fragment's pull-to-refresh layout refreshing at once, and the
        // following wait requires it to finish again.
        SwipeRefreshLayout refreshing = shown(main).getView().findViewById(R.id.ptr_layout);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertTrue(refreshing.isRefreshing());
        TestSupport.await(() -> !refreshing.isRefreshing());

        // Each assertStarts clicks one item and compares the class named by the started intent's
        // component.
        assertStarts(main, R.id.action_song_requests_link_menu, SongRequestActivity.class.getName());
        assertStarts(main, R.id.action_search, SearchActivity.class.getName());
        assertStarts(main, R.id.action_saved, SavedActivity.class.getName());
        assertStarts(main, R.id.action_donate, DonationActivity.class.getName());
        // Items addressed by raw ids are judged by the started intent: this one by its data URL,
        // the next one by the chooser action.
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor.lorrolor", clickMenu(main, 1236).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, clickMenu(main, 1237).getAction());

        // This item first opens an AlertDialog, and the intent starts only after its positive
        // button is pressed, so the test waits for it before reading.
        shadowOf(main).clickMenuItem(1235);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("https://twitter.com/lorrolor", shadowOf(main).getNextStartedActivity().getDataString());

        // commit writes synchronously, so the home menu item reads the new URL when it is clicked
        // straight afterwards.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("OWNER_HOME_MENU_URL", "https://www.media-host.example/home").commit();
        assertEquals("https://www.media-host.example/home", clickMenu(main, R.id.action_home_menu).getDataString());

        // The share item is exercised on tab 1, where the expected share subject is the station
        // title "Lorrolor Radio".
        select(main, 1);
        // Holds the dialog opened earlier, so that the wait below can tell when the share dialog
        // has become the latest one.
        AlertDialog twitterDialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.shareButtonMenu);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != twitterDialog);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Sharing starts a chooser, and the real share intent, which holds the subject, is wrapped
        // in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lorrolor Radio", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The home item must finish the activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.isFinishing());
    }

    /**
     * Clicks a menu item, waits until an activity start has been recorded because it can arrive
     * after the click returns, and then removes and returns that intent.
     */
    private static Intent clickMenu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertStarts(MainActivity main, int id, String activity) {
        assertEquals(activity, clickMenu(main, id).getComponent().getClassName());
    }
}
