/*
 * Keeps, in one eagerly created shared instance, the state the music lists and the player read and
 * write: the source and row a list has selected, a separate source and row for what is playing,
 * fetched tracks by source and by feed key, page numbers and downloaded artwork. It also builds
 * the addresses for the owner's header XML, SoundCloud and Audiomack, and talks to SoundCloud
 * through a wrapper that loginSoundCloud must create before any request.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* The music sources' tracks and selections: what the lists show and what the player plays. */
public class FeedAccount {
	/**
	 * Created when the class loads; getInstance always returns this object, and the private
	 * constructor keeps others from being made.
	 */
	private static FeedAccount ourInstance = new FeedAccount();

	public enum AccountType {
		AT_SOUNDCLOUD, AT_MUSICFEED, AT_MUSICFEED2, AT_BLOGTALK, AT_JSONFEED, AT_MIXCLOUD,
		AT_AUDIOMACK, AT_AUDIOMACK2, AT_AUDIOMACK3, AT_AUDIOMACK4, AT_AUDIOMACK5,
		AT_AUDIOMACK_DICT, AT_LISTENLIVE
	}

	/**
	 * List side: the source type, key and row the lists have selected.
	 */
	private AccountType acctType = AccountType.AT_SOUNDCLOUD;
	private String strJsonKey = "";
	/**
	 * Starts at -1, an index no row has, until a setter gives one.
	 */
	private int selectionIndex = -1;
	/**
	 * Player side, held in fields of its own so that setting the list selection leaves what is
	 * playing unchanged, and the reverse.
	 */
	private AccountType acctTypePlayer = AccountType.AT_SOUNDCLOUD;
	private String strJsonKeyPlayer = "";
	private int selectionIndexPlayer = -1;
	private int trackIndex = 0;
	private int trackLength = 0;

	// the owner (BV user) whose blogs XML names the music header
	private String strBVUserID = "";
	private String strBVUsername = "";
	/**
	 * Static, unlike the owner fields, so they are read without the instance; their setters turn
	 * null into "".
	 */
	private static String sHeaderDate = "";
	private static String sHeaderURL = "";

	private String strFeedTitle = "";
	private String strFeedURL = "";
	private String strFeedURL2 = "";
	private String strFeedImageURL = null;
	private List<Map<String, String>> feedItems2 = null;
	// RSS items and JSON tracks kept per feed URL or list key
	private Map<String, List<Map<String, String>>> feedArrayDict = new HashMap<>();
	private Map<String, JSONArray> amTrackArrayDict = new HashMap<>();
	/**
	 * Read through getPageForDict, which answers 1 for a key never set.
	 */
	private Map<String, Integer> pageForDict = new HashMap<>();

	// SoundCloud
	private String strScTrackListURL = "";
	private JSONArray scTrackArray = null;
	private ApiWrapper scWrapper = null;
	/**
	 * Both stay null until loginSoundCloud succeeds.
	 */
	private Token scToken = null;

	// Audiomack: the account slug of each Audiomack tab and its tracks
	private String strAmTrackListURL = "";
	/**
	 * Each numbered slug goes with the track array of the same number (strAudiomack3 with
	 * amTrackArray3); they are set separately.
	 */
	private String strAudiomack = "", strAudiomack2 = "", strAudiomack3 = "", strAudiomack4 = "", strAudiomack5 = "";
	private JSONArray amTrackArray = null, amTrackArray2 = null, amTrackArray3 = null, amTrackArray4 = null, amTrackArray5 = null;

	/**
	 * Insertion order makes the first key the least recently added one, which cacheImage relies on
	 * to evict.
	 */
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public AccountType getAcctType() {
		return acctType;
	}

	public void setAcctType(AccountType acctType) {
		this.acctType = acctType;
	}

	public String getJsonKey() {
		return strJsonKey;
	}

	public void setJsonKey(String key) {
		strJsonKey = key;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	public AccountType getAcctTypePlayer() {
		return acctTypePlayer;
	}

	public void setAcctTypePlayer(AccountType acctType) {
		acctTypePlayer = acctType;
	}

	public String getJsonKeyPlayer() {
		return strJsonKeyPlayer;
	}

	public void setJsonKeyPlayer(String key) {
		strJsonKeyPlayer = key;
	}

	public int getSelectionIndexPlayer() {
		return selectionIndexPlayer;
	}

	public void setSelectionIndexPlayer(int index) {
		selectionIndexPlayer = index;
	}

	/* the song of an album being played (from 1), and how many songs it has */

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int index) {
		trackIndex = index;
	}

