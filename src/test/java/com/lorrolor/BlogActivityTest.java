/*
 * Fills the shared FeedAccount with two posts and a selection, opens BlogActivity and checks which
 * post it shows: the title, the date, the description with its HTML tags stripped, and the picture
 * once it has loaded. A post with no picture hides the picture frame, and a selection of -1 makes
 * the screen finish at once.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BlogActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * The arrays are parallel, with index 0 the newer post and index 1 the older, and selected
     * picks one of them; showPosts(1, ...) therefore shows the second title, date, description and
     * picture.
     */
    private static void showPosts(int selected, String... pics) {
        FeedAccount feed = FeedAccount.getInstance();
        feed.setItemIDArray(new String[]{"3", "2"});
        feed.setTitleArray(new String[]{"Winter concert announced", "New studio opens"});
        feed.setLinkArray(new String[]{"https://www.media-host.example/blog/3", "https://www.media-host.example/blog/2"});
        feed.setDateArray(new String[]{"Tue, 8 Dec 2026 10:00 GMT", "Mon, 7 Dec 2026 09:00 GMT"});
        feed.setDescriptionArray(new String[]{"The Lorrolor winter concert takes place on the 20th.", "Our <b>new studio</b> is open for live sessions."});
        feed.setPicArray(pics);
        feed.setSelectionIndex(selected);
    }

    @Test
    public void showsTheSelectedPostWithItsPicture() {
        showPosts(1, "https://www.media-site.example/images/blog3.jpg", "https://www.media-site.example/images/blog2-s.jpg");
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();

        assertEquals("New studio opens", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Mon, 7 Dec 2026 09:00 GMT", ((TextView) activity.findViewById(R.id.dateTextView)).getText().toString());
        // The description's <b> tags are dropped from the displayed text.
        assertEquals("Our new studio is open for live sessions.", ((TextView) activity.findViewById(R.id.descriptionTextView)).getText().toString());
        // the full-size picture blog2.jpg, not the thumbnail blog2-s.jpg the server doesn't have
        TestSupport.await(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Once the progress bar is gone, the picture has been set on the view.
        assertNotNull(((ImageView) activity.findViewById(R.id.thumbImageView)).getDrawable());
    }

    @Test
    public void aPostWithoutPictureHidesItAndNoSelectionClosesThePage() {
        showPosts(0, "", "");
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.thumbImageViewFrame).getVisibility());

        // An index of -1 selects nothing, so a new BlogActivity is already finishing after setup.
        FeedAccount.getInstance().setSelectionIndex(-1);
        assertTrue(Robolectric.buildActivity(BlogActivity.class).setup().get().isFinishing());
    }
}
