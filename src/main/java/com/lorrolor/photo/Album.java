package com.lorrolor.photo;

import java.util.ArrayList;
import java.util.List;

/* A photo album of the albums XML (ALBUM with its PIC children), newest album first; its photos in
   picture id order. Dates are in seconds. */
public class Album implements Comparable<Album> {
	public String albumID;
	public String albumName;
	public String albumDesc;
	public String albumDateTime;
	public String albumDefaultImageID;
	public List<Photo> photoList = new ArrayList<Photo>();

	/* The album's cover: the photo named by its default picture id, else its first photo. */
	public Photo defaultPhoto() {
		for (Photo photo : photoList) {
			if (photo.photoID != null && photo.photoID.equalsIgnoreCase(albumDefaultImageID)) {
				return photo;
			}
		}
		return photoList.isEmpty() ? null : photoList.get(0);
	}

	@Override
	public int compareTo(Album other) {
		return Long.compare(toNumber(other.albumDateTime), toNumber(albumDateTime));
	}

	private static long toNumber(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public static class Photo implements Comparable<Photo> {
		public String photoID;
		public String photoURL;
		public String photoDir;
		public String photoDateTime;
		public String photoTitle;
		public boolean instagramPhoto = false;

		/* The photo itself: an Instagram photo's URL is whole, the others are files in their album's folder. */
		public String getPhotoURL() {
			return instagramPhoto ? photoURL : FeedAccount.getInstance().photosURL() + photoDir + "/" + photoURL;
		}

		public String getThumbURL() {
			return instagramPhoto ? photoURL : FeedAccount.getInstance().photosURL() + photoDir + "/thumbs/" + photoURL;
		}

		@Override
		public int compareTo(Photo other) {
			return Long.compare(toNumber(photoID), toNumber(other.photoID));
		}
	}
}
