/*
 * Fetches a page of twitterUser's timeline in a background task, saving each tweet author's
 * profile image into saveFileDir before the listener hears the result on the main thread, and
 * later serves those images from disk. One client, signed in with the app's own bearer token, is
 * made lazily and shared by every call. The other methods open browser intents to share a tweet,
 * view it, or view the owner's profile. Without saveFileDir no image is saved or read.
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/* The owner's Twitter timeline (application-only auth), its profile images cached under saveFileDir,
 * and the links to share or open a tweet. */
public class TwitterAPI {
	public interface TwitterAPIListener {
		void twitterTimelineDownloadFinished(List<Status> statuses);

		void twitterTimelineDownloadFailed();
	}

	private static final String CONSUMER_KEY = "lorrolor-tw-client";
	private static final String CONSUMER_SECRET = "lorrolor-tw-secret";
	private static final int TWEETS_PER_PAGE = 20;

	public static String twitterUser;
	public static String saveFileDir;
	private static Twitter twitter;

	/**
	 * synchronized so two tasks starting together build one client; twitter is assigned only after
	 * getOAuth2Token succeeds, so a failed token request leaves it null and the next call tries
	 * again.
	 */
	private static synchronized Twitter getTwitter() throws TwitterException {
		if (twitter == null) {
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setApplicationOnlyAuthEnabled(true).setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
			Twitter newTwitter = new TwitterFactory(cb.build()).getInstance();
			newTwitter.getOAuth2Token();
			twitter = newTwitter;
		}
		return twitter;
	}

	/* The cached image of a URL, null until downloadUserTweets has saved it. */
	public static Bitmap getImage(String url) {
		File file = imageFile(url);
		// decodeFile gives null for a file that exists but is not a readable image.
		return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	private static File imageFile(String url) {
		if (saveFileDir == null || url == null) {
			return null;
		}
		// The file name is the hex of the URL's hashCode: a hash of 255 gives "ff".
		return new File(saveFileDir, Integer.toHexString(url.hashCode()));
	}

	private static void saveImage(String url) {
		File file = imageFile(url);
		// An existing file is kept, so each image is downloaded once.
		if (file == null || file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Removing the partial file lets a later download retry, since the exists check would
			// skip it, and keeps getImage from decoding a truncated image.
			file.delete();
		}
	}

	public static void downloadUserTweets(TwitterAPIListener listener) {
		downloadUserTweets(listener, 1);
	}

	public static void downloadUserTweets(final TwitterAPIListener listener, final int page) {
		new AsyncTask<Void, Void, List<twitter4j.Status>>() {
			@Override
			protected List<twitter4j.Status> doInBackground(Void... params) {
				try {
					// Pages start at 1 with 20 tweets each; the images are saved here, on the
					// background thread, so they are on disk by the time the listener runs.
					List<twitter4j.Status> statuses = getTwitter().getUserTimeline(twitterUser, new Paging(page, TWEETS_PER_PAGE));
					for (twitter4j.Status status : statuses) {
						saveImage(status.getUser().getProfileImageURL());
					}
					return statuses;
				} catch (TwitterException e) {
					Log.e("TwitterAPI", "Timeline of " + twitterUser + " page " + page + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<twitter4j.Status> statuses) {
				if (statuses != null) {
					listener.twitterTimelineDownloadFinished(statuses);
				} else {
					listener.twitterTimelineDownloadFailed();
				}
			}
		}.execute();
	}

	private static String statusURL(Status status) {
		// Screen name s and id 7 give the path s/status/7 on twitter.com.
		return "https://twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId();
	}

	private static String encode(String text) {
		try {
			// Java always supports UTF-8, so the "" fallback is not reached.
			return URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static void shareTwitterStatus(Activity activity, Status status) {
		// The text is prefixed with "RT @" and the author's screen name, then URL-encoded so
		// spaces and symbols survive in the query.
		String url = "https://twitter.com/intent/tweet?text=" + encode("RT @" + status.getUser().getScreenName() + ": " + status.getText());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void shareOnFacebook(Activity activity, Status status) {
		// Sends the tweet's page address and its text, each encoded, as the u and t parameters.
		String url = "http://www.facebook.com/sharer.php?u=" + encode(statusURL(status)) + "&t=" + encode(status.getText());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openTwitterStatusPage(Activity activity, Status status) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(statusURL(status))));
	}

	public static void openTwitterProfilePage(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// A saved OWNER_TWITTER wins; the string resource is used when it is absent or, by the
		// check below, stored empty.
		String user = preferences.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
		if (user.equalsIgnoreCase("")) {
			user = activity.getResources().getString(R.string.twitter);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + user)));
	}
}
