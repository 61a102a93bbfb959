/*
 * Keeps one process-wide instance holding parallel arrays, where position i in each array
 * describes the same post. It also holds the index of the picked post and a bounded bitmap cache
 * keyed by string. Lists fill the arrays and set the selection, and BlogActivity reads them back
 * at selectionIndex.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.LinkedHashMap;

/* The blog posts on show: one array per field, indexed alike, and the post the user picked. */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	/**
	 * Insertion-ordered, so the first key is the oldest insert; putting an existing key again
	 * keeps its old position.
	 */
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();
	private String[] itemIDArray;
	private String[] titleArray;
	private String[] linkArray;
	private String[] dateArray;
	private String[] descriptionArray;
	private String[] picArray;
	private String blogTitle;
	/**
	 * -1 means no post has been picked yet, and BlogActivity closes on it.
	 */
	private int selectionIndex = -1;
	private int currentIndex = 0;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public void cacheImage(String key, Bitmap value) {
		imageCacheMap.put(key,  value);
		// Capped at 150 entries: the 151st new key evicts the oldest, leaving 150, while replacing
		// an existing key never grows the map.
		if (imageCacheMap.size() > 150) {
			String strKeyOldest = imageCacheMap.keySet().iterator().next();
			Log.i("FeedAccount", "Remove Image from Hashmap (Memory Management): " + strKeyOldest);
			imageCacheMap.remove(strKeyOldest);
		}
	}

	public Bitmap getImage(String key) {
		return imageCacheMap.get(key);
	}

	public String[] getItemIDArray() {
		return itemIDArray;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public String[] getLinkArray() {
		return linkArray;
	}

	public String[] getDateArray() {
		return dateArray;
	}

	public String[] getDescriptionArray() {
		return descriptionArray;
	}

	public String[] getPicArray() {
		return picArray;
	}

	public String getBlogTitle() {
		return blogTitle;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public void setLinkArray(String[] linkArray) {
		this.linkArray = linkArray;
	}

	public void setDateArray(String[] dateArray) {
		this.dateArray = dateArray;
	}

	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
	}

	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}

	public void setBlogTitle(String blogTitle) {
		this.blogTitle = blogTitle;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}
}
