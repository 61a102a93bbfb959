/*
 * Gives every screen a shared analytics tracker and, when R.string.bMiniPlayer is Y, a mini player
 * strip inside a sliding panel. setContentFragment lays out the screen, wires the panel through
 * initMiniPlayer and commits the content fragment, and onPostCreate later runs the screen's
 * onShown callback. loadMiniPlayer makes this activity MediaPlayerController's delegate, so the
 * service callbacks below update the strip's title, art, play/pause button and spinner. Expanding
 * the panel snaps it back to collapsed and opens MusicPlayerActivity instead. unloadMiniPlayer
 * gives up the delegate slot only if this activity still holds it.
 */
package com.lorrolor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/* Base of the app's screens: the analytics tracker, and the mini player in the panel of R.layout.view_with_mini_player. */
public class BVActivity extends AppCompatActivity implements MediaPlayerService.MediaPlayerServiceDelegate {

	/**
	 * Set in onCreate, so subclasses can use it only after calling super.onCreate.
	 */
	protected Tracker myTracker;
	/**
	 * Null until initMiniPlayer finds R.id.sliding_layout; in layouts without the panel it stays
	 * null and loadMiniPlayer and unloadMiniPlayer leave the panel alone.
	 */
	private SlidingUpPanelLayout slidingLayout;
	/**
	 * Held from setContentFragment until onPostCreate runs it, so the callback fires after
	 * onCreate has returned and the fragment is committed.
	 */
	private Runnable contentShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}

	/* Wires the mini player's panel: the button toggles playback, expanding the panel opens the full player. */
	public void initMiniPlayer() {
		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// Layouts without the panel stop here, before any listener is set.
		if (slidingLayout == null) return;

		findViewById(R.id.miniPlayerPlayPauseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service may not be bound yet; then the tap does nothing.
				MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
				if (service != null) {
					service.togglePlayPause();
				}
			}
		});
		findViewById(R.id.miniPlayer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
		});
		slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					// Collapsing first leaves the strip in its normal state for when the user
					// comes back; the extras pass this screen's title (or "" if it has none) and
					// its class name.
					slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					startActivity(new Intent(BVActivity.this, MusicPlayerActivity.class).putExtra("accttype", "")
							.putExtra("btnBack", getTitle() == null ? "" : getTitle().toString()).putExtra("origin", getClass().getSimpleName()));
				}
			}
		});

		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		// The strip shows collapsed only while the service reports an open player; otherwise the
		// panel is hidden.
		slidingLayout.setPanelState(service != null && service.isPlayerOpen() ? SlidingUpPanelLayout.PanelState.COLLAPSED : SlidingUpPanelLayout.PanelState.HIDDEN);
	}

	/* Shows the mini player; bPlay starts the player's selection in it, bRefresh takes the service's callbacks back from the screen that had them. */
	public void loadMiniPlayer(boolean bPlay, boolean bRefresh) {
		// Wires the panel lazily if initMiniPlayer has not run; a null result means this layout
		// has no panel.
		if (slidingLayout == null) {
			initMiniPlayer();
			if (slidingLayout == null) return;
		}

		// Taking the controller's delegate slot routes the service callbacks below to this
		// activity, replacing whichever screen held it.
		MediaPlayerController.getInstance().setDelegate(this);
		slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

		if (bPlay) {
			// The spinner replaces the play button until trackStartedPlaying, a pause, a stop or
			// an error turns it off.
			setMiniPlayerLoading(true);
			MusicPlayerFunctions.playSelection(this, true, true);
		}

		if (bRefresh) {
			MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
			setMiniPlayerPlaying(service != null && service.isPlaying());
		}
		// Title, text and art are refreshed from the controller even when both flags are false.
		updateMiniPlayerViews();
	}

	/* Hides the mini player and stops taking the service's callbacks. */
	public void unloadMiniPlayer() {
		// Clears the delegate only if this activity still holds it, so a screen that has already
		// taken over keeps its callbacks.
		if (MediaPlayerController.getInstance().getDelegate() == this) {
			MediaPlayerController.getInstance().setDelegate(null);
		}
		if (slidingLayout != null) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		}
	}

	private void updateMiniPlayerViews() {
		// runOnUiThread lets this be called from any thread that delivers a callback; on the UI
		// thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView title = (TextView) findViewById(R.id.miniPlayerTitleTextView);
				// No title view means the mini player is not in this layout, so nothing is
				// updated.
				if (title == null) return;
				title.setText(MediaPlayerController.getInstance().getMediaTitle());
				((TextView) findViewById(R.id.miniPlayerTextTextView)).setText(MediaPlayerController.getInstance().getMediaText());
				ImageView image = (ImageView) findViewById(R.id.miniPlayerImageView);
				// Without artwork the default album image replaces the previous track's picture.
				if (MediaPlayerController.getInstance().getImg() != null) {
					image.setImageBitmap(MediaPlayerController.getInstance().getImg());
				} else {
					image.setImageResource(R.drawable.default_album);
				}
			}
		});
	}

	private void setMiniPlayerPlaying(boolean bPlaying) {
		ImageButton button = (ImageButton) findViewById(R.id.miniPlayerPlayPauseButton);
		if (button != null) {
			button.setImageResource(bPlaying ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio);
		}
	}

	private void setMiniPlayerLoading(boolean bLoading) {
		// The progress bar and the play/pause button swap visibility, so only one of them shows at
		// a time.
		ProgressBar progress = (ProgressBar) findViewById(R.id.miniPlayerProgressBar);
		if (progress != null) {
			progress.setVisibility(bLoading ? View.VISIBLE : View.GONE);
			findViewById(R.id.miniPlayerPlayPauseButton).setVisibility(bLoading ? View.GONE : View.VISIBLE);
		}
	}

	/* MediaPlayerServiceDelegate: the mini player follows the service */

	@Override
	public void updateMetadata(String metaText) {
		updateMiniPlayerViews();
	}

	@Override
	public void updateDuration(long duration) {
	}

	@Override
	public void trackStartedLoading() {
		setMiniPlayerLoading(true);
	}

	@Override
	public void trackStartedPlaying() {
		setMiniPlayerLoading(false);
		setMiniPlayerPlaying(true);
		updateMiniPlayerViews();
	}

	@Override
	public void trackPaused() {
		setMiniPlayerLoading(false);
		setMiniPlayerPlaying(false);
	}

	@Override
	public void trackStopped() {
		setMiniPlayerLoading(false);
		setMiniPlayerPlaying(false);
	}

	/* Moves on to the next track, as the full player does. */
	@Override
	public void trackEndedPlaying() {
		setMiniPlayerLoading(false);
		setMiniPlayerPlaying(false);
		// When skip returns true, the spinner comes back and the strip shows the new track's
		// details; when it returns false, the strip stays stopped.
		if (MusicPlayerFunctions.skip(this, true, 1)) {
			setMiniPlayerLoading(true);
			updateMiniPlayerViews();
		}
	}

	@Override
	public void trackError(int type, int rendererIndex, String message) {
		setMiniPlayerLoading(false);
		setMiniPlayerPlaying(false);
	}

	@Override
	public void trackUpdated(int percent) {
	}

	/*
	 * Lays out a screen that shows one fragment under the toolbar, in the mini player's panel when bMiniPlayer is Y.
	 * onShown (may be null) runs once the screen is laid out, as MainActivity tells a tab that it was selected.
	 */
	protected void setContentFragment(Fragment fragment, Runnable onShown) {
		contentShown = onShown;
		// Y in any letter case turns the mini player on; any other value gives the plain fragment
		// screen.
		boolean bMiniPlayer = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y");
		if (bMiniPlayer) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			// The content layout is inserted at index 0, ahead of the children that
			// view_with_mini_player already has.
			panel.addView(getLayoutInflater().inflate(R.layout.fragment_activity, panel, false), 0);
		} else {
			setContentView(R.layout.fragment_activity);
		}
		// Both layouts must contain R.id.toolbarCommon, because the action bar is used right after
		// without a check.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (bMiniPlayer) {
			initMiniPlayer();
			MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
			// Reattaches only when a player is already open; otherwise initMiniPlayer has left the
			// panel hidden.
			if (service != null && service.isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}
		// commitNow adds the fragment before this method returns instead of on a later pass of the
		// main thread.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs once per creation, after onStart, so onShown can rely on the action bar and the
		// attached fragment.
		if (contentShown != null)
			contentShown.run();
	}

	/* The toolbar's home arrow closes the screen. */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