	public int getTrackLength() {
		return trackLength;
	}

	public void setTrackLength(int length) {
		trackLength = length;
	}

	public void setBVUserID(String userID) {
		strBVUserID = userID;
	}

	public void setBVUsername(String username) {
		strBVUsername = username;
	}

	public static String getHeaderDate() {
		return sHeaderDate;
	}

	public static void setHeaderDate(String date) {
		sHeaderDate = date == null ? "" : date;
	}

	public static String getHeaderURL() {
		return sHeaderURL;
	}

	public static void setHeaderURL(String url) {
		sHeaderURL = url == null ? "" : url;
	}

	/* The owner's blogs XML, whose musicheader element names the music header image and its date. */
	public String refreshHeaderURL() {
		// Joins the owner's id and name with a dash: id 12 and name "abc" give the file
		// 12-abc.xml; before both setters run the empty defaults give "-.xml".
		return "https://www.media-host.example/xml/blogs/" + strBVUserID + "-" + strBVUsername + ".xml";
	}

	/* Whether the header dated headerDate ("yyyy-MM-dd HH:mm:ss") is newer than the one stored. */
	public boolean shouldUpdateHeader(Context context, String headerDate) throws ParseException {
		// With no saved header file there is nothing to compare, so the header is fetched.
		File headerFile = context.getFileStreamPath("feed_header_music.jpg");
		if (!headerFile.exists())
			return true;
		// The pattern has no zone, so the date is read in the device's default time zone and
		// compared in milliseconds with the file's last-modified time; only a strictly later
		// header wins, and a malformed date throws ParseException to the caller.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(headerDate).getTime() > headerFile.lastModified();
	}

	public String getFeedTitle() {
		return strFeedTitle;
	}

	public void setFeedTitle(String title) {
		strFeedTitle = title;
	}

	public String getFeedURL() {
		return strFeedURL;
	}

	public void setFeedURL(String url) {
		strFeedURL = url;
	}

	public String getFeedURL2() {
		return strFeedURL2;
	}

	public void setFeedURL2(String url) {
		strFeedURL2 = url;
	}

	public String getFeedImageURL() {
		return strFeedImageURL;
	}

	public void setFeedImageURL(String url) {
		strFeedImageURL = url;
	}

	public List<Map<String, String>> getFeedItems2() {
		return feedItems2;
	}

	public void setFeedItems2(List<Map<String, String>> items) {
		feedItems2 = items;
	}

	public List<Map<String, String>> getFeedArrayDict(String key) {
		// null when nothing was stored under the key; a second set for the same key replaces the
		// first.
		return feedArrayDict.get(key);
	}

	public void setFeedArrayDict(String key, List<Map<String, String>> items) {
		feedArrayDict.put(key, items);
	}

	public JSONArray getAmTrackArrayDict(String key) {
		return amTrackArrayDict.get(key);
	}

	public void setAmTrackArrayDict(String key, JSONArray tracks) {
		amTrackArrayDict.put(key, tracks);
	}

	public int getPageForDict(String key) {
		Integer page = pageForDict.get(key);
		// Pages count from 1, so a key never set starts at the first page.
		return page == null ? 1 : page;
	}

	public void setPageForDict(String key, int page) {
		pageForDict.put(key, page);
	}

	/* SoundCloud */

	public String getScTrackListURL() {
		return strScTrackListURL;
	}

	public void setScTrackListURL(String url) {
		strScTrackListURL = url;
	}

	public JSONArray getScTrackArray() {
		return scTrackArray;
	}

	public void setScTrackArray(JSONArray tracks) {
		scTrackArray = tracks;
	}

	public Token getScToken() {
		return scToken;
	}

	/* The tracks of the SoundCloud profile at the track list URL, by its permalink and the app's client id. */
	public String getSoundCloudURL(String limit, String clientId) {
		// The permalink is whatever follows the last slash: "a/b/name" gives "name", and a string
		// with no slash is used whole, since -1 + 1 is 0.
		String permalink = strScTrackListURL.substring(strScTrackListURL.lastIndexOf('/') + 1);
		return "https://api.soundcloud.com/users/" + permalink + "/tracks?limit=" + limit + "&client_id=" + clientId;
	}

