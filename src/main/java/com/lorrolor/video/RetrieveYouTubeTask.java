/*
 * Fetches a playlist page on a background thread and turns it into a delegate call on the main
 * thread. doInBackground reads the whole response body, passes it through parseJSON and, for a
 * first page, writes the raw body to the cache file. parseJSON stores the response's nextPageToken
 * in a field, and onPostExecute later hands that field to the delegate, so the token only has a
 * value after parsing has run. parseJSON can also read a cached body with bCached true, which
 * skips merging earlier pages and writing the Videos table.
 */
package com.lorrolor.video;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Downloads one page of a playlist from the YouTube Data API (playlistItems) and hands its videos
   (title, videoid, description, imageUrl), after those of the pages before, and the next page's token
   to its delegate. The first page is cached as videos_<key>.xml; with allowSearch Y the videos go
   into the Videos table for search. */
public class RetrieveYouTubeTask extends AsyncTask<String, Void, JSONArray> {
	/**
	 * Called on the main thread once per task with the key given at construction, the merged
	 * videos or null on any failure, and the next page's token, which is an empty string when the
	 * response has none.
	 */
	public interface RetrieveYouTubeDelegate {
		void youTubeComplete(String jsonKey, JSONArray result, String pageToken);
	}

	/**
	 * Applied separately to connecting and to reading, so each step waits at most 20000 ms.
	 */
	private static final int timeoutSeconds = 20;

	private RetrieveYouTubeDelegate delegate;
	private Context activity;
	private String strKey, strChannel, pageToken;
	/**
	 * Videos from earlier pages; they are copied to the front of the result only when pageToken is
	 * non-empty.
	 */
	private JSONArray aCurrent;
	/**
	 * Cap on the videos taken from this page, where 0 means no cap; with 5, items 0 to 4 are kept
	 * and the rest of the page is dropped.
	 */
	private int maxItems;
	/**
	 * Set by parseJSON and read by onPostExecute; it stays empty if the request fails before
	 * parsing.
	 */
	private String nextPageToken = "";

	/**
	 * Leaves every field null, so onPostExecute calls no delegate and parseJSON skips both the
	 * merge and the Videos table.
	 */
	public RetrieveYouTubeTask() {
	}

	public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Context activity, String strKey, String strChannel, JSONArray aCurrent, String pageToken) {
		this(delegate, activity, strKey, strChannel, aCurrent, pageToken, 0);
	}

	public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Context activity, String strKey, String strChannel, JSONArray aCurrent, String pageToken, int maxItems) {
		this.delegate = delegate;
		this.activity = activity;
		this.strKey = strKey;
		this.strChannel = strChannel;
		this.aCurrent = aCurrent;
		this.pageToken = pageToken;
		this.maxItems = maxItems;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		InputStream is = null;
		try {
			Log.i(getClass().getSimpleName(), "Retrieve URL: " + urls[0]);
			URLConnection urlConnection = new URL(urls[0]).openConnection();
			urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			is = urlConnection.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuilder response = new StringBuilder();
			String inputLine;
			// readLine drops line breaks, and the joined text is still valid JSON because breaks
			// can only sit between tokens.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			// Parsing comes before caching, so a body that fails to parse throws and is never
			// written to the cache file.
			JSONArray items = parseJSON(Http.formatJSON(response.toString()), false);

			// Cache the first page
			if (items != null && (pageToken == null || pageToken.equalsIgnoreCase("")) && activity != null) {
				// MODE_PRIVATE overwrites any earlier cache for this key, so the file holds the
				// latest first page.
				FileOutputStream fos = activity.openFileOutput("videos_" + strKey + ".xml", Context.MODE_PRIVATE);
				fos.write(response.toString().getBytes());
				fos.close();
			}

			return items;
		} catch (Exception e) {
			// Any failure here, whether network, timeout, bad JSON or file write, leads to the
			// final return of null for the delegate.
			e.printStackTrace();
		} finally {
			// Closes the raw stream even when reading failed before the reader itself was closed.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		if (delegate != null) {
			delegate.youTubeComplete(strKey, result, nextPageToken);
		}
	}

	/* The videos of a playlistItems response, after those of the pages before when this is a next page;
	   a cached response is only read. */
	public JSONArray parseJSON(String json, boolean bCached) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		JSONArray items = jsonObject.getJSONArray("items");
		// An absent token becomes an empty string, so on the last page the delegate receives "".
		nextPageToken = jsonObject.optString("nextPageToken", "");

		JSONArray result = new JSONArray();
		// Merging is for next pages only: a first page, with an empty token, starts a fresh list,
		// and cached reads never merge.
		if (!bCached && aCurrent != null && pageToken != null && !pageToken.equalsIgnoreCase("")) {
			for (int i = 0; i < aCurrent.length(); i++) {
				result.put(aCurrent.get(i));
			}
		}

		SQLiteDatabase mydatabase = null;
		// The Videos table is filled only for fresh responses, and only when the allowSearch
		// string resource is Y in any letter case.
		if (!bCached && activity != null && activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
			mydatabase = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Videos" +
					" (VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
		}

		try {
			for (int i = 0; i < items.length(); i++) {
				// Counts the items of this page only; merged earlier videos don't count toward
				// maxItems.
				if (maxItems != 0 && maxItems <= i) {
					break;
				}

				JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
				JSONObject video = new JSONObject();
				video.put("title", snippet.getString("title"));
				video.put("videoid", snippet.getJSONObject("resourceId").getString("videoId"));
				// A missing description becomes an empty string, so the later getString on it for
				// the table cannot fail.
				video.put("description", snippet.optString("description", ""));
				if (snippet.has("thumbnails")) {
					video.put("imageUrl", snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
				} else {
					video.put("imageUrl", "");
				}
				result.put(video);

				if (mydatabase != null) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						// parse reads only the leading date-time, so trailing text in publishedAt,
						// such as fractional seconds or a zone letter, is ignored.
						Date date = format.parse(snippet.getString("publishedAt"));
						// INSERT OR REPLACE on the VideoId primary key updates a video that is
						// seen again instead of adding a second row; VideoDate holds milliseconds
						// since the epoch, read as UTC.
						mydatabase.execSQL("INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) VALUES(?, ?, ?, ?, ?);",
								new Object[] { video.getString("videoid"), strChannel, video.getString("title"), video.getString("description"), date.getTime() });
					} catch (Exception e) {
						// A bad date or a failed insert skips only that row of the table; the
						// video stays in the result.
						e.printStackTrace();
					}
				}
			}
		} finally {
			// The database is closed even when an item lacks a snippet, title or resourceId and
			// the loop throws.
			if (mydatabase != null) {
				mydatabase.close();
			}
		}

		return result;
	}
}
