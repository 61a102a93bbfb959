package com.lorrolor.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.BlogActivity;
import com.lorrolor.BlogsActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.OwnerStrings;
import com.lorrolor.R;
import com.lorrolor.TestSupport;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class CategoriesFragmentTest {
    /**
     * The launched activity is kept so close() can take it down after each test.
     */
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void close() {
        if (main != null)
            main.pause().stop().destroy();
        // Owner string overrides would otherwise carry into the next test.
        OwnerStrings.reset();
    }

    /** The app as launched with the owner's second tab set to categories and the survey an earlier start stored; that tab selected. */
    private GridView open() {
        // The second tab shows categories only if the string is set before the activity is built.
        OwnerStrings.set(R.string.tab2, "categories");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_SURVEY", "LRLR7Q2").putString("SURVEY_TEXT", "Tell us what you think of the app").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        GridView[] grid = new GridView[1];
        // The fragment's view and the grid's adapter appear after the tab is selected, so both are
        // polled for.
        TestSupport.await(() -> {
            for (Fragment fragment : main.get().getSupportFragmentManager().getFragments())
                if (fragment instanceof CategoriesFragment && fragment.getView() != null)
                    grid[0] = fragment.getView().findViewById(R.id.gridView);
            return grid[0] != null && grid[0].getAdapter() != null;
        });
        return grid[0];
    }

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String title(GridView grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.titleTextView)).getText().toString();
    }

    /** The next screen the app opened (the start's permission request aside). */
    private Intent opened() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Permission requests from the start are skipped one after another; null means nothing
        // else was opened.
        return intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) ? opened() : intent;
    }

    private Intent tap(GridView grid, int position) {
        grid.performItemClick(null, position, position);
        return opened();
    }

    @Test
    public void showsTheOwnersCategoriesAndATapOpensThatCategorysBlogs() {
        GridView grid = open();
        // The survey row takes the first two cells; Archive has no post to take its picture from and is left out
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Tell us what you think of the app", ((TextView) cell(grid, 0).findViewById(R.id.titleTextViewSurvey)).getText().toString());
        // News and Studio sit at positions 2 and 3, after the two survey cells.
        assertEquals("News", title(grid, 2));
        assertEquals("Studio", title(grid, 3));
        ImageView picture = cell(grid, 3).findViewById(R.id.thumbImageView);
        // The picture loads asynchronously, after the cell is drawn.
        TestSupport.await(() -> picture.getDrawable() != null);

        Intent blogs = tap(grid, 3);
        assertEquals(BlogsActivity.class.getName(), blogs.getComponent().getClassName());
        assertEquals("Studio", Robolectric.buildActivity(BlogsActivity.class, blogs).setup().get().getSupportActionBar().getTitle());

        assertEquals(SMFeedbackActivity.class.getName(), tap(grid, 0).getComponent().getClassName());
    }

    @Test
    public void theSliderShowsTheConfiguredCategorysPostsAboveTheGrid() {
        OwnerStrings.set(R.string.categoriesSliderId, "1");
        GridView grid = open();
        // survey (2 cells), slider (2 cells), News, Studio
        assertEquals(6, grid.getAdapter().getCount());
        ViewPager slider = cell(grid, 2).findViewById(R.id.pagerView);
        assertEquals(2, slider.getAdapter().getCount());
        // Page 1 is the slider's second post.
        ViewGroup page = (ViewGroup) slider.getAdapter().instantiateItem(slider, 1);
        page.getChildAt(0).performClick();
        Intent post = opened();
        assertEquals("Welcome to Lorrolor", ((TextView) Robolectric.buildActivity(BlogActivity.class, post).setup().get()
                .findViewById(R.id.titleTextView)).getText().toString());

        assertEquals("Studio", title(grid, 5));
        assertEquals("Studio", Robolectric.buildActivity(BlogsActivity.class, tap(grid, 5)).setup().get().getSupportActionBar().getTitle());
    }

    @Test
    public void laterStartsShowTheSavedCategoriesAndOfferTheSurveyByItselfUpToFourTimes() {
        open();
        main.pause().stop().destroy();
        // With the count at 4 the survey still opens by itself on the next start, and not on the
        // start after that.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(CategoriesFragment.SURVEY_COUNT_TAG, 4).commit();
        GridView grid = open();
        // the saved categories show, and the download that follows redraws them
        TestSupport.await(() -> grid.getAdapter().getCount() == 4 && "Studio".equals(title(grid, 3)));
        // Cells redrawn after the download carry the new activity as context, not the destroyed
        // one.
        assertSame(main.get(), cell(grid, 3).getContext());
        assertEquals(SMFeedbackActivity.class.getName(), opened().getComponent().getClassName());
        main.pause().stop().destroy();

        open();
        assertNull(opened());
    }

    @Test
    public void aFailedDownloadSaysSo() {
        // the first start: no categories yet
        FeedAccount.getInstance().setItemIDArray(null);
        FeedAccount.getInstance().setTitleArray(null);
        FeedAccount.getInstance().setPicArray(null);
        // The categories URL is pointed at one whose download fails.
        OwnerStrings.set(R.string.url_getCategories, "https://www.media-host.example/xml/categories/USERID-nobody.xml");
        GridView grid = open();
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the failed download the grid is left with no cells.
        assertEquals(0, grid.getAdapter().getCount());
    }
}
