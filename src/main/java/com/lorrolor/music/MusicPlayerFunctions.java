package com.lorrolor.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.soundcloud.api.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/* What the player screens share: starting the player's selection in MediaPlayerService, and the song image. */
public class MusicPlayerFunctions {

	/**
	 * limit=1: only the top match's artwork is ever used.
	 */
	private static final String SONG_IMAGE_SEARCH_URL = "https://itunes.apple.com/search?media=music&entity=song&limit=1&term=";

	/* The number of tracks in the list the player's selection comes from. */
	public static int getTrackCount() {
		// Counts the player's list, which may differ from the list on screen.
		FeedAccount fa = FeedAccount.getInstance();
		switch (fa.getAcctTypePlayer()) {
			case AT_LISTENLIVE:
				// Live streams are kept by the radio FeedAccount, not this one.
				String[] streams = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray();
				return streams == null ? 0 : streams.length;
			case AT_MUSICFEED:
			case AT_MUSICFEED2:
			case AT_BLOGTALK:
				List<Map<String, String>> items = getFeedItems(fa.getAcctTypePlayer());
				return items == null ? 0 : items.size();
			default:
				// A list that is not loaded counts as 0, so skip will not move.
				JSONArray tracks = getTrackArray(fa.getAcctTypePlayer(), fa.getJsonKeyPlayer());
				return tracks == null ? 0 : tracks.length();
		}
	}

	/* Moves the player's selection through the album's tracks, then through the list, and plays it; false at either end. */
	public static boolean skip(Context context, boolean bMiniPlayer, int step) {
		FeedAccount fa = FeedAccount.getInstance();
		int track = fa.getTrackIndex() + step;
		// Steps within an album first, but only for an album of more than one track and only while
		// the new track stays in 1..length. From track 3 of 3, a step of +1 gives 4. That moves on
		// to the next selection instead, which starts at track 1.
		if (fa.getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE && fa.getTrackLength() > 1 && track >= 1 && track <= fa.getTrackLength()) {
			fa.setTrackIndex(track);
			playSelection(context, bMiniPlayer, false);
			return true;
		}
		int index = fa.getSelectionIndexPlayer() + step;
		// Past either end of the list nothing plays.
		if (index < 0 || index >= getTrackCount()) {
			return false;
		}
		fa.setSelectionIndexPlayer(index);
		playSelection(context, bMiniPlayer, true);
		return true;
	}

	private static List<Map<String, String>> getFeedItems(FeedAccount.AccountType type) {
		FeedAccount fa = FeedAccount.getInstance();
		// AT_MUSICFEED2 keeps its items apart. The other feeds keep theirs under the feed URL.
		return type == FeedAccount.AccountType.AT_MUSICFEED2 ? fa.getFeedItems2() : fa.getFeedArrayDict(fa.getFeedURL());
	}

	static JSONArray getTrackArray(FeedAccount.AccountType type, String jsonKey) {
		FeedAccount fa = FeedAccount.getInstance();
		switch (type) {
			case AT_AUDIOMACK: return fa.getAmTrackArray();
			case AT_AUDIOMACK2: return fa.getAmTrackArray2();
			case AT_AUDIOMACK3: return fa.getAmTrackArray3();
			case AT_AUDIOMACK4: return fa.getAmTrackArray4();
			case AT_AUDIOMACK5: return fa.getAmTrackArray5();
			// Lists of an Audiomack dictionary are keyed by the JSON key. JSON feeds and Mixcloud
			// are keyed by the feed URL. Every other type, SoundCloud included, reads the
			// SoundCloud array.
			case AT_AUDIOMACK_DICT: return fa.getAmTrackArrayDict(jsonKey);
			case AT_JSONFEED:
			case AT_MIXCLOUD: return fa.getAmTrackArrayDict(fa.getFeedURL());
			default: return fa.getScTrackArray();
		}
	}

