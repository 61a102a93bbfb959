/*
 * Keeps one process-wide instance, created when the class loads, that holds the arrays of item
 * ids, titles and pictures plus a chosen position. Callers fill the arrays through the setters and
 * read them back by a shared index.
 */
package com.lorrolor.categories;

/* The blog categories on show: one array per field, indexed alike, and the category the user picked. */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	private String[] itemIDArray;
	private String[] titleArray;
	private String[] picArray;
	/**
	 * Starts at -1, meaning nothing is chosen. Used directly as an array index, -1 would throw, so
	 * a reader has to set or check it first.
	 */
	private int selectionIndex = -1;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public String[] getItemIDArray() {
		return itemIDArray;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public String[] getPicArray() {
		return picArray;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}
}
