/*
 * Plays a stream in a VideoView. onCreateView wires a MediaController and hides the progress bar
 * once the player is prepared. onPageSelected sets the action bar title to
 * OWNER_VIDEO_STREAM_NAME, or to the tabLive string when that name is empty, and then starts
 * OWNER_VIDEO_STREAM_LINK from the default preferences. onPageSelected must come after
 * onCreateView, because it uses the views set there.
 */
package com.lorrolor.video;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.R;

/* The "videolive" tab: plays the owner's live video stream (OWNER_VIDEO_STREAM_LINK from the owner settings). */
public class VideoStreamingFragment extends Fragment {
	private VideoView videoView;
	private ProgressBar loadingBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_streaming, container, false);
		loadingBar = rootView.findViewById(R.id.listProgressBar);
		videoView = rootView.findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(getActivity()));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// INVISIBLE keeps the bar's space in the layout.
				loadingBar.setVisibility(View.INVISIBLE);
			}
		});
		return rootView;
	}

	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String streamName = prefs.getString("OWNER_VIDEO_STREAM_NAME", "");
		String streamLink = prefs.getString("OWNER_VIDEO_STREAM_LINK", "");

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				streamName.equalsIgnoreCase("") ? getResources().getString(R.string.tabLive) : streamName);

		// An empty link plays nothing, though the title is still set. A stream that is already
		// playing is not restarted when the tab is selected again, but a paused one is loaded from
		// the link again.
		if (!streamLink.equalsIgnoreCase("") && !videoView.isPlaying()) {
			Log.i(this.getClass().getSimpleName(), "Play video stream: " + streamLink);
			// The bar is shown before loading so it stays up while the stream prepares; VideoView
			// defers start until it is prepared.
			loadingBar.setVisibility(View.VISIBLE);
			videoView.setVideoURI(Uri.parse(streamLink));
			videoView.start();
		}
	}
}
