/*
 * Fetches one page of AudioMack results in the background and reshapes each result into the keys
 * the app reads (id, title, duration, permalink_url, artwork_url, artist_name). It also caches
 * every kept track, and any nested songs, in the local SQLite Tracks and Songs tables.
 * doInBackground takes the request URL as its first parameter and sends a GET through OAuthRequest
 * with the stored client id and secret. It then appends to the caller's list (for page 2 onward)
 * or starts a new one. onPostExecute passes that list or null, plus the first result's uploader
 * name, to the delegate under the caller's key.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveAudioMackTask extends AsyncTask<String, Void, JSONArray>
{
	private Activity activity;
	private RetrieveAudioMackDelegate delegate;
	/**
	 * The list already shown by the caller; it is only reused when iPage is above 1, otherwise
	 * results start in a new array.
	 */
	private JSONArray aCurrent = null;
	private String strKey, sTitle, audioSource;
	/**
	 * Zero means no limit; the first constructor leaves it at 0.
	 */
	private int iPage, maxItems = 0;
	
	public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String strKey, String audioSource, JSONArray aCurrent, int iPage)
	{
		this.delegate = delegate;
		this.activity = activity;
		this.iPage = iPage;
		this.aCurrent = aCurrent;
		this.strKey = strKey;
		this.audioSource = audioSource;
	}
	
	public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String strKey, String audioSource, JSONArray aCurrent, int iPage, int maxItems)
	{
		this.delegate = delegate;
		this.activity = activity;
		this.iPage = iPage;
		this.aCurrent = aCurrent;
		this.strKey = strKey;
		this.audioSource = audioSource;
		this.maxItems = maxItems;
	}
	
	@Override
	protected JSONArray doInBackground(String... params)
	{
		// With no network the delegate receives null and sTitle stays null.
		if(!Connectivity.isNetworkOnline(activity))
		{
			return null;
		}
		
		String strURL = params[0];
		Log.i(getClass().getSimpleName(), "Load AudioMack URL: "+strURL);
		JSONArray aJSON = null;
		SQLiteDatabase db = null;

		try
		{
			String strClient_ID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
			String strClient_Secret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");
			OAuthRequest request = new OAuthRequest(strURL, strClient_ID, strClient_Secret, "");
			request.setRequestMethod("GET");
			String strJSON = request.sendRequest();
			if(strJSON != null && !strJSON.isEmpty())
			{
				String sJSON = Http.formatJSON(strJSON);
				Log.i(getClass().getSimpleName(), "json="+sJSON);
				JSONObject json = new JSONObject(sJSON);
				aJSON = json.getJSONArray("results");
				
				// An empty "results" array gives null, not an empty list; db is still null here,
				// so the finally block has nothing to close.
				if(aJSON.length() <= 0)
				{
					return null;
				}
				
				//Add the uploader's avatar to the first result and use the uploader name as title
				JSONObject objData = aJSON.getJSONObject(0);
				JSONObject objArtist = objData.getJSONObject("uploader");
				String sImage = objArtist.getString("image");
				sImage = sImage.replace("\\/", "/");
				JSONObject objArtistData = new JSONObject();
				objArtistData.put("avatar_url", sImage);
				objData.put("user", objArtistData);
				// The title comes from the first result's uploader on every page, not only page 1.
				sTitle = objArtist.getString("name");
				
				//Append to the current list when loading a later page
				JSONArray aCopy = new JSONArray();
				if(aCurrent != null && iPage > 1)
				{
					// This is the caller's own array object, so new items are put straight into it
					// and the caller's array grows in place.
					aCopy = aCurrent;
				}
				
				db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

				db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");

				db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
					
				//A maxItems of 0 means no limit
				for(int i = 0; i < aJSON.length() && (maxItems == 0 || i < maxItems); i++)
				{
					JSONObject obj = aJSON.getJSONObject(i);
					if(obj.has("streaming_url") && obj.getString("streaming_url").contains("soundcloud") && obj.getString("download_url").equalsIgnoreCase(""))
					{
						continue;
					}
					
					double dDuration = 0.0;
					String sPermalink = String.format("https://www.audiomack.com/song/%1$s/%2$s", obj.getJSONObject("uploader").getString("url_slug"), obj.getString("url_slug"));
					String sArtworkURL = obj.getString("image");
					sArtworkURL = sArtworkURL.replace("\\/", "/");
					if(obj.has("duration"))
					{
						String strDuration = obj.getString("duration");
						if(strDuration != null && !strDuration.equalsIgnoreCase(""))
						{
							// The duration string is seconds, turned into milliseconds; for
							// example "215" becomes 215000.0.
							dDuration = Double.parseDouble(strDuration);
							dDuration = dDuration * 1000;
						}
					}
					
					// Images under "images" override the top-level image, in order song, then
					// original, then playlist; if none is present the top-level image is kept.
					if(obj.optJSONObject("images") != null)
					{
						if(obj.getJSONObject("images").optJSONObject("song") != null)
							sArtworkURL = obj.getJSONObject("images").getJSONObject("song").getString("filename");
						else if(obj.getJSONObject("images").optJSONObject("original") != null)
							sArtworkURL = obj.getJSONObject("images").getJSONObject("original").getString("filename");
						else if(obj.getJSONObject("images").optJSONObject("playlist") != null)
							sArtworkURL = obj.getJSONObject("images").getJSONObject("playlist").getString("filename");
						sArtworkURL = sArtworkURL.replace("\\/", "/");
					}
					// getString coerces numeric values, so id and title are stored back as
					// strings.
					obj.put("id", obj.getString("id"));
					obj.put("title", obj.getString("title"));
					obj.put("duration", dDuration);
					obj.put("permalink_url", sPermalink);
					obj.put("artist_name", obj.getString("artist"));
					obj.put("artwork_url", sArtworkURL);
					obj.put("artwork_url_large", sArtworkURL);
					aCopy.put(obj);
					long lDate = 0;
					// The date falls back from released to updated to uploaded, and finally to the
					// current time, whenever the value parsed so far is 0.
					lDate = Long.parseLong(obj.getString("released"));
					if(lDate == 0)
					{
						lDate = Long.parseLong(obj.getString("updated"));
					}
					if(lDate == 0)
					{
						lDate = Long.parseLong(obj.getString("uploaded"));
					}
					if(lDate == 0)
					{
						lDate = System.currentTimeMillis();
					}
					// Results with a "tracks" array are stored with trackType 1 and get their
					// entries written to Songs; all others get 0.
					Boolean bHasSongs = obj.has("tracks");
					int iTrackType = 0;
					if(bHasSongs)
					{
						iTrackType = 1;
					}
					
					String strSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl) "+
					" VALUES(?,?,?,?,?,?,?,?,?,'');";
					Log.i(getClass().getSimpleName(), "SQL: "+strSQL);
					// streamUrl is always written as an empty string; INSERT OR REPLACE overwrites
					// a row that has the same trackId.
					db.execSQL(strSQL, new Object[]{obj.getString("id"), audioSource, obj.getString("artist"), obj.getString("title"), obj.getString("artwork_url"), obj.getString("permalink_url"), lDate, obj.getString("buy_link"), iTrackType});
					
					if(iTrackType == 1)//song has songs
					{
						JSONArray aSongs = obj.getJSONArray("tracks");
						for(int s = 0; s < aSongs.length(); s++)
						{
							JSONObject objSong = aSongs.optJSONObject(s);
							String strSongSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) "+
							" VALUES(?,?,?,?);";
							Log.i(getClass().getSimpleName(), "SQL: "+strSongSQL);
							// songNum is the 1-based position within the tracks array.
							db.execSQL(strSongSQL, new Object[]{objSong.getString("song_id"), objSong.getString("title"), s+1, obj.getString("id")});
						}
					}
				}
				
				return aCopy;
			}
			
			return null;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit path, the early returns included, so the database is closed once
			// it has been opened.
			if(db != null)
			{
				db.close();
			}
		}
		
		// Reached only after an exception. It returns the raw "results" array (null if the
		// response never parsed), possibly partly rewritten, rather than the appended list.
		return aJSON;
	}
	
	@Override
	protected void onPostExecute(JSONArray aJSON)
	{
		// Without a delegate the result is dropped.
		if(delegate != null)
		{
			delegate.audioMackComplete(strKey, aJSON, sTitle);
		}
	}
	
	/**
	 * The callback receives null when offline, when there are no results, or when the request
	 * returned nothing.
	 */
	public interface RetrieveAudioMackDelegate
	{
		public abstract void audioMackComplete(String strKey, JSONArray aJSON, String sTitle);
	}
}
