/*
 * Searches the app's local SQLite database on a background thread and hands the matching rows back
 * to a delegate as a JSONArray of JSONObjects. The constructors store the delegate, the activity,
 * the search type, the term, a row limit, and optionally an id to exclude and an ORDER BY
 * fragment. doInBackground opens the database, runs the queries for the chosen type with bound
 * LIKE parameters, and closes the cursor and database before returning. onPostExecute then sends
 * music and download results to searchMusicComplete and video results to searchVideosComplete. A
 * mixtape search runs no query and reports nothing.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<String,Void,JSONArray> {

    /**
     * Callbacks called from onPostExecute with the results and the term that produced them.
     */
    public interface SearchTaskDelegate {
        void searchMusicComplete(JSONArray jArray, String searchTerm);
        void searchVideosComplete(JSONArray jArray, String searchTerm);
    }

    /**
     * ST_DOWNLOADS results go through searchMusicComplete. ST_MIXTAPES has no query branch, so it
     * yields an empty array and no callback.
     */
    public enum SearchType {
        ST_MUSIC,
        ST_VIDEOS,
        ST_DOWNLOADS,
        ST_MIXTAPES
    }

    private Activity activity = null;
    private SearchType searchType;
    // Receives the search results once the query has finished
    private SearchTaskDelegate delegate = null;
    private String searchTerm;
    /**
     * Concatenated into the LIMIT clause of each query, so it caps each query separately. A music
     * search runs two queries, so with maxResults 10 it can return up to 20 objects.
     */
    private int maxResults;
    /**
     * When non-null, rows with this id are left out. For music it is compared with trackid, for
     * videos with videoid, and for downloads with trackId in the first half of the union and with
     * songId in the second.
     */
    private String filterId = null;
    /**
     * Raw SQL appended after ORDER BY, used only by the downloads query. When null or empty,
     * doInBackground replaces it with a descending trackDate order.
     */
    private String strOrder = null;


    /**
     * Leaves filterId and strOrder null, so no row is excluded and downloads sort by date.
     */
    public SearchTask(SearchTaskDelegate searchTaskDelegate,
                      Activity activity,
                      SearchType searchType,
                      String searchTerm,
                      int maxResults) {
        this.delegate = searchTaskDelegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
    }

    /**
     * Adds an id to exclude from the results; strOrder stays null, so downloads sort by date.
     */
    public SearchTask(SearchTaskDelegate searchTaskDelegate,
                      Activity activity,
                      SearchType searchType,
                      String searchTerm,
                      int maxResults,
                      String filterId) {
        this.delegate = searchTaskDelegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
        this.filterId = filterId;
    }

    /**
     * Adds both the exclusion id and a custom order fragment for download searches.
     */
    public SearchTask(SearchTaskDelegate searchTaskDelegate,
                      Activity activity,
                      SearchType searchType,
                      String searchTerm,
                      int maxResults,
                      String filterId,
                      String strOrder) {
        this.delegate = searchTaskDelegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
        this.filterId = filterId;
        this.strOrder = strOrder;
    }


    /**
     * The urls arguments are ignored. Any exception is caught and printed, and the array built so
     * far is still returned, so a failing query gives the delegate partial or empty results, not
     * an error.
     */
    protected JSONArray doInBackground(String... urls) {
        JSONArray jArray = new JSONArray();
        // The % wildcards turn the term into a substring match: "rain" becomes "%rain%", which
        // matches "Grain Song". An empty term gives "%%", which matches every non-null value.
        String likeTerm = "%" + searchTerm + "%";

        // Writes the default into the field itself, so later reads of strOrder see it.
        if ( (strOrder == null) || strOrder.equalsIgnoreCase("") )
            strOrder = " Tracks.trackDate DESC ";

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The JSON array that is returned. Depending upon the searchType, this method
            // will perform a different query and fill this array
            // Open the database from the SQLite file.
            db = activity.openOrCreateDatabase(
                    activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            String strSql;
            List<String> args;
            // Check for the type of search we are going to conduct
            switch (searchType) {
                case ST_MUSIC:
                    // Search the local database and fill the array with what we can find
                    // if this is a music search, query the database and get a cursor and loop through to get the info
                    strSql = "Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE ";
                    args = new ArrayList<String>();
                    // The exclusion clause comes first, so filterId must be added to args before
                    // the LIKE terms to line up with the placeholders. For example, filterId "42"
                    // and term "rain" give args ["42", "%rain%", "%rain%"].
                    if (filterId != null) {
                        strSql = strSql + " (trackid <> ?) and ";
                        args.add(filterId);
                    }

                    // trackType 0 selects single tracks; mixtapes (type 1) are picked up by the
                    // second query below.
                    strSql = strSql + " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))  ORDER BY trackDate DESC LIMIT 0, " + maxResults + ";";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    Log.i(this.getClass().getSimpleName(), "SQL: " + strSql);
                    cursor = db.rawQuery(strSql, args.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("id", cursor.getString(0));
                        jObject.put("audioSource", cursor.getString(1));
                        jObject.put("artist", cursor.getString(2));
                        jObject.put("title", cursor.getString(3));
                        jObject.put("artwork_url", cursor.getString(4));
                        jObject.put("permalink_url", cursor.getString(5));
                        jObject.put("purchase_url", cursor.getString(6));
                        jObject.put("streaming_url", cursor.getString(7));
                        jArray.put(jObject);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jObject.getString("id") + ") " + jObject.getString("title"));
                    }
                    // CLose the cursor
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    // Music searches also include the matching mixtape songs
                    strSql = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId FROM Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE ";
                    args = new ArrayList<String>();
                    if (filterId != null) {
                        strSql = strSql + " (Tracks.trackid <> ?) and ";
                        args.add(filterId);
                    }

                    // A mixtape with several matching songs yields one row for each song, each up
                    // to the same LIMIT.
                    strSql = strSql + " (trackType = 1) AND ((Songs.SongTitle LIKE ?) or (Tracks.artist LIKE ?) or (Tracks.title LIKE ?)) ORDER BY Tracks.trackDate DESC LIMIT 0, " + maxResults + ";";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    args.add(likeTerm);
                    Log.i(this.getClass().getSimpleName(), "SQL: " + strSql);
                    cursor = db.rawQuery(strSql, args.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        JSONObject jObject = new JSONObject();
                        // Each object here is a song. Its id is the song id, the parent track's id
                        // goes under "trackid", "artist" joins the track's artist and title, and
                        // "title" is the song title. There are no audioSource or streaming_url
                        // keys.
                        jObject.put("id", cursor.getString(0));
                        jObject.put("artist", cursor.getString(1) + " - " + cursor.getString(2));
                        jObject.put("title", cursor.getString(3));
                        jObject.put("artwork_url", cursor.getString(4));
                        jObject.put("permalink_url", cursor.getString(5));
                        jObject.put("purchase_url", cursor.getString(6));
                        jObject.put("trackid", cursor.getString(7));
                        jArray.put(jObject);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jObject.getString("id") + ") " + jObject.getString("title"));
                    }
                    // CLose the cursor
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    break;
                    case ST_VIDEOS:
                        // if this is a Video search, query the database and get a cursor and loop through to get the info
                        strSql = "Select videoid, videoname, VideoDesc from Videos WHERE ";
                        args = new ArrayList<String>();
                        if (filterId != null) {
                            strSql = strSql + " (videoid <> ?) and ";
                            args.add(filterId);
                        }

                        strSql = strSql + "(videoname LIKE ?) ORDER BY videoDate DESC LIMIT 0, " + maxResults + ";";
                        args.add(likeTerm);
                        Log.i(this.getClass().getSimpleName(), "SQL: " + strSql);
                        cursor = db.rawQuery(strSql, args.toArray(new String[0]));
                        while (cursor.moveToNext()) {
                            JSONObject jObject = new JSONObject();
                            jObject.put("videoid", cursor.getString(0));
                            jObject.put("title", cursor.getString(1));
                            jObject.put("description", cursor.getString(2));
                            jArray.put(jObject);
                            Log.i(this.getClass().getSimpleName(), "Video: (" + jObject.getString("videoid") + ") " + jObject.getString("title"));
                        }
                       // CLose the cursor
                       if (!cursor.isClosed())
                           cursor.close();
                     break;
                case ST_DOWNLOADS:
                    // The first half of the union finds single tracks whose own trackId is in
                    // Downloads. The second finds tracks that have a downloaded song, where
                    // Downloads.downloadId holds the song id. UNION drops duplicate rows, so a
                    // mixtape with several matching downloaded songs appears once.
                    strSql = "SELECT trackId, artist, title, trackType, artworkURL, purchaseUrl, trackDate FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE ";
                    args = new ArrayList<String>();
                    if (filterId != null) {
                        strSql = strSql + " (trackid <> ?) and ";
                        args.add(filterId);
                    }
                    strSql = strSql + " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    strSql = strSql + " UNION SELECT Tracks.trackId as trackId, Tracks.artist as artist, Tracks.title as title, Tracks.TrackType, Tracks.artworkURL, Tracks.purchaseUrl, Tracks.trackDate FROM Songs join Downloads on Songs.songId = Downloads.downloadId join Tracks on Tracks.trackId = Songs.trackId WHERE ";
                    if (filterId != null) {
                        // With a filterId the placeholders run filter, like, like, filter, like,
                        // like, like: seven args in all, or five without a filter.
                        strSql = strSql + " (Songs.songId <> ?) and ";
                        args.add(filterId);
                    }
                    strSql = strSql + " ((Tracks.Artist LIKE ?) OR (Tracks.title LIKE ?) OR (Songs.songTitle LIKE ?))  ";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    args.add(likeTerm);
                    // The ORDER BY and LIMIT apply to the whole union. Sorting by TrackType first
                    // puts single tracks (0) before mixtapes (1), and strOrder only orders rows
                    // within each type.
                    strSql = strSql + " ORDER BY Tracks.TrackType, " + this.strOrder + " LIMIT 0, " + this.maxResults + ";";
                    Log.i(this.getClass().getSimpleName(), "SQL: " + strSql);
                    cursor = db.rawQuery(strSql, args.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("id", cursor.getString(0));
                        jObject.put("artist", cursor.getString(1));
                        jObject.put("title", cursor.getString(2));
                        jObject.put("track_type", cursor.getString(3));
                        jObject.put("artwork_url", cursor.getString(4));
                        jObject.put("purchase_url", cursor.getString(5));
                        jObject.put("released", cursor.getString(6));
                        // Tracks that are not mixtapes are downloaded under their own id
                        if (!jObject.getString("track_type").equalsIgnoreCase("1"))
                            jObject.put("downloadId", jObject.getString("id"));
                        else
                            jObject.put("tracks", savedSongs(db, jObject.getString("id")));

                        jArray.put(jObject);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jObject.getString("id") + ") " + jObject.getString("title"));
                    }
                    // CLose the track Cursor
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    break;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes a cursor left open when a query or JSON step threw before the case closed it.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            // Check if the database is closed
            if (db != null)
                db.close();
        }
        // return the JSONArray
        return jArray;
    }

    // The downloaded songs of a mixtape, each under its own id, as the album's tracks
    private JSONArray savedSongs(SQLiteDatabase db, String trackId) throws JSONException {
        JSONArray aSongs = new JSONArray();
        // Lists only the songs of the mixtape that are present in Downloads, in songNum order. The
        // song id is stored as both song_id and downloadId, matching the downloadId key on single
        // tracks. It runs on the same open database while the outer downloads cursor is still
        // open, and a JSONException propagates to the catch in doInBackground.
        Cursor cursor = db.rawQuery("SELECT Songs.songId, Songs.songTitle FROM Songs join Downloads on Songs.songId = Downloads.downloadId WHERE Songs.trackId = ? ORDER BY Songs.songNum;", new String[]{trackId});
        while (cursor.moveToNext()) {
            JSONObject jSong = new JSONObject();
            jSong.put("song_id", cursor.getString(0));
            jSong.put("title", cursor.getString(1));
            jSong.put("downloadId", cursor.getString(0));
            aSongs.put(jSong);
        }
        cursor.close();
        return aSongs;
    }

    /**
     * Runs on the UI thread after doInBackground; with a null delegate the results are dropped.
     */
    protected void onPostExecute(JSONArray jArray) {
        if (delegate != null) {
            switch(searchType) {
                case ST_MUSIC:
                case ST_DOWNLOADS:
                    delegate.searchMusicComplete(jArray, searchTerm);
                    break;
                case ST_VIDEOS:
                    delegate.searchVideosComplete(jArray, searchTerm);
                    break;
                case ST_MIXTAPES:
                    break;

            }
        }
    }
}
