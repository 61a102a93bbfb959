/*
 * Tests of LiveEventTask. fetch() runs the task on a JSON file under the base URL, waits for it to
 * finish and returns the map handed to its callback, or null. The static checks then class each
 * fetched event as live, upcoming or ended.
 */
package com.lorrolor.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.lorrolor.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LiveEventTaskTest {
    private static final String URL = "https://www.media-host.example/json/liveevent/";

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    private static Map<String, String> fetch(String file) {
        // A one-element array lets the lambda store the callback's value.
        Object[] event = new Object[1];
        LiveEventTask task = new LiveEventTask(feedItemIAP -> event[0] = feedItemIAP);
        task.execute(URL + file);
        // AsyncTask runs onPostExecute before its status becomes FINISHED, so the callback has run
        // once this wait ends.
        TestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) event[0];
        return result;
    }

    @Test
    public void fetchesTheOwnersEventAndTellsLiveUpcomingAndEndedApart() {
        Map<String, String> live = fetch("1001-lorrolor.json");
        assertEquals("liveevent.winterconcert", live.get("id"));
        assertEquals("https://www.media-host.example/images/liveevent.jpg", live.get("event_pic"));
        assertTrue(LiveEventTask.isEventLive(live));
        assertFalse(LiveEventTask.hasEventEnded(live));

        Map<String, String> upcoming = fetch("upcoming.json");
        assertFalse(LiveEventTask.isEventLive(upcoming));
        assertFalse(LiveEventTask.hasEventEnded(upcoming));

        Map<String, String> ended = fetch("ended.json");
        assertFalse(LiveEventTask.isEventLive(ended));
        assertTrue(LiveEventTask.hasEventEnded(ended));
    }

    @Test
    public void noEventIsHandedOnWhenTheOwnerHasNone() {
        // Whether null is handed on or no callback happens at all, fetch returns null here.
        assertNull(fetch("9999-nobody.json"));
    }
}
