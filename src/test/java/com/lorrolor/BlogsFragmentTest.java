/*
 * Drives the blogs list inside MainActivity and BlogsActivity against the local content server,
 * checking the rows, the stored owner settings, refresh, fetch errors, live-event rows and the
 * survey row. String resources are overridden through OwnerStrings before a screen starts, and
 * forget resets them after each test along with open screens and recorded purchases. The list
 * helper polls until a visible fragment's adapter has enough rows, started drains the
 * started-activity queue for one screen, and rows draws each row to read its first line. When
 * there is no live event, the survey row comes first, so a post's row position is its index plus
 * one.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.material.tabs.TabLayout;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import contentserver.ContentServer;

/**
 * OwnerStrings lets a test set a string resource with set before the screen reads it; reset in
 * forget undoes the change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class BlogsFragmentTest {
    /**
     * Title of the survey row that comes before the post rows.
     */
    private static final String SURVEY = "Tell us what you think of the app";

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * Runs after every test so that open screens, recorded purchases and overridden strings don't
     * carry over into the next test.
     */
    @After
    public void forget() {
        TestSupport.closeMainActivities();
        IInAppBillingService.Stub.clearPurchases();
        OwnerStrings.reset();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Searches the fragments again on each poll because the fragment and its adapter appear
     * asynchronously, and only a visible BlogsFragment with a view counts. The one-element array
     * lets the lambda pass its result out. It returns once at least count rows exist.
     */
    private static ListView list(AppCompatActivity activity, int count) {
        ListView[] list = new ListView[1];
        TestSupport.await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof BlogsFragment && f.getView() != null && f.isVisible())
                    list[0] = f.getView().findViewById(R.id.listView);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= count;
        });
        return list[0];
    }

    /* The rows as the list draws them: each row's first line. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.titleTextView);
            // The survey row has no titleTextView, so its text is read from titleTextViewSurvey.
            rows.add((title != null ? title : (TextView) row.findViewById(R.id.titleTextViewSurvey)).getText().toString());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int toolbarColor(MainActivity main) {
        // Expects the toolbar background to be a plain color drawable.
        return ((ColorDrawable) main.findViewById(R.id.toolbarCommon).getBackground()).getColor();
    }

    /**
     * Takes started intents off the activity's queue until one targets the given screen. Intents
     * for other screens, and intents without a component, are used up along the way, so a later
     * call only sees later starts.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        TestSupport.await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Expects four rows, the survey and three posts. Row 1's blogTitle is the feed's channel
     * title. The owner description and the highest post id, 3, are saved in preferences. The
     * toolbar color is awaited because it changes after start.
     */
    @Test
    public void theBlogsTabListsTheOwnersPostsStoresTheOwnerSettingsAndOpensATappedPost() {
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 4);
        assertEquals(Arrays.asList(SURVEY, "Winter concert announced", "New studio opens", "Welcome to Lorrolor"), rows(list));
        assertEquals("Lorrolor Media", text(list.getAdapter().getView(1, null, list), R.id.blogTitle));
        assertEquals("Dec 07, 2026", text(list.getAdapter().getView(2, null, list), R.id.dateTextView));
        assertEquals("Lorrolor Media brings news, radio, music and video from the Lorrolor studios.", prefs().getString("OWNER_DESCRIPTION", ""));
        assertEquals(3, prefs().getLong("LATEST_BLOG_ID", 0));
        TestSupport.await(() -> toolbarColor(main) == 0xff283593);

        // Row 2 is the second post because the survey row shifts the posts down by one, so the
        // click selects index 1.
        list.performItemClick(null, 2, 2);
        started(main, BlogActivity.class);
        assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
    }

    /**
     * The cache file holds only the oldest post, and the version preference is set before start;
     * the list still ends with four rows, with the cached post once and the two fetched posts
     * above it.
     */
    @Test
    public void theTabStartsFromItsCachedPostsAndFetchesTheNewerOnes() throws Exception {
        try (java.io.FileOutputStream cache = RuntimeEnvironment.getApplication().openFileOutput(RetrieveBlogsXML.cacheFilename, 0)) {
            cache.write("<rss><channel><title>Lorrolor Media</title><item><blogid>1</blogid><title>Welcome to Lorrolor</title><pubDate>Sun, 6 Dec 2026 08:00 GMT</pubDate></item></channel></rss>".getBytes());
        }
        prefs().edit().putString("PREF_CURRENT_VERSION", "1").apply();
        MainActivity main = TestSupport.startMainActivity(new Intent());
        assertEquals(Arrays.asList(SURVEY, "Winter concert announced", "New studio opens", "Welcome to Lorrolor"), rows(list(main, 4)));
    }

    /**
     * Removing OWNER_DESCRIPTION first proves that refresh fetches the settings again. The list is
     * disabled as soon as the menu item is clicked and is enabled again, with a new adapter, when
     * the reload ends.
     */
    @Test
    public void theRefreshMenuReloadsTheList() {
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 4);
        ListAdapter before = list.getAdapter();
        prefs().edit().remove("OWNER_DESCRIPTION").apply();

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertFalse(list.isEnabled());
        TestSupport.await(() -> list.getAdapter() != before && list.isEnabled());
        assertEquals(4, list.getAdapter().getCount());
        assertFalse(prefs().getString("OWNER_DESCRIPTION", "").isEmpty());
    }

    /**
     * The tabs are about and blogs2 with category 2, so there is no blogs tab. Starting from
     * LATEST_BLOG_ID 2, the check for new posts still raises it to 3 and the toolbar color still
     * changes. Selecting the second tab lists category 2 only, the survey plus one post, under the
     * tabBlogs2 title.
     */
    @Test
    public void withoutABlogsTabTheNewPostCheckFetchesTheOwnersSettingsAndBlogs2ShowsItsCategory() {
        OwnerStrings.set(R.string.tab1, "about");
        OwnerStrings.set(R.string.tab2, "blogs2");
        OwnerStrings.set(R.string.tab2_categoryid, "2");
        OwnerStrings.set(R.string.tabBlogs2, "Studio");
        prefs().edit().putLong("LATEST_BLOG_ID", 2).apply();
        MainActivity main = TestSupport.startMainActivity(new Intent());
        TestSupport.await(() -> prefs().getLong("LATEST_BLOG_ID", 0) == 3 && toolbarColor(main) == 0xff283593);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = list(main, 2);
        assertEquals(Arrays.asList(SURVEY, "New studio opens"), rows(list));
        assertEquals("Studio", main.getSupportActionBar().getTitle().toString());
    }

    /**
     * The extras choose category 1 and its title, and the feed address comes from URL_GETBLOGS.
     * Two posts belong to that category, and row 1's blogTitle shows the category text instead of
     * the channel title.
     */
    @Test
    public void blogsActivityShowsTheBlogsOfTheCategoryInItsExtras() {
        prefs().edit().putString("URL_GETBLOGS", "https://www.media-host.example/xml/blogs/1001-lorrolor.xml").apply();
        BlogsActivity activity = Robolectric.buildActivity(BlogsActivity.class, new Intent()
                .putExtra("categoryid", "1").putExtra("categorytext", "Concerts")).setup().get();
        ListView list = list(activity, 3);
        assertEquals(Arrays.asList(SURVEY, "Winter concert announced", "Welcome to Lorrolor"), rows(list));
        assertEquals("Concerts", text(list.getAdapter().getView(1, null, list), R.id.blogTitle));
        assertEquals("Concerts", activity.getSupportActionBar().getTitle().toString());
    }

    /**
     * A feed that can't be fetched ends with a Network Error dialog, the list enabled again and
     * the progress bar invisible.
     */
    @Test
    public void anUnreachableFeedSaysSoAndStopsLoading() {
        prefs().edit().putString("URL_GETBLOGS", "https://www.media-host.example/xml/blogs/9999-nobody.xml").apply();
        BlogsActivity activity = Robolectric.buildActivity(BlogsActivity.class, new Intent()
                .putExtra("categoryid", "1").putExtra("categorytext", "Concerts")).setup().get();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(activity.findViewById(R.id.listView).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listProgressBar).getVisibility());
    }

    /**
     * With bLiveEvent Y and nothing bought, the splash starts by itself at launch and the live
     * event takes row 0, which makes five rows. Clicking row 0 starts the splash again with its
     * price, and cancelling it leaves MainActivity open.
     */
    @Test
    public void anUnboughtLiveEventOpensItsSplashFromTheTopRowAndBackLeavesIt() {
        OwnerStrings.set(R.string.bLiveEvent, "Y");
        MainActivity main = TestSupport.startMainActivity(new Intent());
        assertEquals("Winter Concert Live ", started(main, LiveEventActivity.class).getStringExtra("event_name"));
        ListView list = list(main, 5);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Winter Concert Live ", text(row, R.id.titleTextView));
        assertEquals("Listen Now", text(row, R.id.liveEventSecondLine));

        list.performItemClick(null, 0, 0);
        Intent splash = started(main, LiveEventActivity.class);
        assertEquals("$4.99", splash.getStringExtra("event_price"));
        shadowOf(main).receiveResult(splash, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }

    /**
     * A recorded purchase turns the launch into a prompt. Its positive button starts the player in
     * listenlive mode and puts the event stream first in the radio FeedAccount, which is a
     * different class from com.lorrolor.FeedAccount. Clicking row 0 then starts the player again.
     */
    @Test
    public void aBoughtLiveEventOffersToPlayAndPlaysFromTheTopRow() {
        OwnerStrings.set(R.string.bLiveEvent, "Y");
        IInAppBillingService.Stub.recordPurchase("com.lorrolor", "liveevent.winterconcert");
        MainActivity main = TestSupport.startMainActivity(new Intent());
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to listen to the event?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("listenlive", started(main, MusicPlayerActivity.class).getStringExtra("accttype"));
        assertEquals("https://www.media-host.example/stream/liveevent", com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0]);

        ListView list = list(main, 5);
        list.performItemClick(null, 0, 0);
        started(main, MusicPlayerActivity.class);
    }

    /**
     * An upcoming event shows its start time in row 0 instead of Listen Now. The expected text
     * reformats the feed-style date into the row's pattern.
     */
    @Test
    public void anUpcomingLiveEventShowsWhenItStarts() throws Exception {
        OwnerStrings.set(R.string.bLiveEvent, "Y");
        OwnerStrings.set(R.string.url_getLiveEvents, "https://www.media-host.example/json/liveevent/upcoming.json");
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 5);
        String starts = new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US)
                .format(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse("Sun, 20 Dec 2099 19:00:00 GMT"));
        assertEquals("Starts: " + starts, text(list.getAdapter().getView(0, null, list), R.id.liveEventSecondLine));
        // Any intent still queued must have no component, so no screen such as the splash was
        // started.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            assertNull(next.getComponent());
    }

    /**
     * Clicking the survey row passes the owner's collector hash to SMFeedbackActivity.
     */
    @Test
    public void theSurveyRowLaunchesTheOwnersSurvey() {
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 4);
        list.performItemClick(null, 0, 0);
        assertEquals("LRLR7Q2", started(main, SMFeedbackActivity.class).getStringExtra("smCollectorHash"));
    }

    /**
     * Returns the first BlogsFragment in the activity, whether it is visible or not, or null if
     * there is none.
     */
    private static BlogsFragment blogs(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BlogsFragment)
                return (BlogsFragment) f;
        return null;
    }

    /**
     * An attribute of a child tag is stored under tag:attribute, here image:width.
     */
    @Test
    public void aPostsChildTagKeepsItsAttributesUnderItsOwnName() throws Exception {
        List<Map<String, String>> posts = new RetrieveBlogsXML(Robolectric.buildActivity(Activity.class).setup().get())
                .parseXML("<rss><channel><title>Lorrolor Media</title><item>\n<title>Welcome</title>\n<image width=\"640\">blog1.jpg</image>\n</item></channel></rss>");
        assertEquals("640", posts.get(0).get("image:width"));
    }

    /**
     * The fragment is detached before refresh, so the failure arrives with no list on screen; a
     * dialog different from the one shown during setup must still appear.
     */
    @Test
    public void aFailedFetchArrivingAfterTheListIsGoneStillSaysSo() {
        prefs().edit().putString("URL_GETBLOGS", "https://www.media-host.example/xml/blogs/9999-nobody.xml").apply();
        BlogsActivity activity = Robolectric.buildActivity(BlogsActivity.class, new Intent()
                .putExtra("categoryid", "1").putExtra("categorytext", "Concerts")).setup().get();
        BlogsFragment blogs = blogs(activity);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        activity.getSupportFragmentManager().beginTransaction().detach(blogs).commitNow();
        blogs.refresh();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Drawing the event row comes first so the countdown timer exists, and the timer is read here
     * by reflection. After the screens close, scheduling on it throws IllegalStateException, which
     * Timer does once it has been cancelled.
     */
    @Test
    public void closingTheScreenStopsTheUpcomingEventsTimer() throws Exception {
        OwnerStrings.set(R.string.bLiveEvent, "Y");
        OwnerStrings.set(R.string.url_getLiveEvents, "https://www.media-host.example/json/liveevent/upcoming.json");
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 5);
        list.getAdapter().getView(0, null, list);
        java.lang.reflect.Field field = BlogsFragment.class.getDeclaredField("mEventTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(blogs(main));
        TestSupport.closeMainActivities();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));
    }

    /**
     * Draws a row on a first MainActivity, closes that activity and opens another; rows on the new
     * screen must carry the new activity as their context, not the closed one.
     */
    @Test
    public void aNewScreenDrawsItsRowsInItsOwnContext() {
        ListView first = list(TestSupport.startMainActivity(new Intent()), 4);
        first.getAdapter().getView(1, null, first);
        TestSupport.closeMainActivities();
        MainActivity main = TestSupport.startMainActivity(new Intent());
        ListView list = list(main, 4);
        assertSame(main, list.getAdapter().getView(1, null, list).getContext());
    }
}
