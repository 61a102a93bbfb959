/*
 * Downloads a JSON feed on a background thread and takes its "results" array. Each item may be
 * reshaped for one of two configured usernames. When saving is enabled, each item and its album
 * tracks are written into the local SQLite tables Tracks and Songs. For pages after the first,
 * items are appended to the caller's existing array, and the combined array goes to the delegate
 * on the UI thread. The constructors capture all state, and execute must receive the feed URL as
 * its first argument.
 */
package com.lorrolor.music;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the feed URL as input, reports no progress, and produces the collected item array.
 */
public class RetrieveJsonFeedTask extends AsyncTask<String, Void, JSONArray> {
	
	private String sTitle;
	/**
	 * Items already loaded by the caller; used as the accumulator only when iPage is greater than
	 * 1, so new items are put into that same array.
	 */
	private JSONArray aCurrent = null;
	private String strKey, audioSource;
	private Context activity;  
	/**
	 * A maxItems of 0 means no limit; otherwise only the first maxItems result entries are
	 * processed, e.g. 5 stops the loop at index 5.
	 */
	private int iPage, maxItems;
    /**
     * Callback invoked on the UI thread with the request key, the resulting array and a category
     * string.
     */
    public interface RetrieveJsonFeedDelegate {
         void jsonFeedComplete(String strKey, JSONArray iMusic, String category);
    }
    private RetrieveJsonFeedDelegate delegate;
    /**
     * Applied to both the connect and the read timeout, converted to 30000 milliseconds.
     */
    private final static int timeoutSeconds = 30;

