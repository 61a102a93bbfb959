package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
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
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

/* The "videosgrid" tab, hosted as MainActivity hosts it, paging through the playlist on the content server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeGridTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void ownerPlaylist() {
        FeedAccount.getInstance().setChannelID("");
        FeedAccount.getInstance().setChannelName("");
    }

    static BVActivity host(YoutubeGridFragment fragment) {
        BVActivity activity = hostUnselected(fragment);
        fragment.onPageSelected();
        return activity;
    }

    static BVActivity hostUnselected(YoutubeGridFragment fragment) {
        BVActivity activity = Robolectric.buildActivity(BVActivity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void gridPagesThroughThePlaylistAndATapPlaysTheVideo() {
        BVActivity activity = host(new YoutubeGridFragment());
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 50);
        assertTrue(activity.getFileStreamPath("videos_PLlorrolor.xml").exists());

        // Scrolled to its end, the grid asks for the next page
        grid.setSelection(49);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> grid.getAdapter().getCount() == 55);
        TextView last = grid.getAdapter().getView(54, null, grid).findViewById(R.id.titleTextView);
        assertEquals("Behind the Scenes #1", last.getText().toString());

        shadowOf(grid).performItemClick(52);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
        assertEquals("https://www.youtube.com/embed/lorrolor003?autoplay=1",
                shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyPlaylistShowsTheNoVideosRow() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("OWNER_PLAYLISTID", "PLempty").commit();
        BVActivity activity = host(new YoutubeGridFragment());
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("No videos available", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
    }

    @Test
    public void theSecondGridShowsItsConfiguredPlaylist() {
        YoutubeGridFragment fragment = new YoutubeGridFragment();
        fragment.setYoutubeOverride("lorrolorstudio");
        fragment.setPlaylistOverride("PLstudio");
        BVActivity activity = host(fragment);
        GridView grid = activity.findViewById(R.id.gridView);
        TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.titleTextView);
        assertEquals("Mixing the winter single", first.getText().toString());
        assertTrue(activity.getFileStreamPath("videos_PLstudio.xml").exists());

        // Opened again, before it is selected, it shows the cached page
        YoutubeGridFragment again = new YoutubeGridFragment();
        again.setYoutubeOverride("lorrolorstudio");
        again.setPlaylistOverride("PLstudio");
        GridView cachedGrid = hostUnselected(again).findViewById(R.id.gridView);
        TestSupport.await(() -> cachedGrid.getAdapter() != null && cachedGrid.getAdapter().getCount() == 3);
    }
}
