/*
 * Posts a song-request form with PostDataTask to the content server and checks the status code and
 * body that the task hands to its callback. post clears the last response, runs the task and waits
 * until the callback has filled the code and response fields. ContentServer.kept lists the
 * requests the server stored, so the first test compares counts to see whether a post was kept.
 * The second test covers an empty URL, a path the server does not answer and a device with no
 * active network.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PostDataTaskTest {
    private static final String URL = "https://www.media-host.example/svc/songrequest";
    private Activity activity;
    private int code;
    private String response;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void post(Map<String, String> form, String url) {
        // Reset to null so that the wait below cannot be satisfied by the previous call's
        // response.
        response = null;
        // The callback writes the fields that the test reads after the wait.
        new PostDataTask(activity, (iRetCode, result) -> {
            code = iRetCode;
            response = result;
        }, form).execute(url);
        TestSupport.await(() -> response != null);
    }

    private static Map<String, String> form(String email) {
        Map<String, String> form = new HashMap<>();
        form.put("userid", "1001");
        form.put("username", "lorrolor");
        form.put("projectid", "1");
        form.put("name", "Ann");
        form.put("email", email);
        form.put("song", "Morning Light");
        return form;
    }

    @Test
    public void postsAFormThatTheServerChecksAndKeeps() throws Exception {
        // The server may already hold requests from earlier posts, so the count is taken first,
        // and the new request is then expected at index before.
        int before = ContentServer.kept("songrequests").size();
        post(form("ann@mail.example"), URL);

        assertEquals(PostDataTask.STATUS_OK, code);
        assertTrue(response, response.contains("\"status_code\":\"0\""));
        assertEquals("Morning Light", ContentServer.kept("songrequests").get(before).get("song"));

        // An invalid email still gives STATUS_OK because the server answered. The error is in the
        // body, and the count shows the request was not kept.
        post(form("not-an-email"), URL);
        assertEquals(PostDataTask.STATUS_OK, code);
        assertTrue(response, response.contains("Invalid email"));
        assertEquals(before + 1, ContentServer.kept("songrequests").size());
    }

    @Test
    public void reportsNoUrlNoConnectionAndNoResponse() {
        post(form("ann@mail.example"), "");
        assertEquals(PostDataTask.STATUS_NO_URL, code);

        // A path the server does not serve must give STATUS_NO_RESPONSE.
        post(form("ann@mail.example"), "https://www.media-host.example/svc/missing");
        assertEquals(PostDataTask.STATUS_NO_RESPONSE, code);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the task reports STATUS_NO_INTERNET. This runs last because it
        // changes the connectivity shadow for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        post(form("ann@mail.example"), URL);
        assertEquals(PostDataTask.STATUS_NO_INTERNET, code);
    }
}