    /**
     * Leaves maxItems at 0 so every result entry is processed; audioSource is fixed at "7" and
     * stored in each saved Tracks row.
     */
    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activity, String strKey, JSONArray aCurrent, int iPage)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.iPage = iPage;
        this.aCurrent = aCurrent;
        this.strKey = strKey;
        this.maxItems = 0;
        this.audioSource = "7";
    }
  
    /**
     * Same as the other constructor but caps how many result entries are processed.
     */
    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activity, String strKey, JSONArray aCurrent, int iPage, int maxItems)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.iPage = iPage;
        this.aCurrent = aCurrent;
        this.strKey = strKey;
        this.maxItems = maxItems;
        this.audioSource = "7";
    }
	
	@Override
	protected JSONArray doInBackground(String... urls) {
		
		//Check if Network is Available
    	if(!Connectivity.isNetworkOnline(this.activity))
    	{
    		Log.i(getClass().getSimpleName(), "No Connection");
    		return null;
    	}
    	
		// Only the first argument passed to execute is read.
		String urlString = urls[0]; // this should be a single url
		if(urlString == null || urlString.equalsIgnoreCase(""))
		{
			Log.i(getClass().getSimpleName(), "No JSON Feed URL");
			return null;
		}
			
		Log.i(getClass().getSimpleName(), "Load JSON Feed URL: " +urlString);
		
		JSONArray aResults = null, aTemp = null;
		InputStream is = null;
		BufferedReader reader = null;
		String resultJSON = "";
		SQLiteDatabase mydb = null;
		
		// Downloads and saves JSON Feed Data
		try{
			URL url = new URL(urlString);
		   
			 URLConnection urlConnection = url.openConnection();
			 urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		     urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			 
		     is = urlConnection.getInputStream();
		
			// Converts response to string
		    reader = new BufferedReader(new InputStreamReader(is));
		    // Lines are concatenated without separators, which is harmless for JSON whitespace.
		    String line = "";
		    resultJSON = "";
		    while ((line = reader.readLine()) != null){
		    	resultJSON += line;
		    } 
		    reader.close();
		    if (is!=null)
		    	is.close();
		
			// Convert Response JSON to JSONObject
			if(resultJSON == null || resultJSON == "")
				return null;
			
		    Object json;
		    JSONObject jObj;

		    resultJSON = Http.formatJSON(resultJSON);
		    // The feed must be a JSON object with a "results" key; without that key the task
		    // yields null.
		    jObj = new JSONObject(resultJSON);
			
			json = jObj;
			if(json instanceof JSONObject)
	    	{
	    		jObj = (JSONObject) json;
	    		if(jObj.has("results"))
	    			aResults = jObj.getJSONArray("results");
	    		else
	    			return null;
	    		
	    	}else if(json instanceof JSONArray)
	    		aResults = (JSONArray) json;
			
		    ///////////////Load Database/////////////////////
		    
		    aTemp = new JSONArray();
		    //Append if feed 2 or greater
		    if (aCurrent != null && iPage > 1)
		    	aTemp = aCurrent;
		    
    		// Both flags are string resources compared case-insensitively against "Y".
    		String s_allowSaved = activity.getResources().getString(R.string.allowSaved);
    		String s_allowSearch = activity.getResources().getString(R.string.allowSearch);
		    
		    //Save Feed Data
		    JSONObject aNew = null;
		    long postDate = 0;		
		    String SQL = "";
		    
		    // The database is opened only if saving or searching is enabled, and every later use
		    // of mydb is guarded by the same flags.
		    if(s_allowSaved.equalsIgnoreCase("Y") || s_allowSearch.equalsIgnoreCase("Y"))
		    	mydb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
		    
		    //Create DB Tables
		    if(s_allowSaved.equalsIgnoreCase("Y") || s_allowSearch.equalsIgnoreCase("Y")){
		    	// trackId and songId are primary keys, so the INSERT OR REPLACE statements below
		    	// overwrite rows when a feed is downloaded again.
		    	mydb.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
		    	mydb.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
		    	
		    }
		    
		    //Loop feed data elements
		    for (int i = 0; i < aResults.length() ; i++ )
		    {		    
		    	//Check number of records to load
	            if(maxItems != 0 && maxItems <= i)
	            	break;
		    	
		    	// A non-object entry makes getJSONObject throw, which ends the loop through the
		    	// catch blocks.
		    	aNew = aResults.getJSONObject(i);
		    	//Format JSON
				if(activity.getResources().getString(R.string.username).equalsIgnoreCase("samplelabel"))
					aNew = formatJson_contraband(aNew);
				else if(activity.getResources().getString(R.string.username).equalsIgnoreCase("sampleshow"))
					aNew = formatJson_dougstewartshow(aNew);

                // Only allowSaved triggers inserts; with only allowSearch set, the tables are
                // created but nothing is written here. Items dropped by a formatter (null) are
                // skipped.
                if(s_allowSaved.equalsIgnoreCase("Y") && aNew != null){
                    //Save Feed Data (a show's formatted item has no release date, artist or buy link)
                    postDate = aNew.optLong("released");
                    int trackType = 0;
                    if(aNew.has("tracks"))
                        trackType = 1;

                    SQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl) ";
                    // audioSource, postDate and trackType are concatenated into the statement,
                    // while the remaining values are bound through the argument array; streamUrl
                    // is stored empty.
                    SQL += " VALUES(?,'" +audioSource +"',?,?,?,?," +postDate +",?," +trackType +", '');";
                    // getString throws if id, title, artwork_url or permalink_url is missing,
                    // whereas optString turns a missing artist or buy_link into an empty string.
                    Object[] trackArgs = new Object[]{aNew.getString("id"), aNew.optString("artist"), aNew.getString("title"), aNew.getString("artwork_url"), aNew.getString("permalink_url"), aNew.optString("buy_link")};
                    Log.i(getClass().getSimpleName(), "SQL: " +SQL);
                    mydb.execSQL(SQL, trackArgs);
			    			    	
                    //Check for Album Tracks
                    if (trackType == 1)
                    {
                        //Loop track data elements
                        JSONArray aTracks = aNew.getJSONArray("tracks");
                        JSONObject aTrack = null;
                        // Song numbers are 1-based: the track at j = 0 is stored as songNum 1.
                        for (int j = 0; j < aTracks.length() ; j++ )
                        {
                            aTrack = aTracks.optJSONObject(j);

                            String song_id = aTrack.getString("song_id");
                            String title = aTrack.getString("title");

                            SQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) ";
                            SQL += " VALUES(?,?," +(j + 1) +",?);";
                            // Each song row is tied to its parent album through the album's id.
                            Object[] songArgs = new Object[]{song_id, title, aNew.getString("id")};
                            Log.i(getClass().getSimpleName(), "SQL: " +SQL);
                            mydb.execSQL(SQL, songArgs);

                        }
                    }
                }

		    	//If formated properly, save to results
		    	if(aNew != null)
		    		aTemp.put(aNew);
		    	
		    } 		
	    	
		}catch(JSONException e){
		    e.printStackTrace();
		    // On any caught failure the raw, unformatted results array is returned, or null if
		    // parsing never assigned it; aTemp is discarded.
		    return aResults;
		}catch(SQLException e){
            e.printStackTrace();
            return aResults;
		}catch(IOException e){
            e.printStackTrace();
            return aResults;
		}catch(OutOfMemoryError e){
            e.printStackTrace();
            return aResults;
		}catch(Exception e){
            e.printStackTrace();
            return aResults;
	    } finally{
	    	// Runs on every exit path, including the early returns inside the try, so the database
	    	// and stream are always closed.
	    	if(mydb != null)
	    		mydb.close();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			  }
	    }
		// When appending to aCurrent, this is the caller's own array with the new items added.
		return aTemp;
		
	}
	
    /**
     * Runs on the UI thread after doInBackground; strKey is passed back so the caller can tell
     * which request finished.
     */
    protected void onPostExecute(JSONArray iMusic) {
        if (delegate != null) { // Just to make sure the delegate is implemented
            delegate.jsonFeedComplete(strKey, iMusic, sTitle);
        }
    }
    
    /**
     * Adds alternate key names alongside the originals, mutating and returning the same object; on
     * any exception the partly updated item is returned.
     */
    private JSONObject formatJson_contraband(JSONObject aItem)
    {
    	try{
			//Format JSON Data
			if(aItem.has("track_id"))aItem.put("id", aItem.getString("track_id"));
			if(aItem.has("artist"))aItem.put("artist_name", aItem.getString("artist"));
			if(aItem.has("image_url"))aItem.put("artwork_url", aItem.getString("image_url"));
			if (aItem.has("buy_link"))aItem.put("purchase_url", aItem.getString("buy_link"));
			return aItem;
    	}catch(JSONException e){
		    e.printStackTrace();
		    return aItem;
		}catch(Exception e){
            e.printStackTrace();
            return aItem;
	    }
    }  
    
    /**
     * Builds a new object from a nested post structure and returns null when the item has no id or
     * no audio_file, so the loop drops it.
     */
    private JSONObject formatJson_dougstewartshow(JSONObject aItem)
    {
    	JSONObject aItem_formated = new JSONObject();
    	
    	try{
			//Format JSON Data
    		if (!aItem.has("id"))
    			return null;
    		else
    			aItem_formated.put("id", aItem.getString("id"));
    		
			// The title is taken from the nested "rendered" field of the title object.
			if(aItem.optJSONObject("title") != null && aItem.getJSONObject("title").has("rendered"))
				aItem_formated.put("title", aItem.getJSONObject("title").getString("rendered"));
			
			if (aItem.has("link"))
				aItem_formated.put("permalink_url", aItem.getString("link"));
			if(aItem.optJSONObject("meta") != null && aItem.getJSONObject("meta").has("duration"))
				aItem_formated.put("song_duration", aItem.getJSONObject("meta").getString("duration"));
			
			if(aItem.optJSONObject("meta") != null && aItem.getJSONObject("meta").has("audio_file"))
				aItem_formated.put("streaming_url", aItem.getJSONObject("meta").getString("audio_file"));
			else return null;
			
			//Featured Image
			String sImage = "https://media.example/images/radio-tab-photo.jpg";
			// The default artwork is replaced only when the featured image has media_type "image"
			// and a non-empty source_url under media_details.
			if(aItem.optJSONObject("better_featured_image") != null && aItem.optJSONObject("better_featured_image").has("media_type") && aItem.optJSONObject("better_featured_image").getString("media_type").equalsIgnoreCase("image") && aItem.optJSONObject("better_featured_image").optJSONObject("media_details") != null && aItem.optJSONObject("better_featured_image").optJSONObject("media_details").has("source_url"))
				if(!aItem.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url").equalsIgnoreCase(""))
					sImage = aItem.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url");
			
			if (aItem.has("artist"))
				aItem_formated.put("artist", aItem.getString("artist"));
			aItem_formated.put("artwork_url", sImage);
			
			return aItem_formated;
    	}catch(JSONException e){
		    e.printStackTrace();
		    // On an exception the partly filled object is returned rather than null, so it is
		    // still collected by the loop.
		    return aItem_formated;
		}catch(Exception e){
            e.printStackTrace();
            return aItem_formated;
	    }

    }
}
