/*
 * Builds and runs the overflow menu page. It shows a list of rows drawn from app resources and
 * saved owner preferences, and each row opens an in-app screen, an external link, the dialer,
 * messaging or an email chooser. On first use the row adapter fills three static parallel lists of
 * titles, icon names and identifiers. The click handler reads the identifier at the tapped
 * position to pick an action, so the three lists must stay aligned index by index. onCreateView
 * fetches the analytics tracker; onPageSelected, called when the page becomes active, fills the
 * list, sets the toolbar title, starts or re-shows the banner ad and logs a screen view. Lifecycle
 * callbacks forward pause, resume and destroy to the ad.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MusicGridActivity;
import com.lorrolor.music.MusicListingActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.VideoChannelsListActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment for displaying more items in menu.
 */
public class MoreFragment extends Fragment {
	/**
	 * Row identifiers stored in moreIdentifiers and compared case-insensitively by the click
	 * handler. Some are also passed to isMainTab so that a row is hidden when the same feature is
	 * already a top tab. The settings row uses the literal "settings" rather than a constant.
	 */
	private final static String MORE_PHOTOS = "photos2";
	private final static String MORE_VIDEO = "video";
	private final static String MORE_SITE = "site";
	private final static String MORE_TV = "tv";
	private final static String MORE_MUSIC = "music";
	private final static String MORE_MUSIC_2 = "music2";
	private final static String MORE_VIDEOLIST = "videolist";
	private final static String MORE_HOME_MENU = "homemenu";
	private final static String MORE_RADIO = "radio";
	private final static String MORE_ABOUT = "about";
	private final static String MORE_FACEBOOK = "facebook";
	private final static String MORE_TWITTER = "twitter";
	private final static String MORE_INSTAGRAM = "instagram";
	private final static String MORE_CALL = "call";
	private final static String MORE_TEXT = "text";
	private final static String MORE_SPOTIFY = "spotify";
	private final static String MORE_SITE_2 = "site2";
	private final static String MORE_SITE_3 = "site3";
	private final static String MORE_CONTACT = "contact";
	private final static String MORE_BUY_MUSIC = "buymusic";
	private final static String MORE_BLOG = "blog";
	private final static String MORE_BLOG_2 = "blog2";
	private final static String MORE_NAPSTER = "napster";
	private final static String MORE_PANDORA = "pandora";
	private final static String MORE_TIDAL = "tidal";
	private final static String MORE_APPLE_MUSIC = "applemusic";
	private final static String MORE_LINKS = "links";
	private final static String MORE_PERISCOPE = "periscope";
	/**
	 * Three parallel static lists: index i in each holds the title, drawable name and identifier
	 * of row i. Being static, they are built only by the first adapter while moreTitles is null
	 * and are then shared by later instances. Nothing in this class clears them, so preference
	 * changes made afterwards do not change the rows within the same process.
	 */
	private static List<String> moreTitles;
	private static List<String> moreIcons;
	private static List<String> moreIdentifiers;
	/**
	 * Phone and text numbers cached while the list is built. The click handler acts on the call
	 * and text rows only while these are non-null.
	 */
	private static String sOwnerPhone = null;
	private static String sOwnerText = null;
	/**
	 * Holds "@" plus the periscope handle once that row is added; otherwise it stays empty.
	 */
	private String strPeriscopeText = "";
	/**
	 * Label for the links row, read from preferences during the list build; an empty or null value
	 * keeps that row out of the list.
	 */
	private String sOwnerLinksLabel = "";
	/**
	 * Used by the adapter's getView. The adapter constructor creates it from the activity when it
	 * is still null, because onCreateView's parameter of the same name shadows this field and
	 * never sets it.
	 */
	private LayoutInflater inflater;
	/**
	 * Set in onCreateView and used by onPageSelected and by most click actions, so those rely on
	 * the view having been created first.
	 */
	private Tracker myTracker;
	/**
	 * Set to true by setPageContent when the bDarkTheme resource is "Y" and read by getView to
	 * color rows; no code in this class sets it back to false.
	 */
	private boolean bDarkTheme = false;
	
	// Banner Ad
	private LoadBannerTask bannerAd;
	
