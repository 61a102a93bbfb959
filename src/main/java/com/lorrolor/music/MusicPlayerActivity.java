/*
 * Runs the full-screen player on top of MediaPlayerService, which it reaches through the
 * MediaPlayerController singleton. onCreate wires the buttons and the seek bar and registers this
 * screen as the controller's delegate. It then either shows the track already playing or asks
 * MusicPlayerFunctions to play FeedAccount's player selection. While the screen is resumed, a
 * main-thread handler refreshes the bar and the times each second. The service reports loading,
 * playing, pausing, ending and errors back through the delegate callbacks, which switch the button
 * states. Downloads go to SongDownloader, or to DownloadFileTask, which reports back through
 * toggleDownloadProgress.
 */
package com.lorrolor.music;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Stream;

import java.io.IOException;
import java.util.Objects;

/*
 * The full player: shows the track MediaPlayerService plays from FeedAccount's player selection and drives it.
 * Extras: accttype ("listenlive" plays radio.FeedAccount's selected station), btnBack (the back button's label),
 * origin (the screen that opened it).
 */
public class MusicPlayerActivity extends AppCompatActivity implements MediaPlayerService.MediaPlayerServiceDelegate, DownloadFileTask.DownloadFileTaskDelegate {

	/**
	 * Bound to the main looper, so progressTask touches views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself every 1000 ms, so the single post from onResume keeps the display ticking
	 * until onPause removes it.
	 */
	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			handler.postDelayed(this, 1000);
		}
	};
	private SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String back = getIntent().getStringExtra("btnBack");
		// A missing btnBack extra leaves the bar's title blank.
		getSupportActionBar().setTitle(back == null ? "" : back);

		FeedAccount fa = FeedAccount.getInstance();
		// A live station plays through the music player's own selection. The type becomes
		// AT_LISTENLIVE, the key is emptied and the index is copied from the radio FeedAccount's
		// picked station, so the check below compares that station with what plays.
		if ("listenlive".equals(getIntent().getStringExtra("accttype"))) {
			fa.setAcctTypePlayer(FeedAccount.AccountType.AT_LISTENLIVE);
			fa.setJsonKeyPlayer("");
			fa.setSelectionIndexPlayer(com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex());
		}

		findViewById(R.id.playPauseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the service is not bound, a tap does nothing.
				MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
				if (service != null) {
					service.togglePlayPause();
				}
			}
		});
		findViewById(R.id.previousButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(-1);
			}
		});
		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(1);
			}
		});
		findViewById(R.id.downloadButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Seeks once, on release, so a drag issues a single seek. Progress uses the same units
			// as getDuration, because updateProgress sets the max to the duration.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
				if (service != null) {
					service.seekTo(seekBar.getProgress());
				}
			}
		});

		// Registered before playSelection below, so the loading and playing callbacks of that
		// start reach this screen.
		MediaPlayerController.getInstance().setDelegate(this);

		// Opened on what already plays (the mini player's track): show it; else play the selection
		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		// Type, key and index must all match the player's selection, and the service must be
		// playing or paused on it. For example, opening index 3 while index 2 plays fails the
		// index test, so index 3 starts.
		if (service != null && fa.getAcctType() == fa.getAcctTypePlayer() && Objects.equals(fa.getJsonKeyPlayer(), fa.getJsonKey())
				&& fa.getSelectionIndex() == fa.getSelectionIndexPlayer()
				&& (service.isCurrentSelectionPlaying() || service.isCurrentSelectionPaused())) {
			setPlaying(service.isPlaying());
		} else {
			setLoading(true);
			MusicPlayerFunctions.playSelection(this, false, true);
		}
		showTrack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume, since another screen may have taken the delegate while this one was
		// hidden.
		MediaPlayerController.getInstance().setDelegate(this);
		handler.post(progressTask);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(progressTask);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the delegate only while it is still this screen, so a newer screen that took it
		// keeps its callbacks.
		if (MediaPlayerController.getInstance().getDelegate() == this) {
			MediaPlayerController.getInstance().setDelegate(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Moves to the next or previous track, in the mini player too when it is open. */
	private void skip(int step) {
		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		// The second argument tells MusicPlayerFunctions whether the mini player is open too.
		// Loading and the new title are shown only when it reports that a skip happened.
		if (MusicPlayerFunctions.skip(this, service != null && service.isPlayerOpen(), step)) {
			setLoading(true);
			showTrack();
		}
	}

	/* Saves the selection for offline play: an Audiomack track or album joins SongDownloaderService's queue, any other track is downloaded from the stream that plays. */
	private void download() {
		FeedAccount fa = FeedAccount.getInstance();
		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		// Every Audiomack account type shares the AT_AUDIOMACK name prefix. Its track is the JSON
		// object at the player index in that type and key's track array.
		if (fa.getAcctTypePlayer().name().startsWith("AT_AUDIOMACK")) {
			new SongDownloader(this).queueDownload(MusicPlayerFunctions.getTrackArray(fa.getAcctTypePlayer(), fa.getJsonKeyPlayer()).optJSONObject(fa.getSelectionIndexPlayer()));
		} else if (service != null) {
			// Any other source downloads the URL the service is streaming now; without a service,
			// nothing happens.
			new DownloadFileTask(this, this).execute(service.getCurrentURL());
		}
	}

	@Override
	public void toggleDownloadProgress(boolean state, int resId) {
		findViewById(R.id.downloadProgressBar).setVisibility(state ? View.VISIBLE : View.GONE);
		findViewById(R.id.downloadButton).setVisibility(state ? View.GONE : View.VISIBLE);
		// Zero keeps the current icon.
		if (resId != 0) {
			((ImageButton) findViewById(R.id.downloadButton)).setImageResource(resId);
		}
	}

	private void showTrack() {
		((TextView) findViewById(R.id.titleTextViewPlayer)).setText(MediaPlayerController.getInstance().getMediaTitle());
		((TextView) findViewById(R.id.artistTextViewPlayer)).setText(MediaPlayerController.getInstance().getMediaText());
		ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
		if (MediaPlayerController.getInstance().getImg() != null) {
			albumImageView.setImageBitmap(MediaPlayerController.getInstance().getImg());
		} else {
			albumImageView.setImageResource(R.drawable.default_album);
		}
	}

	private void updateProgress() {
		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		// Until the service is prepared, nothing is read and the last display stays.
		if (service == null || !service.isPrepared()) return;
		long duration = service.getDuration();
		long position = service.getCurrentPosition();
		// A duration of zero or less pins the bar at 0 of 0 and blanks the duration text, while
		// the elapsed time still counts.
		seekBar.setMax(duration > 0 ? (int) duration : 0);
		seekBar.setProgress(duration > 0 ? (int) position : 0);
		((TextView) findViewById(R.id.timeElapsedTextView)).setText(formatTime(position));
		((TextView) findViewById(R.id.durationTextView)).setText(duration > 0 ? formatTime(duration) : "");
	}

	private static String formatTime(long ms) {
		// Minutes never wrap into hours: 3,725,000 ms is 3725 s, shown as 62:05.
		long seconds = ms / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	private void setPlaying(boolean bPlaying) {
		((ImageButton) findViewById(R.id.playPauseButton)).setImageResource(bPlaying ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio);
	}

	private void setLoading(boolean bLoading) {
		findViewById(R.id.loadingProgressBar).setVisibility(bLoading ? View.VISIBLE : View.GONE);
		findViewById(R.id.playPauseButton).setVisibility(bLoading ? View.GONE : View.VISIBLE);
	}

	/* MediaPlayerServiceDelegate */

	@Override
	public void updateMetadata(String metaText) {
		// Runs showTrack on the UI thread, whichever thread the service calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTrack();
			}
		});
	}

	@Override
	public void updateDuration(long duration) {
	}

	@Override
	public void trackStartedLoading() {
		setLoading(true);
	}

	@Override
	public void trackStartedPlaying() {
		setLoading(false);
		setPlaying(true);
		showTrack();
		updateProgress();
	}

	@Override
	public void trackPaused() {
		setLoading(false);
		setPlaying(false);
	}

	@Override
	public void trackStopped() {
		setLoading(false);
		setPlaying(false);
	}

	@Override
	public void trackEndedPlaying() {
		setLoading(false);
		setPlaying(false);
		// The end of a track moves on to the next one, so a list plays through.
		skip(1);
	}

	@Override
	public void trackError(int type, int rendererIndex, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				setPlaying(false);
				// No dialog is shown on a finishing activity, whose window is going away.
				if (!isFinishing()) {
					new AlertDialog.Builder(MusicPlayerActivity.this).setTitle("Error")
							.setMessage("There was an error playing the specified audio (" + message + "). \n\nPlease try again later.")
							.setPositiveButton("OK", null).show();
				}
			}
		});
	}

	@Override
	public void trackUpdated(int percent) {
	}

	/* Resolves a SoundCloud stream URL to where the audio really is. */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {

		/**
		 * Each execution calls exactly one of these two methods, from onPostExecute on the UI
		 * thread.
		 */
		public interface SoundCloudAPIResolveStreamDelegate {
			void resolveResult(Stream result);

			void resolveError(Exception error);
		}

		private final SoundCloudAPIResolveStreamDelegate delegate;
		private Exception error;

		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected Stream doInBackground(String... urls) {
			try {
				// Only the first URL is resolved. An IOException is kept so onPostExecute can pass
				// it on.
				return new ApiWrapper(null, null, null, null).resolveStreamUrl(urls[0], true);
			} catch (IOException e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Stream result) {
			// A null result means failure. The error is the caught IOException, or null if
			// resolveStreamUrl itself returned null.
			if (result != null) {
				delegate.resolveResult(result);
			} else {
				delegate.resolveError(error);
			}
		}
	}
}
