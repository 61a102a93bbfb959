/*
 * Shows a live-show screen backed by the Spreaker web API, and plays the live episode through the
 * shared media player service. refresh turns the saved music-feed URL into an API URL and hands it
 * to DownloadURLTask, which fetches the JSON off the UI thread, writes a cache file and passes the
 * text to loadStreamInfo. That method stores the live episode id and shows either the listen
 * button or a status label. playStream needs that id: it registers this fragment as the player
 * delegate and starts MediaPlayerService, whose track callbacks then drive the progress bar and
 * the button text.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpreakerFragment extends Fragment implements MediaPlayerService.MediaPlayerServiceDelegate {

    /**
     * Applied separately to the connect and read phases, so one request can wait up to about 40
     * seconds in all.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Private app file that each successful download overwrites with the raw response text.
     */
    private static final String cacheFilename = "livestreaming.xml";
	/**
	 * Id of the player notification that onDestroy cancels.
	 */
	public static final int NOTIFICATION_ID = 10;
	/**
	 * mEpisodeID is only non-empty while the latest refresh reported a LIVE result, and playStream
	 * builds the play URL from it.
	 */
	private String mEpisodeID = "", mEpisodeTitle = "";

	private LoadBannerTask bannerAd;

	private Tracker myTracker; 
	
    // Twitter
    private String sTwitter;
	/**
	 * Set true only by trackStartedPlaying and never cleared in this class, so after the first
	 * successful start every later button click only toggles play and pause.
	 */
	private boolean bStreamLoaded = false;
    
	private ProgressBar loadingBar;
	
	/**
	 * Read from resources in onCreateView and appended to the follow URL.
	 */
	private String strSpreakerID = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
		View view = inflater.inflate(R.layout.audio_streaming, container, false);
		
		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
		
		// Must be read before the follow button can be clicked, since followOnSpreaker uses it.
		strSpreakerID = getActivity().getResources().getString(R.string.SpreakerID);
				
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

        // Get a SharedPreferences instance
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the bundled string when no owner handle is saved; within this class the
        // value is only logged.
        sTwitter = preferences.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

		// Refresh our data
		refresh();
		
        // Set up the button to stop and play
        final Button btnListenNow = (Button)view.findViewById(R.id.btnListenNow);
        btnListenNow.setOnClickListener(new View.OnClickListener() {
            // Start the stream on first click, toggle play/pause afterwards
            @Override
            public void onClick(View view) {
                // The first click starts the service, and later clicks go to the running service's
                // toggle, guarded because the controller may not hold a service yet.
                if (!bStreamLoaded) {
	                playStream();
                } else {
					// Toggle stream
					if(MediaPlayerController.getInstance().getMediaPlayerService() != null)
						MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                }
            }
        });
		
		// Follow button
		final Button btnFollow = (Button)view.findViewById(R.id.btnFollow);
		btnFollow.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				followOnSpreaker();
			}
		});
		
		return view;
    }
	
	/**
	 * Called when this page becomes the visible tab: sets the title, refreshes stream info, loads
	 * or re-shows the banner, and sends a screen view.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabSpreaker));
        }

        // Refresh unless audio is already playing
		if(MediaPlayerController.getInstance().getMediaPlayerService() == null || !MediaPlayerController.getInstance().getMediaPlayerService().isPlaying())
			refresh();

        // Load ad
        if (bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else
            bannerAd.makeSureAdViewIsVisible();

		// Notify analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
		
	@Override
	public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy()");
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}

		// Cancel any notifications
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
			notificationManager.cancel(NOTIFICATION_ID);
		
		// Stop the player if it's still playing
		if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying())
			MediaPlayerController.getInstance().getMediaPlayerService().reset();
			
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (bannerAd != null)
			bannerAd.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resume ad
		if (bannerAd != null)
			bannerAd.onResume();
		
		// Notify analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
    /**
     * Refresh our stream info from the music feed
     */
    public void refresh() {
        Log.v(getClass().getSimpleName(), "refreshStreamInfo()");
        if (loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);

		// Returns an empty string when no feed URL has been saved.
		String strURL = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_MUSICFEED", "");
        Log.v(getClass().getSimpleName(), "Music Feed: " + strURL);

		// Turn the Music Feed URL into the matching API URL
        String strStreamURL = strURL.replace("www.spreaker.com", "api.spreaker.com").replace("/feed", "");
		// The task's onPostExecute calls loadStreamInfo on the UI thread with the downloaded text.
		new DownloadURLTask(this).execute(new String[] {strStreamURL});
    }

    /**
     * Get our track info from the JSON
     */
    public void loadStreamInfo(String strStreamInfo) {
        try {
			// Clean up
			strStreamInfo = Http.formatJSON(strStreamInfo);

            JSONObject json = new JSONObject(strStreamInfo);
            JSONObject response = json.getJSONObject("response");
            JSONObject pager = response.getJSONObject("pager");
            // Reads response.pager.results; a missing key makes getJSONObject or getJSONArray
            // throw JSONException, which leads to the error dialog below.
            JSONArray jsonArray = pager.getJSONArray("results");
            // Only the first result is used; an empty array leaves the view and the episode id as
            // they were.
            if (jsonArray.length() > 0) {
                JSONObject tempObj = jsonArray.getJSONObject(0);
                if (tempObj != null) {

                    JSONObject author = tempObj.getJSONObject("author");
                    String strTrackDetails = author.getString("description");
					Log.v(getClass().getSimpleName(), "Track Description: " + strTrackDetails);
					mEpisodeTitle = tempObj.getString("title");

					if (getView() != null) {
                        TextView descView = (TextView) this.getView().findViewById(R.id.titleDescWebView);
                        descView.setText(strTrackDetails);

						TextView txtStatus = (TextView)this.getView().findViewById(R.id.txtStatus);
						Button btnListenNow = (Button)this.getView().findViewById(R.id.btnListenNow);

						// A LIVE result shows the listen button and keeps its episode id; any
						// other type shows the status label and clears the id, so playStream has
						// nothing current to play.
						if (tempObj.getString("type").equals("LIVE")) {
							txtStatus.setVisibility(View.INVISIBLE);
							btnListenNow.setVisibility(View.VISIBLE);

							// Set the episode ID
							mEpisodeID = tempObj.getString("episode_id");
						} else {
							txtStatus.setVisibility(View.VISIBLE);
							btnListenNow.setVisibility(View.INVISIBLE);

							// Set the Episode ID to a blank value to indicate we're not streaming live
							mEpisodeID = "";
						}
					}
                }
            }
        } catch (JSONException je) {
            // Returning here leaves the progress bar visible, because the hide step at the end is
            // skipped.
            if (getActivity() == null)
                return;
            AlertDialog.Builder builder;
            // The Material light alert theme exists only from Lollipop onward, so older devices
            // get the default dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Error")
                    .setMessage("Failed to retrieve show info. Please click Refresh or try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        }

        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);
    }

	public void playStream() {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		try {
			// Play the stream
			String strStreamURL = "http://api.spreaker.com/listen/episode/" + mEpisodeID + "/shoutcast?force_http=true&preroll=false";
			Log.v(getClass().getSimpleName(), "Play URL: " + strStreamURL);
			// The delegate is set before the service starts, so the service's first callbacks
			// already reach this fragment.
			MediaPlayerController.getInstance().setDelegate(this);
			Intent playIntent = new Intent(activity, MediaPlayerService.class);
			playIntent.putExtra("url", strStreamURL);
			playIntent.putExtra("metadata", false); // There's no metadata for live Spreaker streams
			// From Android 8.0 an app must use startForegroundService to start a service that will
			// run in the foreground; older versions use startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				activity.startForegroundService(playIntent);
			} else {
				activity.startService(playIntent);
			}

			// Update Google Analytics
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getResources().getString(R.string.app_name))
					.setAction("Spreaker")
					.setLabel("Play Stream")
					.build());
		} catch(Exception e) {
			// Show an error if there's a problem loading/playing the stream
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					builder.setTitle("Error")
							.setMessage("There was an error loading the stream. Please click Refresh or try again later.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int whichButton) {
										}
									}).show();

					if (loadingBar != null)
						loadingBar.setVisibility(View.INVISIBLE);
				}
			});

			e.printStackTrace();
		}
	}

	/**
	 * Will be called if our stream is loading
	 */
    @Override
    public void trackStartedLoading() {
        if (loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Will be called when we start playing a stream
	 */
    @Override
    public void trackStartedPlaying() {
        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);

        // This flag makes the listen button toggle instead of starting a new service.
        bStreamLoaded = true;

        // Update the button
        if (getView() != null)
            ((Button)getView().findViewById(R.id.btnListenNow)).setText("Stop Stream");
        
       	// The title and text are set before updateNotification so the notification shows them.
       	MediaPlayerController.getInstance().setMediaTitle("listen Live");
		MediaPlayerController.getInstance().setMediaText("");
		if(MediaPlayerController.getInstance().getMediaPlayerService() != null)			
        	MediaPlayerController.getInstance().getMediaPlayerService().updateNotification();
    }

    /***
     * Will be called when the player is paused
     */
    @Override
    public void trackPaused() {
        if (getView() != null)
            ((Button)getView().findViewById(R.id.btnListenNow)).setText("Listen Now");
    }

    /**
     * Will be called when we stop the player
     */
    @Override
    public void trackStopped() {
        if (getView() != null)
            ((Button)getView().findViewById(R.id.btnListenNow)).setText("Listen Now");
    }

    /**
     * Update any UI bits that need to be changed when our track ends
     */
    @Override
    public void trackEndedPlaying() {
        if (getView() != null)
            ((Button)getView().findViewById(R.id.btnListenNow)).setText("Listen Now");
    }

    /**
     * Display an error if there's a problem playing the stream
     *
     * @param what  the error that was detected
     * @param extra extra error code
     */
    @Override
    public void trackError(int what, int extra, String errorMsg) {
        try {
            // Wrapped in try because building the dialog needs an attached activity; any failure
            // there is only logged.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Error")
                    .setMessage("There was an error playing the stream (" + what + "/" + extra + "/"+ errorMsg + "). Please click Refresh or try again later.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            });
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);

		// Sets the service's track index to -1 after an error.
		if(MediaPlayerController.getInstance().getMediaPlayerService() != null)
			MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
    }

	/**
	 * Track index changes are not used here
	 */
	@Override
	public void trackUpdated(int newTrackIndex) {
	}

	/**
	 * Update the track duration. Do nothing because we're live streaming
	 */
	@Override
	public void updateDuration(long newDuration) {
		
	}

	/**
	 * Metadata is not used here
	 */
	@Override
	public void updateMetadata(String newMetadata) {
		
	}

	/**
	 * Allow users to follow us on Spreaker
	 */
	public void followOnSpreaker() {
		// Opens the follow page in whatever app handles ACTION_VIEW for the URL.
		String strURL = "http://www.spreaker.com/follow/user/" + strSpreakerID;
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( strURL ) );
	    startActivity( browse );

		// Update Google Analytics
		myTracker.send(new HitBuilders.EventBuilder()
		 		.setCategory(getResources().getString(R.string.app_name))
		 		.setAction("Spreaker")
		 		.setLabel("Follow")
		 		.build());
	}
	
	/**
	 * Grab the JSON from our URL and save it to cache
	 */
    public class DownloadURLTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Holds the fragment that receives the result; the class is also an inner class, so it
		 * reaches the outer fragment through getActivity as well.
		 */
		private SpreakerFragment fragment;
		
		public DownloadURLTask(SpreakerFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Runs on a worker thread and returns the concatenated body; on any failure it logs the
		 * error and returns what was read so far, possibly nothing, which loadStreamInfo then
		 * tries to parse.
		 */
		@Override
		protected String doInBackground(String... urls) {
			StringBuilder builder = new StringBuilder();
			InputStream stream = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(urls[0]);

				URLConnection conn = url.openConnection();
				// 20 seconds converts to 20000 milliseconds.
				int timoutMils = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
				conn.setConnectTimeout(timoutMils);
				conn.setReadTimeout(timoutMils);
				stream = conn.getInputStream();

				// Read it into a string
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String line;
				// readLine drops the line breaks, so the lines are joined with no newline between
				// them.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				// Close the reader
				reader.close();

				// Save the file to disk
				fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				fos.write(builder.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the network stream on every path.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e1) {
						// Nothing to do here.
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// Nothing to do here.
					}
				}
			}
			return builder.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so loadStreamInfo can update views directly.
			fragment.loadStreamInfo(result);
		}
	}
	
}
