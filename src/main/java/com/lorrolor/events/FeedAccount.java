/*
 * Holds, in one eagerly created process-wide instance, the state that the events screens share:
 * the user id and username that form the feed URL, parsed feed arrays keyed by URL, the selected
 * row index and key, a bounded bitmap cache and a first-load flag. There is no reset method, so
 * the values last for the life of the process. EventListFragment writes the array, selection index
 * and key before it starts EventDetailsActivity.
 */
package com.lorrolor.events;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();
	/**
	 * Stays -1 until a row is selected.
	 */
	private int selectionIndex = -1;
	private List<Map<String, String>> feedItems;
	private String saveFileDir;
	/**
	 * Starts true so the first page selection triggers a download; EventListFragment clears it.
	 */
	private boolean firstLoad = true;
	private String nextPageToken = "";
	private Context baseContext;
	private PendingIntent crashIntent;
	private String strJsonKey;
	private String userid;
	private String username;

	private Map<String, JSONArray> dJsonArray;

	public static FeedAccount getInstance() {
		return ourInstance;
	}
	
	/**
	 * Builds the feed URL from the current user id and username, for example id "u1" and name "n1"
	 * give ".../u1-n1.json"; unset fields appear as the text "null".
	 */
	public String eventsJSONURL() {
		return "https://www.events-host.example/xml/events/" + userid + "-" + username + ".json";

	}
	
	private FeedAccount() {
	}
	
	/**
	 * Entries are ordered by insertion, so index 0 of the key set is the oldest entry; putting a
	 * 151st image removes that one and leaves 150. Putting an existing key replaces its bitmap
	 * without changing its place in the order.
	 */
	public void cacheImage(String key, Bitmap value) {
		imageCacheMap.put(key,  value);
		if (imageCacheMap.size() > 150) {
			try {
				String strKeyOldest = (String) imageCacheMap.keySet().toArray()[0];
				Log.i("FeedAccount", "Remove Image from Hashmap (Memory Management): " + strKeyOldest);
				imageCacheMap.remove(strKeyOldest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Bitmap getImage(String key) {
		return imageCacheMap.get(key);
	}
	
	public String getSaveFileDir() {
		return saveFileDir;
	}
	
	public List<Map<String, String>> getFeedItems() {
		return feedItems;
	}
	
	public int getSelectionIndex() {
		return selectionIndex;
	}
	
	public boolean getFirstLoad() {
		return firstLoad;
	}
	
	public Context getBaseContext() {
		return baseContext;
	}
	
	public PendingIntent getCrashIntent() {
		return crashIntent;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}
	
	public String getJsonKey() {
		return strJsonKey;
	}

   /**
    * Returns null when nothing has been stored yet or when the key is null or empty.
    */
   public JSONArray getItemArrayDict(String strJsonURL) {
   	if (dJsonArray != null && strJsonURL != null && !strJsonURL.equalsIgnoreCase("")) {
   		return dJsonArray.get(strJsonURL);
   	}
   	
      return null;
   }
	
	public void setUserID(String userid) {
		this.userid = userid;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setSaveFileDir(String saveFileDir) {
		this.saveFileDir = saveFileDir;
	}
	
	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}
	
	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}
	
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}
	
	public void setBaseContext(Context baseContext) {
		this.baseContext = baseContext;
	}
	
	public void setCrashIntent(PendingIntent crashIntent) {
		this.crashIntent = crashIntent;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}
	
	public void setJsonKey(String strJsonKey) {
		this.strJsonKey = strJsonKey;
	}
	
	/**
	 * Null or empty keys are ignored; the map is created on the first valid store, and a later
	 * store under the same URL replaces the earlier array.
	 */
	public void setItemArrayDict(String strJsonURL, JSONArray ja) {
      if (strJsonURL == null || strJsonURL.equalsIgnoreCase("")) {
      	return;
      }
      
      if (dJsonArray == null) {
         dJsonArray = new HashMap<String, JSONArray>();
      }
      
      dJsonArray.put(strJsonURL, ja);
   }
}
