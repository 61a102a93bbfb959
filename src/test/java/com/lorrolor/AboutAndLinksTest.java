/*
 * Opens the About and Links screens against the local content server. About must show the owner
 * description saved in preferences. Links must list the owner's links under the saved label and
 * open a tapped link in a VIEW intent.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLinksTest {
    /**
     * Started once before any test in the class runs.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void aboutShowsTheOwnersDescription() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_DESCRIPTION", "Lorrolor Media brings news and music.").commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        WebView webView = about.findViewById(R.id.webView);
        // The description is loaded as the WebView's data without any change.
        assertEquals("Lorrolor Media brings news and music.", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("About", about.getSupportActionBar().getTitle());
    }

    @Test
    public void linksListsTheOwnersLinksAndOpensATappedOne() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_LINKS_LABEL", "Our Links").commit();
        LinksActivity links = Robolectric.buildActivity(LinksActivity.class).setup().get();
        // The list is the first child of the fragment container.
        ListView list = (ListView) ((ViewGroup) links.findViewById(R.id.fragmentContainer)).getChildAt(0);
        // The rows appear asynchronously, so the test waits until all three are present.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        assertEquals("Our Links", links.getSupportActionBar().getTitle());
        assertEquals("Concert tickets", list.getAdapter().getItem(1));
        // Row 1 is the second link, and its URL becomes the data of the started intent.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.media-host.example/tickets", opened.getDataString());
    }
}
