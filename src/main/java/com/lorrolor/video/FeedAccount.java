/*
 * Keeps one shared instance, reached through getInstance, that video screens fill through setters
 * and read through getters: account, playlist and channel settings, the feed's title, video ID and
 * description arrays, the picked index and JSON arrays by key. It also builds the URLs for YouTube
 * Data API playlist items, the account's video feed and the owner's settings XML. It caches up to
 * 150 bitmaps, dropping the oldest first. shouldUpdateHeader compares a header date with one saved
 * in the default shared preferences, while the header date and URL live in static fields apart
 * from the instance.
 */
package com.lorrolor.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/* The videos on show: the YouTube account, playlist and channel, one array per field of the playlist's
   videos, the JSON arrays per playlist key, and the video the user picked. */
public class FeedAccount {
	/**
	 * Created eagerly at class load; the private constructor keeps it the only instance.
	 */
	private static FeedAccount ourInstance = new FeedAccount();

	private static String sHeaderDate = "";
	private static String sHeaderURL = "";

	/**
	 * Insertion order makes the first key the oldest inserted one; putting an existing key again
	 * replaces its bitmap but keeps its place in the order.
	 */
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();
	/**
	 * userid and username start null, so refreshHeaderURL gives null until both are set.
	 */
	private String userid;
	private String username;
	private String apiKey = "";
	private String youtube = "";
	private String playlistId = "";
	private String channelID = "";
	private String channelName = "";
	private boolean showHeader = true;
	private boolean firstLoad = true;
	private List<Map<String, String>> feedItems;
	private String[] titleArray;
	private String[] videoIDArray;
	private String[] descriptionArray;
	/**
	 * -1 means no video has been picked yet.
	 */
	private int selectionIndex = -1;
	private String strJsonKey;

	private Map<String, JSONArray> dJsonArray;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	/* The playlist's videos from the YouTube Data API (playlistItems). */
	public String youtubeJSONURL() {
		// First page only: no page token and 50 results.
		return youtubeJSONURL(playlistId, "", 50);
	}

	public String youtubeJSONURL(String playlist, String pageToken, int maxResults) {
		String url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=" + maxResults
				+ "&playlistId=" + playlist + "&key=" + apiKey;
		// A null or empty token asks for the first page; any other token is appended as pageToken
		// to fetch a later page.
		if (pageToken != null && !pageToken.equalsIgnoreCase("")) {
			url += "&pageToken=" + pageToken;
		}
		return url;
	}

	/* The account's video feed on YouTube. */
	public String youtubeRSSURL() {
		return "https://www.youtube.com/feeds/videos.xml?user=" + youtube;
	}

	/* The owner's settings XML, which holds the videos header (videosheader) and its date. */
	public String refreshHeaderURL() {
		// Null when either part is missing, so callers can tell that no request can be made.
		if (userid == null || username == null) {
			return null;
		}
		return "https://www.media-host.example/xml/blogs/" + userid + "-" + username + ".xml";
	}

	/* True when the header date given is newer than the one last shown; it is then kept as the one shown. */
	public boolean shouldUpdateHeader(Context context, String headerDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date newDate = format.parse(headerDate);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String shownDate = prefs.getString("VIDEOS_HEADER_DATE", "");

		// With nothing saved, any parsable date counts as newer; otherwise only a strictly later
		// one does, so the same date twice gives true and then false. Times compare to the second,
		// and a string not in the format above throws ParseException.
		if (!shownDate.equalsIgnoreCase("") && !newDate.after(format.parse(shownDate))) {
			return false;
		}

		// Saved only on the true path; apply writes in the background.
		prefs.edit().putString("VIDEOS_HEADER_DATE", headerDate).apply();
		return true;
	}

	public void cacheImage(String key, Bitmap value) {
		imageCacheMap.put(key,  value);
		// At most one entry is evicted per put, so the cache holds 150 at most: the 151st distinct
		// key evicts the first one inserted.
		if (imageCacheMap.size() > 150) {
			String strKeyOldest = imageCacheMap.keySet().iterator().next();
			Log.i("FeedAccount", "Remove Image from Hashmap (Memory Management): " + strKeyOldest);
			imageCacheMap.remove(strKeyOldest);
		}
	}

	public Bitmap getImage(String key) {
		return imageCacheMap.get(key);
	}

	public static String getHeaderDate() {
		return sHeaderDate;
	}

	public static String getHeaderURL() {
		return sHeaderURL;
	}

	public static void setHeaderDate(String headerDate) {
		sHeaderDate = headerDate;
	}

	public static void setHeaderURL(String headerURL) {
		sHeaderURL = headerURL;
	}

	public String getYoutube() {
		return youtube;
	}

	public String getPlaylistId() {
		return playlistId;
	}

	public String getChannelID() {
		return channelID;
	}

	public String getChannelName() {
		return channelName;
	}

	public boolean showHeader() {
		return showHeader;
	}

	public boolean getFirstLoad() {
		return firstLoad;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public String[] getVideoIDArray() {
		return videoIDArray;
	}

	public String[] getDescriptionArray() {
		return descriptionArray;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public String getJsonKey() {
		return strJsonKey;
	}

	public JSONArray getItemArrayDict(String strJsonKey) {
		// Null for a null or empty key, before any array has been stored, or for a key stored with
		// a null array.
		if (dJsonArray != null && strJsonKey != null && !strJsonKey.equalsIgnoreCase("")) {
			return dJsonArray.get(strJsonKey);
		}

		return null;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAPIKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public void setVideoIDArray(String[] videoIDArray) {
		this.videoIDArray = videoIDArray;
	}

	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	public void setJsonKey(String strJsonKey) {
		this.strJsonKey = strJsonKey;
	}

	public void setItemArrayDict(String strJsonKey, JSONArray ja) {
		// Null or empty keys are ignored; the map is created on the first valid key, and storing
		// the same key again replaces its array.
		if (strJsonKey == null || strJsonKey.equalsIgnoreCase("")) {
			return;
		}

		if (dJsonArray == null) {
			dJsonArray = new HashMap<String, JSONArray>();
		}

		dJsonArray.put(strJsonKey, ja);
	}
}
