/*
 * Keeps one process-wide instance, created when the class loads, holding the playing service, the
 * delegate that receives its callbacks, and the title, text and artwork being shown. Each field is
 * a plain get/set pair with no synchronization. Readers get whatever was stored last, including
 * null for the service, delegate and image before anything is set.
 */
package com.lorrolor.music;

import android.graphics.Bitmap;

/* Holds the running MediaPlayerService, the screen that gets its callbacks, and what it plays (title, text, image). */
public class MediaPlayerController {
	private static MediaPlayerController ourInstance = new MediaPlayerController();

	/**
	 * Null until some caller stores the running service; users of the getter check for that.
	 */
	private MediaPlayerService mediaPlayerService;
	private MediaPlayerService.MediaPlayerServiceDelegate delegate;
	/**
	 * Title and text start as empty strings rather than null, so they can be displayed before any
	 * media is set.
	 */
	private String mediaTitle = "";
	private String mediaText = "";
	private Bitmap img;

	public static MediaPlayerController getInstance() {
		return ourInstance;
	}

	private MediaPlayerController() {
	}

	public MediaPlayerService getMediaPlayerService() {
		return mediaPlayerService;
	}

	public void setMediaPlayerService(MediaPlayerService mediaPlayerService) {
		this.mediaPlayerService = mediaPlayerService;
	}

	public MediaPlayerService.MediaPlayerServiceDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(MediaPlayerService.MediaPlayerServiceDelegate delegate) {
		this.delegate = delegate;
	}

	public String getMediaTitle() {
		return mediaTitle;
	}

	public void setMediaTitle(String mediaTitle) {
		this.mediaTitle = mediaTitle;
	}

	public String getMediaText() {
		return mediaText;
	}

	public void setMediaText(String mediaText) {
		this.mediaText = mediaText;
	}

	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}
}