	/* Gets the app's own token (client credentials grant); requests then go out with it. */
	public void loginSoundCloud(Activity activity) throws IOException {
		// The client id and secret are string resources; a missing one becomes "", and that is
		// what the token request receives.
		scWrapper = new ApiWrapper(CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC"), CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_SC"), null, null);
		// A network call, so it must run off the main thread; preformRequest and preformResolve
		// use scWrapper, which is null until this method has run.
		scToken = scWrapper.clientCredentials();
		Log.i("FeedAccount", "SoundCloud token: " + scToken);
	}

	/* GETs an API resource ("/users/1/tracks?limit=50") and answers its body. */
	public String preformRequest(String request) throws IOException {
		HttpResponse response = scWrapper.get(Request.to(request));
		// Any status other than 200 becomes an IOException carrying the status line, so callers
		// handle HTTP errors and I/O failures in one catch.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("SoundCloud: " + response.getStatusLine());
		return Http.getString(response);
	}

	/* The id of the SoundCloud resource at a soundcloud.com URL. */
	public long preformResolve(String url) throws IOException {
		return scWrapper.resolve(url);
	}

	/* Audiomack */

	public void setAmTrackListURL(String url) {
		strAmTrackListURL = url;
	}

	/* An account's uploads, a page at a time (from 1). */
	public String getAudioMackTracksURL(String slug, int page) {
		// Page 2 of slug "x" asks for x/uploads?page=2; pages start at 1, as getPageForDict
		// assumes.
		return "https://api.audiomack.com/v1/artist/" + slug + "/uploads?page=" + page;
	}

	/* Answers the streaming URL of a song (signed POST). */
	public String getAudioMackPlayURL(String songId) {
		// Only builds the address; this method sends nothing.
		return "https://api.audiomack.com/v1/music/play/" + songId;
	}

	public String getAudiomack() {
		return strAudiomack;
	}

	public void setAudioMack(String slug) {
		strAudiomack = slug;
	}

	public String getAudiomack2() {
		return strAudiomack2;
	}

	public void setAudioMack2(String slug) {
		strAudiomack2 = slug;
	}

	public String getAudiomack3() {
		return strAudiomack3;
	}

	public void setAudioMack3(String slug) {
		strAudiomack3 = slug;
	}

	public String getAudiomack4() {
		return strAudiomack4;
	}

	public void setAudioMack4(String slug) {
		strAudiomack4 = slug;
	}

	public String getAudiomack5() {
		return strAudiomack5;
	}

	public void setAudioMack5(String slug) {
		strAudiomack5 = slug;
	}

	public JSONArray getAmTrackArray() {
		return amTrackArray;
	}

	public void setAmTrackArray(JSONArray tracks) {
		amTrackArray = tracks;
	}

	public JSONArray getAmTrackArray2() {
		return amTrackArray2;
	}

	public void setAmTrackArray2(JSONArray tracks) {
		amTrackArray2 = tracks;
	}

	public JSONArray getAmTrackArray3() {
		return amTrackArray3;
	}

	public void setAmTrackArray3(JSONArray tracks) {
		amTrackArray3 = tracks;
	}

	public JSONArray getAmTrackArray4() {
		return amTrackArray4;
	}

	public void setAmTrackArray4(JSONArray tracks) {
		amTrackArray4 = tracks;
	}

	public JSONArray getAmTrackArray5() {
		return amTrackArray5;
	}

	public void setAmTrackArray5(JSONArray tracks) {
		amTrackArray5 = tracks;
	}

	/* Artwork already downloaded, by URL; the oldest go past 150. */
	public void cacheImage(String key, Bitmap value) {
		// Putting a key already present replaces its bitmap but keeps its place in the order.
		imageCacheMap.put(key, value);
		// At most one entry goes per call, which holds the size at 150: the 151st distinct URL
		// evicts the first one added.
		if (imageCacheMap.size() > 150) {
			String strKeyOldest = imageCacheMap.keySet().iterator().next();
			imageCacheMap.remove(strKeyOldest);
		}
	}

	public Bitmap getImage(String key) {
		// null on a miss, including after eviction.
		return imageCacheMap.get(key);
	}
}
