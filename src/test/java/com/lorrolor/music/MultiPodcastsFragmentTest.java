/*
 * Hosts MultiPodcastsFragment in a BVActivity, selects its page by hand as a pager would, and
 * checks that the grid lists two podcasts. Tapping the second podcast must start
 * MusicListingActivity. The captured intent is replayed into that activity, which loads its own
 * episode list and shows the podcast's name as its action bar title.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.TestSupport;

import contentserver.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "multipodcasts" tab: the configured podcasts, each opening its episodes. */
@RunWith(RobolectricTestRunner.class)
public class MultiPodcastsFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void showsThePodcastsAndAPodcastOpensItsEpisodes() {
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        // The bare activity is given a Toolbar as its support action bar before the fragment is
        // added.
        activity.setSupportActionBar(new Toolbar(activity));
        MultiPodcastsFragment fragment = new MultiPodcastsFragment();
        // commitNow runs the transaction at once, so the fragment's views exist when
        // onPageSelected is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.onPageSelected();

        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // The test waits for the second feed's parsed items to appear in FeedAccount, not just for
        // an adapter, so that cell's title is loaded before it is read.
        TestSupport.await(() -> FeedAccount.getInstance().getFeedArrayDict("https://www.media-host.example/rss/interviews.xml") != null);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Lorrolor Interviews", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.titleTextView)).getText());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicListingActivity.class.getName(), intent.getComponent().getClassName());

        MusicListingActivity episodes = Robolectric.buildActivity(MusicListingActivity.class, intent).setup().get();
        ListView list = (ListView) episodes.findViewById(R.id.musicListView);
        // The episode screen loads separately from the grid, so its adapter is awaited again.
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Talking with Mara Vale", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView)).getText());
        assertEquals("Lorrolor Interviews", episodes.getSupportActionBar().getTitle());
    }
}
