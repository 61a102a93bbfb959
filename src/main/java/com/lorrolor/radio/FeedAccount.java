/*
 * Holds process-wide radio state in one eagerly built singleton: four parallel station arrays, the
 * selected index, a bounded bitmap cache, and the account names that build the header XML address.
 * The header date and URL live in static fields beside it. shouldUpdateHeader compares a server
 * timestamp with the one kept in the default shared preferences and records the new one whenever
 * it answers true.
 */
package com.lorrolor.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

/* The radio stations on show (one array per field, indexed alike), the station picked, and the radio header photo. */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	private static String sHeaderURL = "";
	private static String sHeaderDate = "";
	private static ImageButton radioPlayBtn;

	/**
	 * Insertion-ordered, which cacheImage relies on to evict the oldest entry first.
	 */
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();
	/**
	 * The four arrays are parallel: index i of each describes the same station, and selectionIndex
	 * points into them.
	 */
	private String[] itemIDArray;
	private String[] titleArray;
	private String[] streamArray;
	private String[] picArray;
	/**
	 * -1 until a station index is set.
	 */
	private int selectionIndex = -1;
	private boolean firstLoad = true;
	private String saveFileDir;
	private String userid;
	private String username;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public static String getHeaderURL() {
		return sHeaderURL;
	}

	public static String getHeaderDate() {
		return sHeaderDate;
	}

	public static void setHeaderURL(String headerURL) {
		sHeaderURL = headerURL;
	}

	public static void setHeaderDate(String headerDate) {
		sHeaderDate = headerDate;
	}

	public static void setRadioPlayBtn(ImageButton playBtn) {
		radioPlayBtn = playBtn;
	}

	/* The owner's blogs XML, whose radiophoto element names the header photo and its lastupdate date. */
	public String refreshHeaderURL() {
		// Without both account parts there is no address, so callers get null.
		if (userid == null || username == null)
			return null;
		return "https://www.media-host.example/xml/blogs/" + userid + "-" + username + ".xml";
	}

	/* True when the photo saved as radio_photo.jpg is missing or older than lastUpdate; remembers lastUpdate then. */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		// Both dates must be in this form; any other form throws ParseException to the caller.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String savedDate = sp.getString("RADIO_HEADER_DATE", "");
		Log.v("FeedAccount", "Radio header date: saved " + savedDate + " / current " + lastUpdate);

		// Returns false only when the file exists, a date is saved and the new date is not later.
		// An equal timestamp gives false; a missing radio_photo.jpg gives true whatever the dates
		// are.
		if (context.getFileStreamPath("radio_photo.jpg").exists() && !savedDate.equalsIgnoreCase("")
				&& !format.parse(lastUpdate).after(format.parse(savedDate)))
			return false;

		// Saved on every true answer, so a repeat call with the same date returns false while the
		// file exists.
		sp.edit().putString("RADIO_HEADER_DATE", lastUpdate).apply();
		return true;
	}

	public void cacheImage(String key, Bitmap value) {
		imageCacheMap.put(key,  value);
		// Capped at 150 entries: the 151st put removes the first-inserted key. Re-putting a key
		// keeps its old place, so a recently refreshed entry can still be evicted first.
		if (imageCacheMap.size() > 150) {
			String strKeyOldest = imageCacheMap.keySet().iterator().next();
			Log.i("FeedAccount", "Remove Image from Hashmap (Memory Management): " + strKeyOldest);
			imageCacheMap.remove(strKeyOldest);
		}
	}

	public String[] getItemIDArray() {
		return itemIDArray;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public String[] getStreamArray() {
		return streamArray;
	}

	public String[] getPicArray() {
		return picArray;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public boolean getFirstLoad() {
		return firstLoad;
	}

	public String getSaveFileDir() {
		return saveFileDir;
	}

	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public void setStreamArray(String[] streamArray) {
		this.streamArray = streamArray;
	}

	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public void setSaveFileDir(String saveFileDir) {
		this.saveFileDir = saveFileDir;
	}

	public void setUserID(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
