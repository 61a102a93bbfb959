package com.lorrolor.photo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* The photo albums on show, the album the user picked, and where the albums come from. */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	private static String sHeaderDate = "";
	private static String sHeaderURL = "";

	private String aid;
	private String userid;
	private String username;
	private String instagram;
	private String lastUpdate;
	private String saveFileDir;
	private Context baseContext;
	private PendingIntent crashIntent;
	private List<Album> albums;
	private int currentAlbumIndex = 0;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	/* The account's albums XML. */
	public String defaultAlbumXMLURL() {
		return "https://www.media-host.example/xml/albums/" + userid + "-" + username + ".xml";
	}

	/* Answers "1" when the albums changed since the last update; null (always reload) before the first. */
	public String refreshCheckURL() {
		if (lastUpdate == null || lastUpdate.equalsIgnoreCase("")) {
			return null;
		}
		return "https://www.media-host.example/svc/photosrefresh/" + userid + "-" + username + "?lastupdate=" + Uri.encode(lastUpdate);
	}

	/* The folders of the account's photos. */
	public String photosURL() {
		return "https://www.media-host.example/photos/" + userid + "-" + username + "/";
	}

	/* The owner's settings XML, which holds the photos header (photosheader) and its date. */
	public String refreshHeaderURL() {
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
		String shownDate = prefs.getString("PHOTOS_HEADER_DATE", "");

		if (!shownDate.equalsIgnoreCase("") && !newDate.after(format.parse(shownDate))) {
			return false;
		}

		prefs.edit().putString("PHOTOS_HEADER_DATE", headerDate).apply();
		return true;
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

	public Context getBaseContext() {
		return baseContext;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public int getCurrentAlbumIndex() {
		return currentAlbumIndex;
	}

	public void setAID(String aid) {
		this.aid = aid;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	/* The time of the last albums download; with a context it is also kept in the preferences. */
	public void setLastUpdate(String lastUpdate, Context context) {
		this.lastUpdate = lastUpdate;
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastUpdate", lastUpdate).apply();
		}
	}

	public void setSaveFileDir(String saveFileDir) {
		this.saveFileDir = saveFileDir;
	}

	public void setBaseContext(Context baseContext) {
		this.baseContext = baseContext;
	}

	public void setCrashIntent(PendingIntent crashIntent) {
		this.crashIntent = crashIntent;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}

	public void setCurrentAlbumIndex(int index) {
		currentAlbumIndex = index;
	}
}