	/*
	 * Makes the player's selection (FeedAccount's ...Player fields) the current one and plays it: its title, artist
	 * and artwork go to MediaPlayerController, and MediaPlayerService is started on its stream. bNewTrack starts an
	 * album at its first track.
	 */
	public static void playSelection(final Context context, final boolean bMiniPlayer, boolean bNewTrack) {
		FeedAccount fa = FeedAccount.getInstance();
		final FeedAccount.AccountType type = fa.getAcctTypePlayer();
		// After this the lists show what the player plays.
		fa.setAcctType(type);
		fa.setJsonKey(fa.getJsonKeyPlayer());
		fa.setSelectionIndex(fa.getSelectionIndexPlayer());
		int index = fa.getSelectionIndex();

		String title, artist, image, url = null;
		JSONObject track = null;
		if (type == FeedAccount.AccountType.AT_LISTENLIVE) {
			com.lorrolor.radio.FeedAccount radio = com.lorrolor.radio.FeedAccount.getInstance();
			// The index must be within the radio arrays.
			title = radio.getTitleArray()[index];
			artist = title;
			image = radio.getPicArray()[index];
			url = radio.getStreamArray()[index];
		} else if (type == FeedAccount.AccountType.AT_MUSICFEED || type == FeedAccount.AccountType.AT_MUSICFEED2 || type == FeedAccount.AccountType.AT_BLOGTALK) {
			Map<String, String> item = getFeedItems(type).get(index);
			title = item.get("title");
			artist = item.get("artist") != null ? item.get("artist") : item.get("itunes:author");
			image = item.get("itunes:image:href") != null ? item.get("itunes:image:href") : fa.getFeedImageURL();
			url = item.get("media:url");
		} else {
			// The list must hold an object at index; optJSONObject answers null otherwise.
			track = getTrackArray(type, fa.getJsonKey()).optJSONObject(index);
			if (track.has("tracks")) {
				// An album: the player is on one of its tracks (FeedAccount's track index counts from 1)
				JSONArray albumTracks = track.optJSONArray("tracks");
				// Stays on the album track it was on, unless this is a new selection or that track
				// is out of range. Track 7 of a 5-track album goes back to 1.
				if (bNewTrack || fa.getTrackIndex() < 1 || fa.getTrackIndex() > albumTracks.length()) {
					fa.setTrackIndex(1);
				}
				fa.setTrackLength(albumTracks.length());
				// The album's artwork is the fallback when a track has none.
				image = track.optString("artwork_url", null);
				track = albumTracks.optJSONObject(fa.getTrackIndex() - 1);
			} else {
				fa.setTrackLength(1);
				image = null;
			}
			title = track.optString("title");
			// Falls back to artist_name, then to "".
			artist = track.optString("artist", track.optString("artist_name"));
			image = track.optString("artwork_url", image);
		}

		final MediaPlayerController controller = MediaPlayerController.getInstance();
		controller.setMediaTitle(title);
		controller.setMediaText(artist);
		// Cleared so the previous song's artwork does not show while the new one downloads, or
		// when there is none.
		controller.setImg(null);
		if (image != null && !image.equals("")) {
			new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
					controller.setImg(bitmap);
					if (controller.getDelegate() != null) {
						// The image arrives after the service may have started, so the metadata is
						// pushed again.
						controller.getDelegate().updateMetadata(controller.getMediaTitle());
					}
				}
			}).execute(image);
		}

		// track is null only for live streams and RSS feeds, which play their URL directly. Only
		// live streams ask the service for stream metadata.
		if (track == null) {
			startService(context, url, type == FeedAccount.AccountType.AT_LISTENLIVE, bMiniPlayer);
		} else if (track.has("downloadId") && !track.optString("downloadId").equals("")) {
			// Saved for offline play by DownloadFileTask / SongDownloaderService
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					context.getPackageName() + "/" + track.optString("downloadId") + ".mp3");
			// A downloaded file wins over every stream.
			startService(context, file.toURI().toString(), false, bMiniPlayer);
		} else if (type == FeedAccount.AccountType.AT_JSONFEED || ("search".equals(fa.getJsonKey()) && !track.optString("streaming_url").equals(""))) {
			// a JSON feed's track, or a search result with a stream of its own (a podcast episode a music tab stored)
			startService(context, track.optString("streaming_url"), false, bMiniPlayer);
		} else if (type == FeedAccount.AccountType.AT_SOUNDCLOUD) {
			new MusicPlayerActivity.SoundCloudAPIResolveTask(new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
				@Override
				public void resolveResult(Stream result) {
					startService(context, result.streamUrl, false, bMiniPlayer);
				}

				@Override
				public void resolveError(Exception error) {
					trackError(error.getMessage());
				}
			}).execute(track.optString("stream_url") + "?consumer_key=" + CommonFunctions.getAPIKey(context, "CLIENT_ID_SC"));
		} else if (type == FeedAccount.AccountType.AT_MIXCLOUD) {
			// Mixcloud's API gives no stream for a cloudcast: Mixcloud plays it
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(track.optString("url"))));
		} else {
			new GetAudioMackStreamTask(new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate() {
				@Override
				public void playAudioMackStream(String songUrl) {
					startService(context, songUrl, false, bMiniPlayer);
				}
			}, CommonFunctions.getAPIKey(context, "CLIENT_ID_AM"), CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM"))
					.execute(track.has("song_id") ? track.optString("song_id") : track.optString("id"));
		}
	}

	private static void trackError(String message) {
		if (MediaPlayerController.getInstance().getDelegate() != null) {
			MediaPlayerController.getInstance().getDelegate().trackError(-1, -1, message);
		}
	}

	private static void startService(Context context, String url, boolean bMetadata, boolean bMiniPlayer) {
		Intent playerIntent = new Intent(context, MediaPlayerService.class);
		playerIntent.putExtra("url", url);
		playerIntent.putExtra("metadata", bMetadata);
		playerIntent.putExtra("notification_controls", true);
		playerIntent.putExtra("mini_player", bMiniPlayer);

		// From API 26 a service started in the background must be started as a foreground service.
		// The service then has a few seconds to call startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(playerIntent);
		} else {
			context.startService(playerIntent);
		}
	}

	/*
	 * Shows the image of the song now playing on a stream: the artwork the iTunes Search API has for its title when
	 * the owner turned on UPDATE_SONG_IMAGE (the Android Auto caller checks that itself), else the station's default
	 * image. bAuto puts it in the Android Auto session's metadata instead of a view.
	 */
	public static void updateSongImage(final String title, final BVActivity activity, final boolean bAuto, final ImageView albumImageView,
									   final Bitmap defaultImage, final boolean bDefault, final MediaSession session) {
		// bDefault skips the lookup. Android Auto always looks up. Otherwise the preference must
		// be "Y", in any case.
		final boolean bLookup = !bDefault && (bAuto || (activity != null
				&& PreferenceManager.getDefaultSharedPreferences(activity).getString("UPDATE_SONG_IMAGE", "").equalsIgnoreCase("Y")));
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (!bLookup) return null;
				try {
					JSONArray results;
					// The title is URL-encoded into the search term.
					try (InputStream in = new URL(SONG_IMAGE_SEARCH_URL + URLEncoder.encode(title, "UTF-8")).openStream()) {
						results = new JSONObject(new String(readAll(in), "UTF-8")).getJSONArray("results");
					}
					// No match leaves the default image.
					if (results.length() == 0) return null;
					InputStream img = new URL(results.getJSONObject(0).getString("artworkUrl100")).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(img);
					img.close();
					return bitmap;
				} catch (Exception e) {
					Log.w("MusicPlayerFunctions", "No song image for " + title + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				Bitmap image = bitmap != null ? bitmap : defaultImage;
				// With no image at all, the view and the metadata keep what they have.
				if (image == null) return;
				if (bAuto) {
					// Only an existing metadata set is extended, so its title and other fields are
					// kept.
					if (session != null && session.getController().getMetadata() != null) {
						session.setMetadata(new MediaMetadata.Builder(session.getController().getMetadata())
								.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, image).build());
					}
				} else {
					MediaPlayerController.getInstance().setImg(image);
					if (albumImageView != null) {
						albumImageView.setImageBitmap(image);
					}
				}
			}
		}.execute();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read answers -1 at the end. It never answers 0 here because the buffer is not empty.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