	/**
	 * Empty public no-argument constructor, which the framework uses when it recreates the
	 * fragment.
	 */
	public MoreFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.more, container, false);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		// The cast assumes the app's Application subclass is AnalyticsApplication; any other type
		// would throw ClassCastException here.
		myTracker = application.getDefaultTracker();
		
		return v;
	}
	
	/* Called on activating this fragment. */
	public void onPageSelected() {
		
		// The list is filled first; setPageContent returns without effect if the view does not
		// exist yet. The toolbar step below requires the host to be an AppCompatActivity with a
		// support action bar.
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		
		// Build the list of more options.
		setPageContent(null);

		// Set title for top toolbar.
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.tabMore));

		// Load Ad.
		if (bannerAd != null) {
			// An earlier activation already created the ad, so its view is only made visible again
			// rather than loaded a second time.
			bannerAd.makeSureAdViewIsVisible();
		} else {
			// First activation: builds the loader with the host activity and this fragment, then
			// starts it with execute.
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		}

		// Send to Google Analytics
	    myTracker.setScreenName(getActivity().getResources().getString(R.string.app_name));//get app name from strings.xml
	    // Screen views from this page are recorded under the app name; the event below adds the
	    // action "More" with no label.
	    myTracker.send(new HitBuilders.ScreenViewBuilder().build());

	    myTracker.send(new HitBuilders.EventBuilder()
		                .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml.
		                .setAction("More")
		                .setLabel(null)
		                .build());
	}
		
	/* Build list of menu options for current content view. */
	private void setPageContent(View v) {
		
		// Callers pass null, as onPageSelected does, to mean the fragment's own root view.
		if (v == null)
			v = this.getView();

		    // No view available yet, so nothing to fill.
		    if (v == null) {
		    	// getView returns null before onCreateView and after the view is destroyed, so
		    	// there is no list to fill.
		    	return;
		    }

			// Get listview.
			ListView lstView = (ListView) v.findViewById(R.id.moreListView);

			//If set to use dark theme, set colors to dark theme.
			if (getActivity().getResources().getString(R.string.bDarkTheme).equals("Y")) {
				Log.v(getClass().getSimpleName(), "Set Dark Theme"); //TODO: Make Constant
				// Only the list background is set here. Row text and row backgrounds are colored
				// in getView from bDarkTheme, so the flag must be set before the adapter is
				// attached below.
				lstView.setBackgroundColor(Color.BLACK);
				bDarkTheme = true;
			}

			// A fresh adapter is made each time the page is selected, but the static row lists are
			// built only by the first one.
			lstView.setAdapter(new MoreRowAdapter(getActivity()));
			// Dispatches on the identifier at the tapped position. The adapter counts and draws
			// rows from the same parallel lists, so a position always maps to the row the user
			// saw.
			lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Preferences are read again on every tap, so the URLs and handles used here
					// come from current values, which can differ from those used when the titles
					// were built.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Used only as the analytics action for the home-menu and TV rows.
					String sOwnerHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", getActivity().getResources().getString(R.string.homeMenuText));

					// Each branch matches case-insensitively; an identifier that matches no branch
					// does nothing.
					if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_ABOUT)) {
						Intent intent = new Intent(getActivity(), AboutActivity.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BUY_MUSIC)) {
						
						// The link comes only from resources; when that resource is empty the
						// adapter never adds this row.
						String strSiteLink = getActivity().getResources().getString(R.string.buymusic);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_2)) {

						String strSiteLink = getActivity().getResources().getString(R.string.more_site_2);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_HOME_MENU)) {
						// Read with the homeMenuURL resource as its default, then opened in
						// whatever app handles the URL.
						String sOwnerHomeMenuURL = preferences.getString("OWNER_HOME_MENU_URL", getActivity().getResources().getString(R.string.homeMenuURL));

						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(sOwnerHomeMenuURL));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction(sOwnerHomeMenuText)
								            .setLabel(sOwnerHomeMenuURL)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_CONTACT)) {

						// Display email popup.
						String sVersionNumber = "";
						try {
							// Version name of this app for the email body. A NameNotFoundException
							// is only printed, which leaves the version blank.
							PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
							sVersionNumber = pinfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						String sOwnerEmail = (preferences.getString("OWNER_EMAIL", getActivity().getResources().getString(R.string.email)));
						// Falls back to a fixed support address when the stored value is null.
						if (sOwnerEmail == null)
							sOwnerEmail = "support@mail.example";

						// Produces a body such as "Model: maker model\nOS: release\nVersion:
						// name\n-----\n\n", with room left for the user's text; the subject is
						// ">>> " plus the app name.
						String strModelInfo = "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + "\nVersion: " + sVersionNumber + "\n-----\n\n";
						sendEmail(sOwnerEmail, ">>> " + getActivity().getResources().getString(R.string.app_name), strModelInfo);

						// Send to Google Analytics - Email
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Email")
								            .setLabel(sOwnerEmail)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE)) {
						
						// Show external hyperlink.
						String strSiteLink = (preferences.getString("OWNER_SITE", getActivity().getResources().getString(R.string.site)));
						// An empty preference falls back to the site resource. After that, a
						// non-empty more_row_site_link overrides both values. For example, with
						// the preference empty and that resource empty, the site resource is
						// opened.
						if (strSiteLink.equalsIgnoreCase("")) {
							strSiteLink = getActivity().getResources().getString(R.string.site);
						}
						if (!getActivity().getResources().getString(R.string.more_row_site_link).equalsIgnoreCase("")) {
							strSiteLink = getActivity().getResources().getString(R.string.more_row_site_link);
						}
						Log.i(getClass().getSimpleName(), "sOwnerSite=" + strSiteLink);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase("settings")) {

						// Matches the literal identifier added as the last row in the adapter.
						Intent intent = new Intent(getActivity(), SettingsPage.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEO)) {
						Intent intent = new Intent(getActivity(), YoutubeListActivity.class);
						startActivity(intent);	
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_PHOTOS)) {
						// The photos row is stored under "photos2", while isMainTab is checked
						// against "photos" when the row is built.
						Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TWITTER)) {
						Intent intent = new Intent(getActivity(), TwitterActivity.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_PERISCOPE)) {
						// The handle is appended to the profile base URL; with an empty preference
						// the URL is just the base.
						String sOwnerPeriscope = preferences.getString("OWNER_PERISCOPE", "");
						String URL = "http://www.periscope.tv/" + sOwnerPeriscope;
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(URL));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Periscope")
								            .setLabel(sOwnerPeriscope)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_FACEBOOK)) {
						// The same pattern as Periscope, but the default comes from the facebook
						// resource.
						String sOwnerFacebook = (preferences.getString("OWNER_FACEBOOK", getActivity().getResources().getString(R.string.facebook)));
						String URL = "http://www.facebook.com/" + sOwnerFacebook;
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(URL));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Facebook")
								            .setLabel(sOwnerFacebook)
								            .build());
					}  else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_INSTAGRAM)) {
						// The default comes from the instagram resource; the handle is appended to
						// the base URL as it is stored, without the "@" used in the row title.
						String sOwnerInstagram = (preferences.getString("OWNER_INSTAGRAM", getActivity().getResources().getString(R.string.instagram)));
						String URL = "http://www.instagram.com/" + sOwnerInstagram;
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(URL));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction("Launch Instagram")
								            .setLabel(sOwnerInstagram)
								            .build());
					}  else if (sOwnerPhone != null && moreIdentifiers.get(position).equalsIgnoreCase(MORE_CALL)) {
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call. Any exception while launching it, such as no app
						// handling the intent, shows a dialog instead.
						try {
							Intent nextScreen = new Intent(Intent.ACTION_DIAL, Uri
									.parse("tel:" + sOwnerPhone));
							MoreFragment.this
									.startActivity(nextScreen);

							// Send to Google Analytics - Call
							myTracker.send(new HitBuilders.EventBuilder()
									            .setCategory(getActivity().getResources().getString(R.string.app_name)) //get app name from strings.xml
									            .setAction("Call")
									            .setLabel(sOwnerPhone)
									            .build());
						} catch (Exception e) {
							new AlertDialog.Builder(
									getActivity())
									.setTitle("Not supported on this Device")
									.setMessage(
											"Unable to call this number from this device.")
									.setPositiveButton("OK", null).show();
						}
					} else if (sOwnerText != null && moreIdentifiers.get(position).equalsIgnoreCase(MORE_TEXT)) {
						// ACTION_SENDTO with an sms: URI opens a messaging app addressed to the
						// number. Failures are handled the same way as for the call row.
						try {
							Intent nextScreen = new Intent(Intent.ACTION_SENDTO, Uri
									.parse("sms:" + sOwnerText));
							MoreFragment.this.startActivity(nextScreen);

							// Send to Google Analytics - Text
							myTracker.send(new HitBuilders.EventBuilder()
									            .setCategory(getActivity().getResources().getString(R.string.app_name)) //get app name from strings.xml
									            .setAction("Text")
									            .setLabel(sOwnerText)
									            .build());

						} catch (Exception e) {
							new AlertDialog.Builder(
									getActivity())
									.setTitle("Not supported on this Device")
									.setMessage(
											"Unable to send text messages from this device.")
									.setPositiveButton("OK", null).show();
						}
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TV)) {
						// The stream link defaults to an empty string. The analytics action reuses
						// the home-menu text read at the top of the handler.
						String sOwnerVideoStreamLink = (preferences.getString("OWNER_VIDEO_STREAM_LINK", ""));
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(sOwnerVideoStreamLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name))//get app name from strings.xml
								            .setAction(sOwnerHomeMenuText)
								            .setLabel(sOwnerVideoStreamLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_LINKS)) {
						Intent intent = new Intent(getActivity(), LinksActivity.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_MUSIC)) {
						Intent nextScreen = new Intent(getActivity(), MusicListingActivity.class);
						startActivity(nextScreen);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_MUSIC_2)) {
						// The grid screen is chosen when the SecondMusicTabLayout resource is
						// "grid" in any case; otherwise the list screen is used. Both receive the
						// extra bSecondMusicTab "Y".
						if (getActivity().getResources().getString(R.string.SecondMusicTabLayout).equalsIgnoreCase("grid")) {
							Intent nextScreen = new Intent(getActivity(), MusicGridActivity.class).putExtra("bSecondMusicTab", "Y");
							startActivity(nextScreen);
						} else {
							Intent nextScreen = new Intent(getActivity(), MusicListingActivity.class).putExtra("bSecondMusicTab", "Y");
							startActivity(nextScreen);
						}
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEOLIST)) {
						Intent intent = new Intent(getActivity(), VideoChannelsListActivity.class);
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_3)) {

						// Show external hyperlink.
						String strSiteLink = getActivity().getResources().getString(R.string.more_site_3);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.app_name)) //get app name from strings.xml
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_RADIO)) {
						// Replaces the radio feed singleton's arrays with one-slot arrays, so the
						// player sees exactly one station, at index 0.
						com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
						com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
						com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
						com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

						com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = "1";
						// The title uses the same preference and default that the adapter used for
						// the row title.
						com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = preferences.getString("OWNER_AUDIOSTREAMNAME",getActivity().getResources().getString(R.string.more_row_radio));
						com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = preferences.getString("OWNER_AUDIOSTREAM", "");
						// The picture name comes from the saved blogs.xml header for "radiophoto";
						// it is "" when that file or tag is absent.
						com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = getHeaderFilename("radiophoto");

						// Index 0 is the only slot filled above.
						com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

						// The extras tell the player it is a live stream and how to label its back
						// button. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
						// player instance in the task.
						Intent nextScreen = new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype",
								"listenlive").putExtra("btnBack", "Radio Stations").putExtra("origin", getClass().getSimpleName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(nextScreen);

					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SPOTIFY)) {
						// Analytics for this row and for the streaming-service rows below use the
						// link resource as the category, not the app name.
						String sOwnerSpotify = preferences.getString("OWNER_SPOTIFY", getActivity().getResources().getString(R.string.spotify)); //  this is link
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sOwnerSpotify));
						startActivity(intent);

						// Send to Google Analytics - Spotify
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.spotify))
								            .setAction("Launch Spotify")
								            .setLabel(sOwnerSpotify)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_PANDORA)) {
						// The link comes only from resources; the adapter adds this row only when
						// both the link and its text are non-empty.
						String strSiteLink = getActivity().getResources().getString(R.string.pandora);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.pandora))
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_NAPSTER)) {
						String strSiteLink = getActivity().getResources().getString(R.string.napster);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.napster))
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TIDAL)) {
						String strSiteLink = getActivity().getResources().getString(R.string.tidal);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.tidal))
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_APPLE_MUSIC)) {
						String strSiteLink = getActivity().getResources().getString(R.string.applemusic);
						Intent nextScreen = new Intent(android.content.Intent.ACTION_VIEW);
						nextScreen.setData(Uri.parse(strSiteLink));
						MoreFragment.this.startActivity(nextScreen);

						// Send to Google Analytics - Site
						myTracker.send(new HitBuilders.EventBuilder()
								            .setCategory(getActivity().getResources().getString(R.string.applemusic))
								            .setAction("Launch Site")
								            .setLabel(strSiteLink)
								            .build());
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BLOG)) {
						// Resets the categories feed selection to 0 before opening the blog list,
						// which receives its category id and text from resources.
						com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);
						Intent intent = new Intent(getActivity(), BlogsActivity.class).putExtra("categoryid", getActivity().getString(R.string.more_blog_categoryid)).putExtra("categorytext", getActivity().getString(R.string.more_blog_text));
						startActivity(intent);
					} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BLOG_2)) {
						// The same as the first blog row, but using the blog2 resources.
						com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);
						Intent intent = new Intent(getActivity(), BlogsActivity.class).putExtra("categoryid", getActivity().getString(R.string.more_blog2_categoryid)).putExtra("categorytext", getActivity().getString(R.string.more_blog2_text));
						startActivity(intent);
					}
				}
			});
	}

	@Override
	public void onDestroy() {

		// Destroy the Ad
		if (bannerAd != null) {
			// Releases the ad, then clears the reference so that a later onPageSelected would
			// create a new one.
			bannerAd.onDestroy();
			bannerAd = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {

		// Pause the Ad
		if (bannerAd != null) {
			// Pauses the ad before the fragment's own pause handling.
			bannerAd.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		// Resume the Ad
		if (bannerAd != null) {
			// Resumes the ad before the fragment's own resume handling.
			bannerAd.onResume();
		}
		
		super.onResume();

		// Check if Mini Player should be visible (if it's active which it is if MediaPlayer is open).
		if (getActivity() != null && getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			// The service reference can be null, so it is checked before isPlayerOpen. Showing the
			// mini player requires the host to be a BVActivity.
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				((BVActivity)getActivity()).loadMiniPlayer(false,true);
			}
		}
	}
	

	/* Scroll content to top. */
	public void scrollToTop() {
		// Requires the view to exist, because getView returns null before onCreateView has run.
		ListView lstView = (ListView) getView().findViewById(R.id.moreListView);
		lstView.smoothScrollToPosition(0);
	}
	
	/* Display destination options for email. */
	private void sendEmail(String sToEmailAddress, String sMessageTitle, String sMessageBody) {
		// ACTION_SEND is wrapped in a chooser so that the user picks the app that sends the
		// message.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		String[] aTo = { sToEmailAddress };
		// A non-empty address goes in as a one-element array; an empty one is put in as an empty
		// string instead.
		if (!sToEmailAddress.equals(""))
			email.putExtra(android.content.Intent.EXTRA_EMAIL, aTo);
		else
			email.putExtra(android.content.Intent.EXTRA_EMAIL, "");

		email.putExtra(android.content.Intent.EXTRA_SUBJECT, sMessageTitle);
		email.putExtra(android.content.Intent.EXTRA_TEXT, sMessageBody);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Send email..."));
	}
	
	/**
	 * Adapter over the static row lists. Its constructor builds the rows once, and the order of
	 * the add calls below is the order of the rows on screen.
	 */
	public class MoreRowAdapter extends BaseAdapter {
		private Activity activity;

	    public MoreRowAdapter(Activity a) {
	    	
			activity = a;
			// Created once from the activity and kept in the outer field for every later adapter.
			if (inflater == null) {
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// The menu entries are built once and shared by all instances.
			if (moreTitles == null) {

				// Reads all row-related preferences in one pass, each with a resource or an empty
				// default.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				String sOwnerTwitter = preferences.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
				String sOwnerFacebook = preferences.getString("OWNER_FACEBOOK", activity.getResources().getString(R.string.facebook));
				String sOwnerInstagram = preferences.getString("OWNER_INSTAGRAM", activity.getResources().getString(R.string.instagram));
				String sOwnerPeriscope = preferences.getString("OWNER_PERISCOPE", "");
				String sOwnerHomeMenuURL = preferences.getString("OWNER_HOME_MENU_URL", activity.getResources().getString(R.string.homeMenuURL));
				String sOwnerHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", activity.getResources().getString(R.string.homeMenuText));
				String sOwnerAudioStreamName = preferences.getString("OWNER_AUDIOSTREAMNAME",activity.getResources().getString(R.string.more_row_radio));
				String sOwnerAudioStream = preferences.getString("OWNER_AUDIOSTREAM", "");
				String sOwnerContactLabel = preferences.getString("OWNER_CONTACT_LABEL", activity.getResources().getString(R.string.contactLabel));
				String sOwnerVideoPlaylistId = preferences.getString("OWNER_PLAYLISTID", activity.getResources().getString(R.string.playlistid));
				String sOwnerSpotify = preferences.getString("OWNER_SPOTIFY", activity.getResources().getString(R.string.spotify));
				String sOwnerSpotifyText = preferences.getString("OWNER_SPOTIFY_TEXT", activity.getResources().getString(R.string.spotifyText));
				sOwnerLinksLabel = preferences.getString("OWNER_LINKS_LABEL", "");
				Log.i(getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);

				// Adds a display prefix: a twitter handle "name" becomes "@name", a facebook page
				// "page" becomes "/page", and an instagram handle gets "@". Empty values stay
				// empty, which hides those rows below.
				if (sOwnerTwitter != null && !sOwnerTwitter.equals(""))
					sOwnerTwitter = "@" + sOwnerTwitter;
				if (sOwnerFacebook != null && !sOwnerFacebook.equalsIgnoreCase(""))
					sOwnerFacebook = "/" + sOwnerFacebook;
				if (sOwnerInstagram != null && !sOwnerInstagram.equalsIgnoreCase(""))
					sOwnerInstagram = "@" + sOwnerInstagram;
				// An empty or missing contact label falls back to the more_row_email string.
				if (sOwnerContactLabel == null || sOwnerContactLabel.equalsIgnoreCase(""))
					sOwnerContactLabel = activity.getString(R.string.more_row_email);

				// Every branch below adds to all three lists together, which keeps them the same
				// length and aligned.
				moreTitles = new ArrayList<>();
				moreIcons = new ArrayList<>();
				moreIdentifiers = new ArrayList<>();

				// Radio Player
				if (!isMainTab(MORE_RADIO) && !isMainTab("radiolist") && !sOwnerAudioStream.equalsIgnoreCase("") && !sOwnerAudioStreamName.equalsIgnoreCase("")) {
					// Added only when neither "radio" nor "radiolist" is a top tab and both the
					// stream URL and the stream name are non-empty.
					moreTitles.add(sOwnerAudioStreamName);
					moreIcons.add("icon_microphone");
					moreIdentifiers.add(MORE_RADIO);
				}

				// About
				if (!isMainTab(MORE_ABOUT) && !activity.getString(R.string.bShowAbout).equalsIgnoreCase("N")) {
					// Hidden only when bShowAbout is "N"; any other value shows the row.
					moreTitles.add(activity.getString(R.string.more_row_about));
					moreIcons.add("icon_info");
					moreIdentifiers.add(MORE_ABOUT);
				}

				//Twitter
				if (!isMainTab(MORE_TWITTER) && !sOwnerTwitter.equalsIgnoreCase("")) {
					// Hidden when twitter is already a top tab or no handle is set.
					moreTitles.add(sOwnerTwitter);
					moreIcons.add("icon_twitter");

					moreIdentifiers.add(MORE_TWITTER);
				}

				//Facebook
				if (!sOwnerFacebook.equals("")) {
					// Unlike the twitter row, the facebook and instagram rows are not checked
					// against the top tabs.
					moreTitles.add(sOwnerFacebook);
					moreIcons.add("icon_facebook");

					moreIdentifiers.add(MORE_FACEBOOK);
				}

				//Instagram
				if (!sOwnerInstagram.equals("")) {
					moreTitles.add(sOwnerInstagram);
					moreIcons.add("icon_instagram");

					moreIdentifiers.add(MORE_INSTAGRAM);
				}

				//Periscope
				if (!sOwnerPeriscope.equals("")) {
					// Kept in the field as well as used as the row title.
					strPeriscopeText = "@" + sOwnerPeriscope;
					moreTitles.add(strPeriscopeText);
					moreIcons.add("icon_periscope");

					moreIdentifiers.add(MORE_PERISCOPE);
				}

				//Buy Music
				if (!activity.getString(R.string.buymusic).equalsIgnoreCase("")) {
					// The icon name for this row comes from a resource rather than being fixed.
					moreTitles.add(activity.getString(R.string.more_row_buy));
					moreIcons.add(activity.getString(R.string.more_row_buy_icon));

					moreIdentifiers.add(MORE_BUY_MUSIC);
				}

				//Spotify
				if (!sOwnerSpotify.equalsIgnoreCase("") && !sOwnerSpotifyText.equalsIgnoreCase("")) {
					// Needs both the Spotify link and its display text to be non-empty.
					moreTitles.add(sOwnerSpotifyText);
					moreIcons.add("icon_spotify");

					moreIdentifiers.add(MORE_SPOTIFY);
				}

				//Display Phone Number.
				sOwnerPhone = preferences.getString("OWNER_PHONE", getActivity().getResources().getString(R.string.phone));
				// The title is the custom call text when it is set; otherwise it is the call label
				// plus the number. For example, the label "Call" and the number "123" give "Call
				// 123".
				if (!sOwnerPhone.equals("")) {
					if (!activity.getString(R.string.more_row_call_custom).equalsIgnoreCase(""))
						moreTitles.add(activity.getString(R.string.more_row_call_custom));
					else
						moreTitles.add(activity.getString(R.string.more_row_call) + " " + sOwnerPhone);
					moreIcons.add("icon_phone");

					moreIdentifiers.add(MORE_CALL);
				}

				//Home Menu Option.
				if (!sOwnerHomeMenuURL.equals("") && !sOwnerHomeMenuText.equals("")) {
					// Needs both the home-menu URL and its text to be non-empty.
					moreTitles.add(sOwnerHomeMenuText);
					moreIcons.add("icon_home_menu");

					moreIdentifiers.add(MORE_HOME_MENU);
				}

				//Display Email.
				if (!activity.getString(R.string.bShowContactLink).equalsIgnoreCase("N")) {
					// Hidden only when bShowContactLink is "N".
					moreTitles.add(sOwnerContactLabel);
					moreIcons.add("icon_email");

					moreIdentifiers.add(MORE_CONTACT);
				}

				// Main Website Link
				moreTitles.add(activity.getString(R.string.more_row_site));
				// The site row has no condition, so it is always present.
				moreIcons.add("icon_site");
				moreIdentifiers.add(MORE_SITE);

				//Music
				if (!isMainTab(MORE_MUSIC) && activity.getString(R.string.bMusicMoreTab).equalsIgnoreCase("Y")) {
					// Shown when music is not a top tab and bMusicMoreTab is "Y".
					moreTitles.add(activity.getString(R.string.more_music_text));
					moreIcons.add(activity.getString(R.string.more_music_icon));
					moreIdentifiers.add(MORE_MUSIC);
				}

				//Second Music Tab
				if (!isMainTab(MORE_MUSIC_2) && activity.getString(R.string.bSecondMusicTab).equalsIgnoreCase("Y")) {
					// Shown when music2 is not a top tab and bSecondMusicTab is "Y".
					moreTitles.add(activity.getString(R.string.SecondMusicTabName));
					moreIcons.add("icon_music2");
					moreIdentifiers.add(MORE_MUSIC_2);
				}

				//Photos
				if (!isMainTab("photos") && activity.getString(R.string.bPhotosTab).equalsIgnoreCase("Y")) {
					// The isMainTab check uses "photos", while the stored identifier is
					// MORE_PHOTOS.
					moreTitles.add(activity.getString(R.string.more_row_photos));
					moreIcons.add("icon_photos");

					moreIdentifiers.add(MORE_PHOTOS);
				}

				//Display Blog Button.
				if (!activity.getString(R.string.more_blog_icon).equalsIgnoreCase("") && !activity.getString(R.string.more_blog_text).equalsIgnoreCase("")) {
						// Needs both the blog icon and the blog text resources to be non-empty.
						moreTitles.add(activity.getString(R.string.more_blog_text));
						moreIcons.add(activity.getString(R.string.more_blog_icon));

						moreIdentifiers.add(MORE_BLOG);

				}

				//Display Second Blog Button.
				if (!activity.getString(R.string.more_blog2_icon).equalsIgnoreCase("") && !activity.getString(R.string.more_blog2_text).equalsIgnoreCase("")){
					// The same rule as the first blog row, using the blog2 resources.
					moreTitles.add(activity.getString(R.string.more_blog2_text));
					moreIcons.add(activity.getString(R.string.more_blog2_icon));
					moreIdentifiers.add(MORE_BLOG_2);
				}

				//Second Website Link
				if (!activity.getString(R.string.more_site_2).equalsIgnoreCase("")) {
					// Added when the second site link resource is non-empty; its title and icon
					// come from their own resources.
					moreTitles.add(activity.getString(R.string.more_site_2_text));
					moreIcons.add(activity.getString(R.string.more_site_2_icon));
					moreIdentifiers.add(MORE_SITE_2);
				}

				//Links
				if (sOwnerLinksLabel != null && !sOwnerLinksLabel.equals("") && !isMainTab(MORE_LINKS)) {
					// Needs a non-empty links label, and links must not already be a top tab.
					moreTitles.add(sOwnerLinksLabel);
					moreIcons.add("icon_links");

					moreIdentifiers.add(MORE_LINKS);
				}

				//Display Text.
				sOwnerText = preferences.getString("OWNER_TEXT", getActivity().getResources().getString(R.string.text));
				// Built like the call row: the custom text when it is set, otherwise the text
				// label plus the number.
				if (!sOwnerText.equals("")) {
					if (!activity.getString(R.string.more_row_text_custom).equalsIgnoreCase(""))
						moreTitles.add(activity.getString(R.string.more_row_text_custom));
					else
						moreTitles.add(activity.getString(R.string.more_row_text) + " " + sOwnerText);
					moreIcons.add("icon_message");

					moreIdentifiers.add(MORE_TEXT);
				}
								
				//Videos
				if ((!isMainTab("videos") && !isMainTab("videosgrid") && !isMainTab("videochannels")) && activity.getString(R.string.bVideosTab).equalsIgnoreCase("Y")
						&& sOwnerVideoPlaylistId != null
						&& !sOwnerVideoPlaylistId.equalsIgnoreCase("")) {
						// Hidden if any of the three video tab ids is a top tab. Otherwise it
						// needs bVideosTab "Y" and a non-empty playlist id.
						moreTitles.add(activity.getString(R.string.more_row_videos));
						moreIcons.add("icon_video");

						moreIdentifiers.add(MORE_VIDEO);
				}

				//Video List Name
				if (activity.getString(R.string.bVideoListMore).equalsIgnoreCase("Y")) {
					// Uses the same title and icon as the videos row, so both rows can appear with
					// the same label.
					moreTitles.add(activity.getString(R.string.more_row_videos));
					moreIcons.add("icon_video");
					moreIdentifiers.add(MORE_VIDEOLIST);
				}

				//Third Site Link
				if (!activity.getString(R.string.more_site_3).equalsIgnoreCase("")) {
					// Added when the third site link resource is non-empty.
					moreTitles.add(activity.getString(R.string.more_site_3_text));
					moreIcons.add(activity.getString(R.string.more_site_3_icon));
					moreIdentifiers.add(MORE_SITE_3);
				}

				//Apple Music
				if (!activity.getString(R.string.applemusic).equalsIgnoreCase("") && !activity.getString(R.string.applemusicText).equalsIgnoreCase("")) {
					// Each streaming-service row needs both its link and its text resources to be
					// non-empty.
					moreTitles.add(activity.getString(R.string.applemusicText));
					moreIcons.add("icon_applemusic");

					moreIdentifiers.add(MORE_APPLE_MUSIC);
				}

				//Napster
				if (!activity.getString(R.string.napster).equalsIgnoreCase("") && !activity.getString(R.string.napsterText).equalsIgnoreCase("")) {
					// The same link-and-text rule as the Apple Music row.
					moreTitles.add(activity.getString(R.string.napsterText));
					moreIcons.add("icon_napster");

					moreIdentifiers.add(MORE_NAPSTER);
				}

				//Pandora
				if (!activity.getString(R.string.pandora).equalsIgnoreCase("") && !activity.getString(R.string.pandoraText).equalsIgnoreCase("")) {
					// The same link-and-text rule as the Apple Music row.
					moreTitles.add(activity.getString(R.string.pandoraText));
					moreIcons.add("icon_pandora");

					moreIdentifiers.add(MORE_PANDORA);
				}

				//Tidal
				if (!activity.getString(R.string.tidal).equalsIgnoreCase("") && !activity.getString(R.string.tidalText).equalsIgnoreCase("")) {
					// The same link-and-text rule as the Apple Music row.
					moreTitles.add(activity.getString(R.string.tidalText));
					moreIcons.add("icon_tidal");

					moreIdentifiers.add(MORE_TIDAL);
				}

				// Settings
				moreTitles.add(activity.getString(R.string.more_row_settings));
				// Settings is always the last row and shares the About row's icon.
				moreIcons.add("icon_info");
				moreIdentifiers.add("settings");
			}
	    }

		@Override
		public int getCount() {
			// Counts the shared title list, which matches the length of the other two lists.
			return moreTitles.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed row index rather than row data; the click handler reads the lists
			// by position itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If parent is null, no row is built and null is returned.
			View view = null;

			if (parent != null) {
				// Inflates a new row on every call and ignores convertView, so row views are not
				// reused.
				view = inflater.inflate(R.layout.more_row, parent, false);

				// Title
				TextView title = (TextView) view.findViewById(R.id.rowTextView);
				title.setText(moreTitles.get(position));

				// Logo
				ImageView image = (ImageView) view.findViewById(R.id.rowIconView);
				// Resolves the stored icon name to a drawable id in this app's package at runtime.
				int drawableResourceId = activity.getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName());
				image.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableResourceId));

				//If set to use dark theme, set colors to dark theme.
				if (bDarkTheme) {
					// Applies the dark colors per row, so bDarkTheme must already be set when rows
					// are drawn.
					title.setTextColor(Color.WHITE);
					view.setBackgroundColor(Color.BLACK);
				}
			}
			
			return view;
		}
		
	}

	/* Return true if this tab is already put on top menu. */
	private boolean isMainTab(String uniqueid) {

		// Returns true when any of the four tab resources equals the id, ignoring case. For
		// example, tab2 "Radio" with the id "radio" gives true.
		return (getActivity().getResources().getString(R.string.tab1).equalsIgnoreCase(uniqueid) ||
				getActivity().getResources().getString(R.string.tab2).equalsIgnoreCase(uniqueid) ||
				getActivity().getResources().getString(R.string.tab3).equalsIgnoreCase(uniqueid) ||
				getActivity().getResources().getString(R.string.tab4).equalsIgnoreCase(uniqueid));

	}
	
	/* Get header value for the given tag from the saved blogs.xml in internal storage. */
	private String getHeaderFilename(String uniqueid) {

		// Reads the saved feed XML and returns the text of the first element named uniqueid, or ""
		// when there is none.
		String xml = "";
		String sFilename = "blogs.xml";
		String sTemp = "";

		// Get the updated XML from Internal Storage.
		try
		{
			// The file is checked first, so a missing file is not an error; openFileInput reads
			// the app's private storage.
			if (getActivity().getFileStreamPath(sFilename).exists())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().openFileInput(sFilename)));
				StringBuffer buf = new StringBuffer();
				String line;

				while ((line=in.readLine()) != null) buf.append(line + "\n");
				// Data from internal storage fills the string.
				in.close();
				// Each line is rejoined with "\n", which keeps the text readable by the parser.
				xml = buf.toString();
			}
			
		} catch (Exception e) {
			// Any read failure is treated the same as having no saved file.
			e.printStackTrace();
			xml = "";
		}

		// Nothing saved, so no header.
		if (xml == null || xml.equalsIgnoreCase("")) {

			// The caller receives "" and uses its default picture.
			return ""; // Go with default image if file not found.
			
		} else {

			// Load values from XML.
			try
			{
				XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				// With namespace processing off, getName returns tag names exactly as written.
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				xpp.setInput(new StringReader(xml));

				// The first event is START_DOCUMENT, and the loop runs until END_DOCUMENT.
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					// getName is non-null for start and end tags and null for text. sFilename,
					// reused here, therefore holds the most recent tag name when a text event
					// arrives.
					if (xpp.getName() != null) {
						sFilename = xpp.getName();
					}
					
					// For example, with "<radiophoto>r.png</radiophoto>", the start tag sets the
					// name and the text "r.png" matches and is returned. Whitespace-only text
					// between tags is skipped.
					if(eventType == XmlPullParser.TEXT && sFilename.equalsIgnoreCase(uniqueid) && !xpp.isWhitespace())
					{
						//Return first header image found.
						Log.v(getClass().getSimpleName(), "Found Header so Return it: " + xpp.getText());
						return xpp.getText();
					}
					
					// Moves to the next parse event.
					eventType = xpp.next();
				}
				Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
				// No matching element was found, so "" is returned.
				sTemp = "";
				
			} catch (Exception e) {
				// A parse error also leaves sTemp as "", so the caller gets an empty name.
				e.printStackTrace();
			}
		}
		
		return sTemp;
	}
}
