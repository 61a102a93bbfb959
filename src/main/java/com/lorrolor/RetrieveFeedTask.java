/*
 * Fetches a feed with a GET request through OAuthRequest using the given client id and secret,
 * optionally caches the response text in a private file, and passes it to the delegate on the UI
 * thread. The cache file is overwritten on each run.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;

public class RetrieveFeedTask extends AsyncTask<String, Void, String> {
    public interface RetrieveFeedTaskDelegate {
        void retrieveFeedComplete(String result);
    }

    private Activity activity;
    private String cacheFilename;
    private RetrieveFeedTaskDelegate delegate;
    private String clientID, clientSecret;

    public RetrieveFeedTask(RetrieveFeedTaskDelegate delegate, Activity activity, String clientID, String clientSecret, String cacheFilename) {
        this.delegate = delegate;
        this.activity = activity;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.cacheFilename = cacheFilename;
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = strings[0];

        // The last argument is passed as an empty string.
        OAuthRequest auth = new OAuthRequest(url, clientID, clientSecret, "");
        auth.setRequestMethod("GET");

        String result = auth.sendRequest();

        // Caching is skipped when no file name or activity is given; a null response makes
        // getBytes throw, which the catch absorbs, so null still reaches the delegate.
        if (cacheFilename != null && !cacheFilename.equalsIgnoreCase("") && activity != null) {
            try (FileOutputStream fos = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE)) {
                fos.write(result.getBytes());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            // Without a delegate the response is dropped after caching.
            delegate.retrieveFeedComplete(result);
        }
    }
}
