/*
 * Checks the feed download end to end against the local content server. The task fetches the
 * address it is given and hands the body to its callback. It also writes the same text to the
 * app's private file named in its arguments, and the test reads that file back and compares it.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class RetrieveFeedTaskTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void fetchesTheFeedCachesItAndHandsItToTheDelegate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the lambda hand back the result, since a lambda can capture only
        // effectively final locals.
        String[] result = new String[1];
        new RetrieveFeedTask(feed -> result[0] = feed, activity, "", "", "blogs.xml")
                .execute("https://www.media-host.example/xml/blogs/1001-lorrolor.xml");

        TestSupport.await(() -> result[0] != null);
        assertTrue(result[0].contains("<title>Winter concert announced</title>"));
        try (FileInputStream in = activity.openFileInput("blogs.xml")) {
            assertEquals(result[0], new String(in.readAllBytes()));
        }
    }
}
