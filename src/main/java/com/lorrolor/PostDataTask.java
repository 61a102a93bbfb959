/*
 * Posts form data to a URL on a background thread and reports a status code and the response to a
 * delegate. execute is given the URL. doInBackground checks connectivity and the URL, then posts
 * the data through an unsigned OAuthRequest and records the outcome in iRetCode. onPostExecute
 * hands that code and the response to the delegate on the main thread.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

public class PostDataTask extends AsyncTask<String, Void, String> {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_INTERNET = -1;
    public static final int STATUS_NO_URL = -2;
    public static final int STATUS_NO_RESPONSE = -3;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work finishes.
     */
    private int iRetCode = PostDataTask.STATUS_OK;
    private Activity activity = null;
    private PostDataTaskTaskDelegate delegate = null;
    private Map<String, String> postData = null;

    public interface PostDataTaskTaskDelegate {
        void postDataTaskComplete(int iRetCode, String response);
    }

    public PostDataTask(Activity activity, PostDataTaskTaskDelegate delegate, Map<String, String> postData) {
        this.activity = activity;
        this.delegate = delegate;
        this.postData = postData;
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = "";
        // Only the first argument to execute is used, and at least one must be given.
        String url = urls[0];

        // Check if we have a internet connection
        if(this.activity != null)
        {
            // The connectivity check runs only when an Activity was supplied; with a null Activity
            // the request is attempted directly.
            if(!Connectivity.isNetworkOnline(this.activity))
            {
                Log.i(this.getClass().getSimpleName(), "No Connection");
                this.iRetCode = PostDataTask.STATUS_NO_INTERNET;
                return "";
            }
        }

        if(url == null || url.equalsIgnoreCase(""))
        {
            Log.i(this.getClass().getSimpleName(), "No URL");
            this.iRetCode = PostDataTask.STATUS_NO_URL;
            return "";
        }

        Log.i(this.getClass().getSimpleName(), "PostData URL: " + url);

        try {
            // The key, secret and token are empty, so sendRequest still signs but adds no
            // Authorization header.
            OAuthRequest oAuthRequest = new OAuthRequest(url, "", "", "", this.postData);
            oAuthRequest.setRequestMethod("POST");
            response = oAuthRequest.sendRequest();

            // No response from SVC
            if (response == null || response.equalsIgnoreCase(""))
            {
                // sendRequest returns "" on any failure, so network and HTTP errors all end up as
                // STATUS_NO_RESPONSE.
                this.iRetCode = PostDataTask.STATUS_NO_RESPONSE;
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All OK
        this.iRetCode = PostDataTask.STATUS_OK;
        return response;
    }

    /**
     * Runs on the main thread. With a null delegate the result is dropped.
     */
    @Override
    protected void onPostExecute(String result) {
        // Hand the result to the delegate
        if(delegate != null)
            delegate.postDataTaskComplete(this.iRetCode, result);
    }
}
