/*
 * Runs a live radio stream screen: it reads the stream name, stream URL and primary color from the
 * default SharedPreferences, paints a color gradient behind the player, and shows a cached station
 * photo. A tap on the play button or the top frame does one of two things. If the shared
 * MediaPlayerService is prepared and this fragment is its delegate, the tap toggles play and
 * pause; otherwise it starts the service with the stream URL. The MediaPlayerService delegate
 * callbacks then drive the loading state, the button images, the notification and the elapsed-time
 * text. When no stream URL is stored, refreshSettings fetches settings through RetrieveBlogsXML,
 * and finishedBlogsXML re-applies the page and then either auto-plays or shows a dialog.
 * RefreshHeaderTask checks in the background whether a newer station photo exists, downloads it
 * and caches it as radio_photo.jpg for the next onCreateView.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerFunctions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The lint suppression covers the constructor that takes bFirstTab; a fragment the system
 * recreates goes through the no-argument constructor, so bFirstTab is false in that case.
 */
@SuppressLint("ValidFragment")
public class RadioFragment extends Fragment implements
		MediaPlayerService.MediaPlayerServiceDelegate, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

	/**
	 * Used for both the connect and read timeouts in RefreshHeaderTask, converted with TimeUnit:
	 * 20 seconds becomes 20000 milliseconds.
	 */
	private static final int timeoutSeconds = 20;
	
	/**
	 * Filled from OWNER_AUDIOSTREAMNAME with the listenlivetitle resource as default; it is the
	 * fallback title in updateMetadata and getCurrentTitle and the label of the analytics event.
	 */
	private String mStreamName;

	/**
	 * Created anew in each loadCurrentTrack; updateSeekBarProgress posts its one-second repeats to
	 * it, and if it is still null the post throws into that method's catch.
	 */
	private Handler handler;
	
	private Tracker myTracker;
	private ProgressBar loadingBar;
	private ImageButton playPauseButton;
	private RelativeLayout layoutTop;
	private ImageView albumImageView;

	/**
	 * Station photo taken from the cached file or from the last download; passed to
	 * MusicPlayerFunctions.updateSongImage when the metadata title changes.
	 */
	private Bitmap imgRadioStation;

	/**
	 * When true, onCreateView itself runs onPageSelected and refreshSettings instead of waiting
	 * for the page to be selected.
	 */
	private boolean bFirstTab = false;
	
	/**
	 * The notification id cancelled on pause, stop, end, error and destroy.
	 */
	public final static int NOTIFICATION_ID = 10;
	
	/**
	 * Created on the first onPageSelected; later selections only ask it to keep its ad view
	 * visible, and resume, pause and destroy are forwarded to it.
	 */
	private LoadBannerTask bannerAd;

	public RadioFragment() {
		
	}
	
	public RadioFragment(boolean bFirstTab) {
		this.bFirstTab = bFirstTab;
	}

	/**
	 * Stores the user id and name from string resources in the FeedAccount singleton before
	 * inflating the view and wiring its controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

		View rootView = inflater.inflate(R.layout.listen_live_large, container, false);
		final RadioFragment fragment = this;
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// An empty stored color means none is configured; the action bar color resource is used
		// with its '#' removed, so both paths give a bare hex string that gets '#' prepended
		// below.
		String primaryColor = sp.getString("OWNER_PRIMARYCOLOR", "");
		if (primaryColor.equalsIgnoreCase("")) {
			primaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
			Log.v(getClass().getSimpleName(), "Use Primary Color Override: " + primaryColor);
		}

		// Color.parseColor throws on a malformed string, and the catch then leaves the layout's
		// own background. Example: "336699" has value 0.6; halving it to 0.3 gives a gradient from
		// #336699 down to about #1A334C.
		try {
			
			float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor("#"+primaryColor), hsv);
			
			// halve brightness
			hsv[2] *= 0.5f; 
			int midColor = Color.HSVToColor(hsv);
			
			View bottomSectionView = rootView.findViewById(R.id.player_bottom_section);
			
			GradientDrawable bottomBackgroundGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#"+primaryColor),midColor});
			bottomBackgroundGrad.setCornerRadius(0);
			bottomSectionView.setBackground(bottomBackgroundGrad);  
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same lookup as in onPageSelected, so the title is right even before the page is first
		// selected.
		mStreamName = sp.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));

		TextView titleText = (TextView)rootView.findViewById(R.id.titleTextViewPlayerRadio);
		if (titleText != null) {
			titleText.setText(mStreamName);
		}

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBarRadio);

		albumImageView = 	(ImageView)rootView.findViewById(R.id.albumImageViewRadio);

		playPauseButton = 	(ImageButton)rootView.findViewById(R.id.playPauseButtonRadio);
		
		layoutTop = (RelativeLayout)rootView.findViewById(R.id.btnTopFrameRadio);
		
		FeedAccount.setRadioPlayBtn(playPauseButton);
	

		// Reads the photo that the download callback in RefreshHeaderTask saved last time, so a
		// picture shows before the network check ends. OutOfMemoryError is caught so an oversized
		// file leaves the view empty, and the stream is closed in finally.
		File f= getActivity().getFileStreamPath("radio_photo" + ".jpg");
		if (f.exists()){
			
			FileInputStream fis = null;
			try {
				fis = getActivity().openFileInput("radio_photo" + ".jpg");
				Bitmap bmpNewsBlog = BitmapFactory.decodeStream(fis);

				imgRadioStation = bmpNewsBlog;

				if (albumImageView != null) {
					albumImageView.setImageBitmap(bmpNewsBlog);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		// Toggles only when the service exists, is prepared and has this fragment as its current
		// delegate; with no service, a stream still preparing, or another screen as delegate, the
		// stream is started again.
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (  MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(fragment)) {

					MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
					
				} else {
					
					loadCurrentTrack();
					
				}
			}});
		
		// Same rule as the play button, so a tap anywhere on the top frame behaves like the
		// button.
		layoutTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (  MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(fragment)) {

					MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
					
				} else {
					
					loadCurrentTrack();
					
				}
			}});
		
	
	
		if (bFirstTab) {
			
			onPageSelected();

			refreshSettings();

		}


		return rootView;
	}


	/**
	 * Called by onCreateView for the first tab and by finishedBlogsXML after settings arrive. It
	 * refreshes the title, action bar and colors, shows the photo spinner, starts a header check,
	 * loads or re-shows the banner, and sends a screen view.
	 */
	@SuppressWarnings("deprecation")
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(),"onPageSelected: " + getClass().getCanonicalName());
		
		String primaryColor = "";

		// Without an activity, primaryColor stays empty and falls back to the resource color
		// further down.
		if (getActivity() != null) {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());


			mStreamName = sp.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));
			MediaPlayerController.getInstance().setMediaText(mStreamName);

			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mStreamName);

			primaryColor = sp.getString("OWNER_PRIMARYCOLOR", "");

		}

		if (getView() != null) {

			// The title is only filled when empty, so a stream metadata title already on screen is
			// not replaced by the stream name.
			String titleViewText = (String)((TextView)getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
			if (titleViewText.equalsIgnoreCase("")) {
				((TextView)getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
			}
			

			// The spinner is found through the album image's parent; it stays visible until
			// RefreshHeaderTask or its image download hides it.
			ImageView albumTmpImageView = (ImageView)getView().findViewById(R.id.albumImageViewRadio);
			View parentView = (View) albumTmpImageView.getParent();

			if (parentView != null) {
				// Find the ProgressBar within the inflated layout
				ProgressBar progressBar = (ProgressBar )parentView.findViewById(R.id.progressBar);
				if (progressBar != null ){
					progressBar.setVisibility(View.VISIBLE);
				}
			}


			if (primaryColor.equalsIgnoreCase("")) {
				primaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
				Log.v(getClass().getSimpleName(), "Use Primary Color Override: " + primaryColor);
			}

			try {
				
				int midColor;
				int color;
				
				// Black gets a fixed grey-to-black gradient because halving the value of black
				// still gives black, which would make the gradient flat.
				if (primaryColor.equalsIgnoreCase("000000") || primaryColor.equalsIgnoreCase("black")) {
					color = Color.parseColor("#232323");
					midColor = Color.parseColor("#000000");						
				} else {
					float[] hsv = new float[3];
					Color.colorToHSV(Color.parseColor("#"+primaryColor), hsv);
					
					// halve brightness
					hsv[2] *= 0.5f; 
					midColor = Color.HSVToColor(hsv);	
					color = Color.parseColor("#"+primaryColor);
				}

				View bottomSectionView = getView().findViewById(R.id.player_bottom_section);
				
				GradientDrawable bottomBackgroundGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color,midColor});
				bottomBackgroundGrad.setCornerRadius(0);
				bottomSectionView.setBackground(bottomBackgroundGrad);   
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// With a black theme the album image also gets a dark grey background; the field is
			// looked up again if onCreateView did not set it.
			if (primaryColor.equalsIgnoreCase("000000") || primaryColor.equalsIgnoreCase("black")) {
				
				if (albumImageView == null) {
					albumImageView = 	(ImageView)getView().findViewById(R.id.albumImageViewRadio);
				}
				
				albumImageView.setBackgroundColor(Color.DKGRAY);
			}

		}




		
		// A new header check starts on every selection; each instance runs once.
		new RefreshHeaderTask(this).execute();
		
		
		// The banner task is built once and kept; later selections reuse it.
		if (bannerAd == null) {
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		} else {
			bannerAd.makeSureAdViewIsVisible();
		}

		// The screen view is reported under the app name, not the stream name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());



	}
	
	
	


	/**
	 * While loading, the top frame and the button are disabled and the button shows the pause
	 * image at alpha 0xAA; when loading ends they are enabled again and the button shows the play
	 * image fully opaque. The button's null check also guards layoutTop, since both are set
	 * together in onCreateView.
	 */
	public void setLoading(boolean bLoading) {

		if (loadingBar != null){

			if (bLoading) 
				loadingBar.setVisibility(View.VISIBLE);
			else 
				loadingBar.setVisibility(View.INVISIBLE);
		}

		if (playPauseButton != null) {
			if (bLoading)	 {

				layoutTop.setClickable(false);
				layoutTop.setFocusable(false);
				layoutTop.setEnabled(false);
				
				playPauseButton.setClickable(false);
				playPauseButton.setFocusable(false);
				playPauseButton.setEnabled(false);
				
				playPauseButton.setImageAlpha(0xAA); // about two-thirds visible
				
				playPauseButton.setImageResource(R.drawable.btn_pause_radio);
				
			} else  {
				
				layoutTop.setClickable(true);
				layoutTop.setFocusable(true);
				layoutTop.setEnabled(true);
				
				playPauseButton.setClickable(true);
				playPauseButton.setFocusable(true);
				playPauseButton.setEnabled(true);
				
				playPauseButton.setImageAlpha(0xFF); // fully visible
				
				playPauseButton.setImageResource(R.drawable.btn_play_radio);
			}
		}
	}



	/**
	 * Puts the UI into loading, closes the mini player if that feature is on, then starts the
	 * MediaPlayerService with the stored stream URL. With no URL it fetches settings instead.
	 */
	public void loadCurrentTrack() {
		
		setLoading(true);

		BVActivity ma = (BVActivity)getActivity();
		
		// The bMiniPlayer resource turns this branch on; failures while unloading are only logged,
		// so starting the stream still goes ahead.
		if (ma != null && ma.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			
			try {
				
				ma.unloadMiniPlayer();
				
				if (MediaPlayerController.getInstance().getMediaPlayerService() != null)  {
					MediaPlayerController.getInstance().getMediaPlayerService().setPlayerOpen(false);
				}
				
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		
		// Fresh handler for the elapsed-time updates that trackStartedPlaying starts.
		handler = new Handler();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String trackUrl;

		trackUrl = sp.getString("OWNER_AUDIOSTREAM", getResources().getString(R.string.listenlive));
		
		Log.i(getClass().getSimpleName(), "Load Stream: " + trackUrl);

		// With no URL, refreshSettings keeps the loading state on; finishedBlogsXML later clears
		// it and, if a URL has arrived and bAutoPlayRadio is "Y", calls this method again.
		if (trackUrl.equalsIgnoreCase(""))  {

			refreshSettings();
			return;
		}

		try {


			myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(mStreamName).build());
			

			if (ma != null) {

				// The delegate is set before the service starts so its callbacks reach this
				// fragment and the click handlers' isCurrentDelegate test matches.
				MediaPlayerController.getInstance().setDelegate(this);

				Intent playerIntent = new Intent(ma, MediaPlayerService.class);
				playerIntent.putExtra("url", trackUrl);
				playerIntent.putExtra("metadata", true);
				playerIntent.putExtra("notification_controls", false);

				// From Android O a service started from the background must go through
				// startForegroundService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ma.startForegroundService(playerIntent);
				} else {
					ma.startService(playerIntent);
				}

			}
		}
		catch (Exception e) {
			
			// Any exception while starting clears the loading state and shows an error dialog on
			// the UI thread.
			setLoading(false);
			this.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertDialog;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						alertDialog = new AlertDialog.Builder(RadioFragment.this.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						alertDialog = new AlertDialog.Builder(RadioFragment.this.getActivity());
					}
					alertDialog.setTitle("Error")
					.setMessage("There was an error playing the stream. Please try again later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
						}})
						.show();
				}
			});
			e.printStackTrace();
			return;
		}


		

	}
	
	/**
	 * The banner is resumed before the superclass call.
	 */
	@Override
	public void onResume() {
		
		if (bannerAd != null) {
			bannerAd.onResume();
		}
		
		super.onResume();
	
	}
	
	/**
	 * The banner is paused before the superclass call.
	 */
	@Override
	public void onPause() {
		
		if (bannerAd != null) {
			bannerAd.onPause();
		}
		
		super.onPause(); 
	
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	/**
	 * Needs a live activity for the notification manager. The banner is destroyed and dropped, the
	 * notification is cancelled, and a playing service is reset, so playback ends with this
	 * fragment.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {

		Log.i(getClass().getSimpleName(),"onDestroy()");
		
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
		

		NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}

		if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()) {
		
			MediaPlayerController.getInstance().getMediaPlayerService().reset();
		}


		super.onDestroy();
	}
	
	/**
	 * getCurrentPosition is in milliseconds and is divided by 1000, so curMS holds seconds.
	 * Example: 125000 ms gives 125 s, that is 2 minutes and 5 seconds, shown as "2:05". The method
	 * posts itself again after a second and stops once the service no longer reports playing.
	 */
	public void updateSeekBarProgress() {
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()) {

			try {
				long curMS = MediaPlayerController.getInstance().getMediaPlayerService().getCurrentPosition() / 1000;
				long minutes = curMS / 60; 
				long seconds = curMS % 60;


				if (getView() != null) {

					TextView seekElapsedText = (TextView)getView().findViewById(R.id.timeElapsedTextViewRadio);
					if (seekElapsedText != null) {
						seekElapsedText.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
					}

				}

				Runnable updateTask = new Runnable() {   
					public void run() {   
						updateSeekBarProgress();
					}   
				}; 

				handler.postDelayed(updateTask, 1000);   


			} catch (Exception ex) {

				ex.printStackTrace();
			}

		}
	}
	
	/* **********************************************************
	 * MEDIAPLAYERSERVICE PROTOCOL IMPLEMENTATION METHODS
	 * ********************************************************** */

	@Override
	public void trackUpdated(int percentage) {
		
	}
	
	@Override
	public void updateDuration(long duration) {
		
	}

	/**
	 * Loading state on while the service prepares the stream.
	 */
	@Override
	public void trackStartedLoading() {
		setLoading(true);
	}
	
	/**
	 * Ends the loading state and sets the pause image according to bMusicPlayerLarge. It passes a
	 * 100 by 100 copy of the album image, or the launcher icon, to the controller, then starts the
	 * elapsed-time updates. A drawable that is not a BitmapDrawable lands in the catch, and no
	 * image is set.
	 */
	@Override
	public void trackStartedPlaying() {
		
		Log.i(getClass().getSimpleName(),"trackStatedPlaying()");
		
		try {

			setLoading(false);


			if (getView() != null) {

				ImageButton playPauseButton;
				TextView titleTextView;
						
				playPauseButton = (ImageButton)getView().findViewById(R.id.playPauseButtonRadio);
				
				boolean bLargePlayerUI = getResources().getString(R.string.bMusicPlayerLarge).equals("Y");
				
				if (bLargePlayerUI) {
					playPauseButton.setImageResource(R.drawable.btn_pause_radio);
				} else {
					playPauseButton.setImageResource(R.drawable.pause_flat);
				}

				
				titleTextView = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
				if (titleTextView != null) {
					String currentTitle = (String)titleTextView.getText();

				}
			}

			Bitmap image = null;

			if (albumImageView != null) {

				BitmapDrawable streamBitmapDrawable = (BitmapDrawable)albumImageView.getDrawable();

				if (streamBitmapDrawable != null) {
					Bitmap tempImage = streamBitmapDrawable.getBitmap();
					image = Bitmap.createScaledBitmap(tempImage, 100, 100, false);
				}
			}

			FragmentActivity activity = getActivity();
			// Returning here also skips the elapsed-time updates at the end of the method.
			if (activity == null) return;
			if (image == null) {
				image = ((BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.ic_launcher)).getBitmap();
			}

			MediaPlayerController.getInstance().setImg(image);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		updateSeekBarProgress();
	}

	
	/**
	 * Shows the play image and cancels the player notification when the stream pauses.
	 */
	@Override
	public void trackPaused() {
		
		if (playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		}
		if (getActivity() != null) {
			NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Resets the button and notification like a pause and also clears the loading state, in case
	 * the stream ended during loading.
	 */
	@Override
	public void trackEndedPlaying() {
		
		Log.i(getClass().getSimpleName(),"trackEndedPlaying");
		
		if (playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		}
		if (getActivity() != null) {
			NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}
		
		setLoading(false);
	}

	/**
	 * The dialog shows the service's what, extra and error values as "(what/extra/error)". A
	 * failure while building it is swallowed, so the state reset below still runs.
	 */
	@Override
	public void trackError(int what, int extra, String error) {
		
		try {
			if (getActivity() != null) {
				NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(NOTIFICATION_ID);
				}
			}
			AlertDialog.Builder alertDialog;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialog = new AlertDialog.Builder(getActivity());
			}
			
			alertDialog.setTitle("Error")
			.setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + error + "). \n\n" + "Please try again later.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
				}})
				.show();
		} catch (Exception ex) {
			
		}


		setLoading(false);


		if (playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		}

		// The service's track index is set to -1 after an error.
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null)  {
			MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
		}
	}

	/**
	 * Resets the button and cancels the notification once the stream stops; the activity check
	 * comes after the button update.
	 */
	@Override
	public void trackStopped() {
		
		Log.i(getClass().getSimpleName(),"trackStopped()");
		
		if (playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		}

		if (getActivity() == null) return;

		NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);

	}
	
	
	
	/**
	 * Forwards to the play button's listener, so it follows the same toggle-or-start rule.
	 */
	public void btnTopFrame_onClick(View view) {
		
		ImageButton playButton = (ImageButton)getView().findViewById(R.id.playPauseButtonRadio);
		playButton.callOnClick();
	}
	
	
	/**
	 * An empty or null title falls back to the stream name, is marked as default and is pushed to
	 * the controller. The image is only updated when the title differs, ignoring case, from the
	 * text shown. The text itself is set through runOnUiThread, so the view is changed on the main
	 * thread whatever thread delivers the metadata.
	 */
	@Override
	public void updateMetadata(String title) {
		
		if (getActivity() == null) return;	
		
		boolean bDefault = false;
		
		String currentMetaData = "";
		
		if (getView() != null) {
			TextView metadataText = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
			if (metadataText != null) {
				currentMetaData = metadataText.getText().toString();
			}
		}
	
		if (title == null || title.equalsIgnoreCase("")) {
			title = mStreamName;
			
			bDefault = true;
			
			MediaPlayerController.getInstance().setMediaTitle(title);
		} 
		
		if (!currentMetaData.equalsIgnoreCase(title)) {
			Log.d(getClass().getSimpleName(),"Metadata Title has changed");

			MusicPlayerFunctions.updateSongImage(title, (BVActivity)getActivity(), false, albumImageView, imgRadioStation, bDefault, null);
		
		}
		
		final String titleFinal = title;
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (getView() != null) {
					TextView titleText = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
					if (titleText != null) {
						titleText.setText(titleFinal);
					}
				}
			}
		});
		

	}
	
	/**
	 * Falls back to the stream name only when the title view is missing; the fragment's view must
	 * exist, or getView() returns null.
	 */
	public String getCurrentTitle() {
		
		TextView titleView = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
		if (titleView != null) {
			return (String)titleView.getText();
		}
		return mStreamName;
	}

	/**
	 * The loading state set here lasts until finishedBlogsXML clears it; the empty string is
	 * passed both to the constructor and to execute.
	 */
	private void refreshSettings() {
		
		setLoading(true);
		
		RetrieveBlogsXML task = new RetrieveBlogsXML(getActivity(), this, myTracker, "");
		task.execute("");
	
		
		
	}
	
	/**
	 * Re-applies the page with the fresh settings and clears loading. If a stream URL now exists
	 * it auto-plays when bAutoPlayRadio is "Y" and stops there. Otherwise a null result offers a
	 * Retry that calls refreshSettings, and a result without a URL offers to report the station as
	 * offline.
	 */
	@Override
	public void finishedBlogsXML(List<Map<String, String>> mBlogs) {
		
		if (getActivity() == null) return;
		
		onPageSelected();
		
		setLoading(false);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		

		String trackUrl = sp.getString("OWNER_AUDIOSTREAM", getResources().getString(R.string.listenlive));
		if (!trackUrl.equalsIgnoreCase(""))  {

			if (getActivity().getResources().getString(R.string.bAutoPlayRadio).equalsIgnoreCase("Y")) {
				
				loadCurrentTrack();
				
			}
			
			return;
		}
		
		if (getActivity() == null) return;
		
		
		if (mBlogs == null) {
			
			new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
			.setTitle("Refresh Needed")
			.setMessage("In order to play this station, this app needs the latest settings from the server.")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Retry", (new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					
					refreshSettings();
					
				}
			})).show();
			
			return;
		}
	
			
		
		// Reaching this point means the URL is empty while settings did arrive, so the station
		// itself has no stream configured.
		if (trackUrl.equalsIgnoreCase("")) {
		
			new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
			.setTitle("Station Offline")
			.setMessage("The Streaming URL isn't configured for this station.")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Report", (new DialogInterface.OnClickListener() {
				// The report goes to OWNER_EMAIL, or the email resource when that is empty. The
				// body lists the device maker and model, the OS release and the app versionName;
				// the versionName stays empty if the package lookup fails.
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String email = sp.getString("OWNER_EMAIL", "");

					if (email.equalsIgnoreCase("") && getActivity() != null)  {
						email = getActivity().getResources().getString(R.string.email);
					}

					String versionName = "";

					PackageInfo pInfo;
					try {
						if (getActivity() != null) {
							pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
							versionName = pInfo.versionName;
						}
					} catch (PackageManager.NameNotFoundException e) {

					}


					String body = "Unable to play station because the Streaming URL isn't configured. \n\n";
					body += " Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n";
					body += "Device Build: " + android.os.Build.VERSION.RELEASE  + "\n";
					body += "Version: " + versionName + "\n";
					body += "-----\n\n";

					CommonFunctions.sendEmail(getActivity(), email, "ERROR: Station Offline", body);
				}
			})).show();
			
			
		}
	}
	
	/**
	 * Works out in the background the station photo URL to download, or null when nothing newer
	 * exists. The constructor ignores its argument; as an inner class it reaches the fragment
	 * through the enclosing instance.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		/**
		 * name keeps the latest element name; start and end tags have one, text events do not. A
		 * radiophoto start tag whose lastupdate attribute FeedAccount.shouldUpdateHeader rejects
		 * ends the parse with null. Otherwise the first text inside radiophoto that is not
		 * whitespace is returned as the URL. Namespace processing is off, which is why
		 * getAttributeValue is given a null namespace.
		 */
		private String parseHeaderURL(String headerXML) throws Exception {
			
			Log.v(getClass().getSimpleName(), "parseHeaderURL");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			xpp.setInput(new StringReader(headerXML));
			int eventType = xpp.getEventType();
			String name = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (xpp.getName() != null) 
					name = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {

					if (name.equalsIgnoreCase("radiophoto")) {

						for (int j = 0; j < xpp.getAttributeCount(); j++) {
							String attr_name = xpp.getAttributeName(j);

							if (attr_name.equalsIgnoreCase("lastupdate")) {

								String value = xpp.getAttributeValue(null, attr_name);


								if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value)) {
									Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
									return null;
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {

					if (name.equalsIgnoreCase("radiophoto") && !xpp.isWhitespace()) {
						Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
						return xpp.getText();
					}
				}
				eventType = xpp.next();
			}
			Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
			return null;

		}

		public RefreshHeaderTask(RadioFragment fragment) {
		}

		
		/**
		 * With no stored header date or URL, the refresh URL is fetched with 20-second timeouts,
		 * its lines are joined without newlines and the result is parsed. With both stored, the
		 * stored URL is returned only when shouldUpdateHeader accepts the stored date. Network
		 * errors, a null refresh URL and date parse errors all give null.
		 */
		@Override
		protected String doInBackground(String... params) {


			InputStream is = null;

			Log.v(getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());
			Log.v(getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());

			if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {

				final String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
				Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

				if (refreshCheckURL == null) return null;

				try {
					URL urlHeaderCheck = new URL(refreshCheckURL);


					URLConnection urlHeaderConnection = urlHeaderCheck.openConnection();
					urlHeaderConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds) /* milliseconds */);
					urlHeaderConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds) /* milliseconds */);

					is = urlHeaderConnection.getInputStream();

					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder builder = new StringBuilder();
					String line; 
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();

					String response = builder.toString();

					return parseHeaderURL(response);



				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

			} else {

				Log.v(getClass().getSimpleName(), "Use Stored Values to check header");

				try {

					if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
						Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}


				} catch (ParseException e) {
					e.printStackTrace();
				}

				Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");

			}

			return null;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String url) {
	
			// If the view is gone by the time the check ends, nothing is changed.
			if (getView() == null) return;
			
			// No newer photo: only the spinner is hidden, and the cached or current image stays.
			if (url == null) {
				ImageView albumHeaderImageView = 	(ImageView)getView().findViewById(R.id.albumImageViewRadio);

				View parentView = (View) albumHeaderImageView.getParent();

				if (parentView != null) {
					// Find the ProgressBar within the inflated layout
					ProgressBar progressBar = (ProgressBar )parentView.findViewById(R.id.progressBar);
					if (progressBar != null ){
						progressBar.setVisibility(View.INVISIBLE);
					}
				}

				return;
			}
			
			// The download callback hides the spinner either way. On success it keeps the bitmap
			// as imgRadioStation and replaces radio_photo.jpg with a JPEG at quality 100, so
			// onCreateView shows it the next time. Write failures are only logged.
			DownloadImageTask imageTask = new DownloadImageTask((ImageView)getView().findViewById(R.id.albumImageViewRadio), new DownloadImageTask.DownloadImageDelegate() {

				@Override
				public void imageDownloadFinished(ImageView imageView, Bitmap image) {

					if (getView() == null) return;

					ImageView albumImageView = 	(ImageView)getView().findViewById(R.id.albumImageViewRadio);

					View parentView = (View) albumImageView.getParent();
					if (image == null) {

						if (parentView != null) {
							// Find the ProgressBar within the inflated layout
							ProgressBar progressBar = (ProgressBar )parentView.findViewById(R.id.progressBar);
							if (progressBar != null ){
								progressBar.setVisibility(View.INVISIBLE);
							}
						}

						return;
					}


					imgRadioStation = image;

					// The old file is deleted before the new image is written under the same name.
					File f = getActivity().getFileStreamPath("radio_photo" + ".jpg");
					if (f.exists()) {
						f.delete();
					}
					FileOutputStream fo = null;
					try {

						fo = getActivity().openFileOutput("radio_photo" + ".jpg", Context.MODE_PRIVATE);

						image.compress(Bitmap.CompressFormat.JPEG, 100, fo);
						fo.flush();


					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fo != null) {
							try {
								fo.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}


					if (parentView != null) {
						// Find the ProgressBar within the inflated layout
						ProgressBar progressBar = (ProgressBar )parentView.findViewById(R.id.progressBar);
						if (progressBar != null ){
							progressBar.setVisibility(View.INVISIBLE);
						}
					}

				}

			});

			imageTask.execute(url);

		}
	}

}
