/*
 * Runs a signed POST off the main thread to fetch the streaming URL for one song id. It strips
 * JSON slash escapes and quotes from the reply, then passes the URL to the delegate on the main
 * thread. Only the first id given to execute is used.
 */
package com.lorrolor.music;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;

/* Asks Audiomack (signed POST to its play URL) for the streaming URL of a song id and hands it to the delegate. */
public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {

    public interface GetAudioMackStreamTaskDelegate {
        void playAudioMackStream(String songUrl);
    }

    private GetAudioMackStreamTaskDelegate delegate;
    private String clientId, clientSecret;

    public GetAudioMackStreamTask(GetAudioMackStreamTaskDelegate delegate, String clientId, String clientSecret) {
        this.delegate = delegate;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected String doInBackground(String... songIds) {
        Log.i(getClass().getSimpleName(), "Retrieving URL from AudioMack for ID: " + songIds[0]);

        // Signs with the client id and secret given to the constructor and an empty last argument.
        // The play URL comes from the shared FeedAccount for this song id.
        OAuthRequest request = new OAuthRequest(FeedAccount.getInstance().getAudioMackPlayURL(songIds[0]), clientId, clientSecret, "");
        request.setRequestMethod("POST");
        String songUrl = request.sendRequest();

        songUrl = songUrl.replace("\\/", "/");  // unescape slashes
        songUrl = songUrl.replace("\"", "");  // remove the quotes
        Log.i(getClass().getSimpleName(), "Streaming URL: " + songUrl);
        return songUrl;
    }

    @Override
    protected void onPostExecute(String songUrl) {
        // Without a delegate, the fetched URL is simply dropped.
        if (delegate != null)
            delegate.playAudioMackStream(songUrl);
    }
}
