/*
 * Downloads one JSON object in the background, copies it into a map of strings, and hands it to
 * the delegate on the main thread, but only when it has a non-empty id. The static checks compare
 * the event's start and end strings with the current time.
 */
package com.lorrolor.liveevent;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/* Fetches the owner's paid live event (id = its in-app product, event_pic, event_background, event_text_color,
   event_url, event_start, event_end) and hands it to the delegate, which asks Play Billing for the rest. */
public class LiveEventTask extends AsyncTask<String, Void, Map<String, String>> {
    public interface LiveEventDelegate {
        void retrieveIAP(Map<String, String> feedItemIAP);
    }

    /**
     * Used for both the connect and the read timeout, as 20000 milliseconds.
     */
    public static final int timeoutSeconds = 20;
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    private LiveEventDelegate delegate;

    public LiveEventTask(LiveEventDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Map<String, String> doInBackground(String... urls) {
        StringBuilder sb = new StringBuilder();
        try {
            // Only the first URL given to execute is fetched; a network failure, a timeout or a
            // body that is not a JSON object falls to the catch and gives null, the same result as
            // no event.
            URLConnection urlConnection = new URL(urls[0]).openConnection();
            urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

            InputStream is = urlConnection.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }

            JSONObject json = new JSONObject(sb.toString());
            Map<String, String> event = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString coerces values that are not strings, so a number 5 is stored as "5".
                event.put(key, json.getString(key));
            }

            // A missing or empty id means there is no event; returning null keeps onPostExecute
            // from calling the delegate.
            if (event.get("id") == null || event.get("id").equalsIgnoreCase("")) {
                Log.i(getClass().getSimpleName(), "No live event");
                return null;
            }
            return event;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> event) {
        // Runs on the main thread; a null result or a null delegate is dropped without any
        // callback.
        if (event != null && delegate != null) {
            delegate.retrieveIAP(event);
        }
    }

    public static boolean isEventLive(Map<String, String> event) {
        // True only while start <= now < end; an absent or unparsable date makes it false.
        Date start = parseDate(event, "event_start");
        Date end = parseDate(event, "event_end");
        Date now = new Date();
        return start != null && end != null && !now.before(start) && now.before(end);
    }

    public static boolean hasEventEnded(Map<String, String> event) {
        Date end = parseDate(event, "event_end");
        // Now equal to or past the end counts as ended; with no readable end it answers false.
        return end != null && !new Date().before(end);
    }

    private static Date parseDate(Map<String, String> event, String key) {
        try {
            // Locale.US lets English day and month names parse on any device, and non-lenient
            // parsing rejects an impossible day instead of rolling it into the next month; a null
            // value throws here and is caught, giving null.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            sdf.setLenient(false);
            return sdf.parse(event.get(key));
        } catch (Exception e) {
            return null;
        }
    }
}
