/*
 * Builds a tabbed home screen whose tabs come from the tab1 to tab5 string resources, and applies
 * owner colours and preferences to the toolbar and tab icons. onCreate themes the window, stores a
 * crash-restart intent and cache paths in shared singletons, optionally starts a login, and calls
 * setTabs. setTabs fills aTabNames, and TabsPagerAdapter turns each position into a fragment
 * through getTabFragment, which creates fragments lazily in static fields. Tab selection, the
 * refresh action and scroll-to-top are all routed by tab name through chains of string
 * comparisons, so aTabNames and those static fields must always describe the same set of tabs. The
 * options menu is rebuilt for each selected tab, and its clicks, survey results and permission
 * answers are handled further down.
 */
package com.lorrolor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.account.LoginFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.auto.AutoMediaService;
import com.lorrolor.categories.CategoriesFragment;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.events.EventListFragment;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MultiPodcastsFragment;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.music.MusicListingFragment;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.photo.PhotoGalleryFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.RadioListFragment;
import com.lorrolor.radio.SpreakerFragment;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.twitter.TwitterFragment;
import com.lorrolor.video.VideoChannelsListFragment;
import com.lorrolor.video.VideoEmbedFragment;
import com.lorrolor.video.VideoStreamingFragment;
import com.lorrolor.video.YoutubeGridFragment;
import com.lorrolor.video.YoutubeListFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements LoginTask.LoginTaskDelegate so a LoginTask started here can report its outcome to
 * loginTaskComplete, which rebuilds the tabs with or without the login-guarded ones. All tab
 * lookups depend on aTabNames being filled by setTabs before the menu or any tab callback runs.
 */
public class MainActivity extends BVActivity implements LoginTask.LoginTaskDelegate {
    /**
     * Item ids for menu entries that onCreateOptionsMenu adds in code rather than from menu
     * resources. onOptionsItemSelected matches them by value, so each one must stay distinct from
     * the others and from every generated R.id value it is tested against.
     */
    private static final int TWITTER_ID = 1235;
    private static final int RATE_APP_ID = 1236;
    private static final int RECOMMEND_ID = 1237;
    private static final int HOME_MENU_ID = 1238;

    /**
     * Cached fragment for each tab name, one field per name. getTabFragment fills a field on first
     * use and setTabs sets them all back to null. Because they are static they outlive any single
     * activity instance, which is why callPageSelected checks each field for null before using it.
     */
    private static BlogsFragment blogsFragment;
    private static BlogsFragment blogsFragment2;
    private static PhotoGalleryFragment photoGalleryFragment;
    private static YoutubeListFragment youtubeListFragment;
    private static MusicListingFragment musicFragment;
    private static MusicListingFragment musicFragment2;
    private static MusicListingFragment musicFragment3;
    private static MoreFragment moreFragment;
    private static RadioFragment radioFragment;
    private static TwitterFragment twitterFragment;
    private static VideoChannelsListFragment videoChannelsListFragment;
    private static CategoriesFragment categoriesFragment;
    private static SpreakerFragment spreakerFragment;
    private static VideoStreamingFragment videoStreamingFragment;
    private static RadioListFragment radioListFragment;
    private static MusicGridFragment musicGridFragment;
    private static MusicGridFragment musicGridFragment2;
    private static MusicGridFragment musicGridFragment3;
    private static MusicGridFragment musicGridFragment4;
    private static MusicGridFragment musicGridFragment5;
    private static YoutubeGridFragment youtubeGridFragment;
    private static YoutubeGridFragment youtubeGridFragment2;
    private static AboutFragment aboutFragment;
    private static LoginFragment loginFragment;
    private static WebFragment webFragment;
    private static VideoEmbedFragment videoEmbedFragment;
    private static MultiPodcastsFragment multiPodcastsFragment;
    private static EventListFragment eventListFragment;
    private static LinksFragment linksFragment;



    /**
     * Pager and tab strip are looked up again on every setTabs call, so they always refer to the
     * views of the current layout.
     */
    private ViewPager pager;
    private TabLayout mTabLayout;


    /**
     * Tab names in display order. Index i is both pager page i and tab i. The list stays null
     * until setTabs runs, so onCreateOptionsMenu, refresh and the adapter all depend on setTabs
     * having been called first.
     */
    private List<String> aTabNames = null;
    /**
     * Position of the last selected tab. onTabReselected compares against it to decide whether a
     * second tap should scroll the page back to the top.
     */
    private int iCurrentTab = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource flags are compared case-insensitively against "Y", so "y" also enables the
        // feature and any other value disables it.
        if (getResources().getString(R.string.android_auto_enabled).equalsIgnoreCase("Y"))
            AutoMediaService.ValidateAndroidAutoService(MainActivity.this);

        // With the mini player enabled, the normal main layout is inflated separately and inserted
        // as child 0 of the sliding panel layout. Inflating with attachToRoot false lets the view
        // receive an id before it is added, and the mini player is set up only after the content
        // is in place.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            final SlidingUpPanelLayout mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            int id = 1996;
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View main_content = inflater.inflate(R.layout.main, mSlidingUpPanelLayout, false);
            main_content.setId(id);

            mSlidingUpPanelLayout.addView(main_content, 0);

            initMiniPlayer();
        } else
            setContentView(R.layout.main);

        // Writes the resolved blog URLs into the default preferences before setTabs creates any
        // tab fragment.
        setBlogsURL();


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.header_logo);
        // A non-empty headerFont applies a TypefaceSpan across the whole app name, from index 0 to
        // its length. An empty value leaves the title as plain text.
        if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
            SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        } else
            actionBar.setTitle(getResources().getString(R.string.app_name));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Colour precedence is the OWNER_PRIMARYCOLOR preference first, then the
        // action_bar_bg_color resource read as a string. Every "#" is stripped and a single one is
        // added back, so "ff3300" and "#ff3300" both become "#ff3300". An unparseable value makes
        // Color.parseColor throw; the catch logs it, and the action bar keeps its default
        // background.
        String sOwnerColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        if (sOwnerColor.equalsIgnoreCase(""))
            sOwnerColor = getResources().getString(R.color.action_bar_bg_color);
        if (sOwnerColor != null && !sOwnerColor.equalsIgnoreCase("")) {
            try {
                sOwnerColor = sOwnerColor.replace("#", "");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sOwnerColor)));

                // Window.setStatusBarColor only exists from API 21, so older devices keep the
                // theme's status bar colour.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    getWindow().setStatusBarColor(Color.parseColor("#" + sOwnerColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //Setup defaults for necessary preferences if they don't exist
        String sOwnerSecColor = prefs.getString("OWNER_SECCOLOR", "");
        // Seeds OWNER_SECCOLOR from owner_sec_color only when no value has been saved yet, so an
        // owner colour stored earlier is never overwritten. The tab tinting in setTabs and
        // onTabSelected reads this key.
        if (sOwnerSecColor == null || sOwnerSecColor.equalsIgnoreCase("")) {
            SharedPreferences.Editor settings = prefs.edit();
            settings.putString("OWNER_SECCOLOR", getResources().getString(R.string.owner_sec_color));
            settings.apply();
        }


        // The context must be set on the photo FeedAccount singleton first, because the
        // PendingIntent below is built from that singleton's getBaseContext.
        com.lorrolor.photo.FeedAccount.getInstance().setBaseContext(this);

        // A copy of the intent that launched this activity, so it keeps the same target and
        // extras, such as defaultTab.
        Intent alarm = new Intent(getIntent());


        // NEW_TASK together with CLEAR_TASK makes this intent restart the activity in a fresh
        // task. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code 0
        // before the new one is created, and FLAG_IMMUTABLE prevents the receiver from filling in
        // fields.
        PendingIntent crashIntent = PendingIntent.getActivity(com.lorrolor.photo.FeedAccount.getInstance().getBaseContext(), 0, alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        com.lorrolor.photo.FeedAccount.getInstance().setCrashIntent(crashIntent);


        // Reads lastUpdate from the separate private "MyPreferences" file rather than the default
        // preferences. The value is null if it was never saved, and that null is passed straight
        // to setLastUpdate.
        SharedPreferences settings = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String savedDate = settings.getString("lastUpdate", null);


        // Without a files directory the method returns here. Cache paths, login, tabs, push setup,
        // the downloader service and the default-tab handling are then all skipped.
        if (getFilesDir() == null)
            return;

        com.lorrolor.photo.FeedAccount.getInstance().setLastUpdate(savedDate, null);
        // Photo data goes to a "cache" subfolder of the app files directory, while radio data uses
        // the files directory itself.
        com.lorrolor.photo.FeedAccount.getInstance().setSaveFileDir(getFilesDir().getAbsolutePath() + File.separator + "cache");
        com.lorrolor.radio.FeedAccount.getInstance().setSaveFileDir(getFilesDir().getAbsolutePath());


        // The login result arrives later through loginTaskComplete, which rebuilds the tabs. Until
        // then the setTabs(false) call below shows the login-guarded tabs as hidden.
        if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y"))
            new LoginTask(this, this, true).execute(getResources().getString(R.string.loginUrl));

        // Passing false means no login has been confirmed yet, so isShowTab hides every tab listed
        // in loginRequiredTabs.
        setTabs(false);


        SharedPreferences.Editor editor = prefs.edit();
        // Push setup runs only while PUSH_REGISTERED is empty and PREF_REFRESH_CONTENT is not "0".
        // Amazon-branded devices store "0", so this block is skipped on every later launch there.
        // Other devices store "-1" and request a Firebase instance id, which makes the block run
        // again on later launches until PUSH_REGISTERED gets a value.
        if (prefs.getString("PUSH_REGISTERED", "").equalsIgnoreCase("") && !prefs.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0")) {
            // Not registered for push yet and not on Amazon: mark refresh value and request a push token
            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                editor.putString("PREF_REFRESH_CONTENT", "-1");
                editor.apply();
                FirebaseInstanceId.getInstance().getInstanceId();
            }
            // User is on Amazon so skip Push Registration
            else {
                editor.putString("PREF_REFRESH_CONTENT", "0");
                editor.commit();
            }
        }


        // PUSH_RECEIVED is reset to "N" on every create. commit writes synchronously, so the value
        // is on disk before the method continues.
        editor.putString("PUSH_RECEIVED", "N");
        editor.commit();


        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Stored in myTracker, which rateApp and the recommend menu item use to send analytics
        // events.
        myTracker = application.getDefaultTracker();


        // Runtime permissions exist only from API 23. Request code 100 is the value
        // onRequestPermissionsResult looks for when the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {   //ask for permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }



        // The downloader service is started only when its class name is not in the
        // running-services list, which avoids a second startService call while it is already up.
        if (!isMyServiceRunning(SongDownloaderService.class))
            startService(new Intent(MainActivity.this, SongDownloaderService.class));


        // We want to check for latest blogs for the main things
        if (!isMainTab("blogs")) {

            Log.i(getClass().getSimpleName(), "We don't have a blogs tab so check for Latest Blogs and Settings");

            BlogsFragment bf;
            // A standalone BlogsFragment that is never added to the pager. It exists only to run
            // checkForBlogs with this activity when none of tabs 1 to 4 is a blogs tab.
            bf = new BlogsFragment(false);
            bf.checkForBlogs(MainActivity.this);
        }

        // An integer extra defaultTab above 0 opens that tab at launch. For example, 2 moves the
        // pager to page 2 and sets iCurrentTab to 2. A missing extra or 0 leaves the first tab
        // selected.
        if (getIntent() != null && getIntent().getExtras() != null) {
            final int iDefaultTab = getIntent().getExtras().getInt("defaultTab", 0);

			if (iDefaultTab > 0) {
				try {
					pager.setCurrentItem(iDefaultTab);

					// callPageSelected skips fragments that are still null, so the notification is
					// posted 100 ms later on the main looper instead of being called at once. This
					// gives the pager time to create the fragment for the selected page.
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							callPageSelected(aTabNames.get(iDefaultTab));
						}
					}, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iCurrentTab = iDefaultTab;
			}
        }
    }

    /**
     * Clears every notification this app has posted whenever the screen returns to the foreground.
     * onStart and onDestroy do the same.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null)
            mNM.cancelAll();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null)
            mNM.cancelAll();
    }

    @Override
    public void onDestroy()
    {
        // Besides clearing notifications, this asks any bound media player service to stop itself.
        // A null service from MediaPlayerController means there is nothing to stop.
        super.onDestroy();
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null)
            mNM.cancelAll();

		if (MediaPlayerController.getInstance().getMediaPlayerService() != null)
			MediaPlayerController.getInstance().getMediaPlayerService().stopSelf();
    }


    /**
     * Runs again after every tab change, because onTabSelected invalidates the menu, so the
     * actions always match the selected tab's name. The name lists are matched with contains on
     * the name plus a trailing comma. "music," therefore matches the music entry but not
     * "music2,". The test is case-sensitive, so only lower-case tab names match these lists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,videosgrid2,multipodcasts,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition())+",") && getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
            inflater.inflate(R.menu.saved_menu, menu);

        if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,videosgrid2,multipodcasts,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition())+",") && getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y"))
            inflater.inflate(R.menu.search_menu, menu);

        if ("blogs,photos,videos,music,twitter,categories,blogs2,music2,music3,spreaker,videochannels,radiolist,videoembed,events,multipodcasts,links,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition())+","))
            inflater.inflate(R.menu.refresh_menu, menu);

        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radio"))
            inflater.inflate(R.menu.radio_menu, menu);

        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("web"))
            inflater.inflate(R.menu.web_menu, menu);



        // The preference values win over the homeMenuURL and homeMenuText resources, which are
        // only the defaults. The home entry appears only when both the URL and the text are
        // non-empty.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sHomeMenuURL = prefs.getString("OWNER_HOME_MENU_URL", getResources().getString(R.string.homeMenuURL));
        String sHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT", getResources().getString(R.string.homeMenuText));
        boolean bSongRequest = false;
        // The song-requests action shows on the first tab or on a radiolist tab when the owner has
        // enabled it. When it appears on the first tab, it takes the place of the home action
        // below.
        if (prefs.getString("OWNER_SONG_REQUESTS", "").equalsIgnoreCase("Y") && (mTabLayout.getSelectedTabPosition() == 0 || aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radiolist") || aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radiolist"))) {
            inflater.inflate(R.menu.song_requests_link_menu, menu);
            bSongRequest = true;
        }

        // The home link shows as a standalone action only on the first tab. On other tabs the same
        // link is added inside the overflow submenu, so the two never appear together.
        if (!bSongRequest && mTabLayout.getSelectedTabPosition() == 0 && !sHomeMenuURL.equalsIgnoreCase("") && !sHomeMenuText.equalsIgnoreCase("")) {
            inflater.inflate(R.menu.home_menu, menu);
            MenuItem homeMenuItem = menu.findItem(R.id.action_home_menu);
            if (homeMenuItem != null)
                homeMenuItem.setTitle(sHomeMenuText);
        }

        // A submenu with a null title acts as a custom overflow menu. iOrder numbers its entries
        // from 1 in the order they are added, so optional entries shift the ones after them down
        // by one.
        SubMenu fileMenu = menu.addSubMenu(Menu.NONE, Menu.FLAG_APPEND_TO_GROUP, 1, null);
        int iOrder = 1;
        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("twitter")) {
            fileMenu.add(Menu.NONE, TWITTER_ID, iOrder, getString(R.string.menu_twitter));
            iOrder ++;
        }

        // Any tab other than the first and "more" gets the home link inside the overflow. Clicks
        // are told apart from the action-bar version through HOME_MENU_ID.
        if (mTabLayout.getSelectedTabPosition() != 0 && !aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("more") && sHomeMenuURL != null && !sHomeMenuURL.equalsIgnoreCase("") && sHomeMenuText != null && !sHomeMenuText.equalsIgnoreCase("")) {
            fileMenu.add(Menu.NONE, HOME_MENU_ID, iOrder, sHomeMenuText).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            iOrder ++;
        }
        fileMenu.add(Menu.NONE, RATE_APP_ID, iOrder, getString(R.string.rate_app)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        iOrder ++;
        // The recommend entry is added only when the recommend_app string is exactly "Y". The
        // check here is case-sensitive, unlike most flag checks in this file.
        if (getString(R.string.recommend_app).equals("Y")) {
            fileMenu.add(Menu.NONE, RECOMMEND_ID, iOrder, getString(R.string.recommend_app));
        }
        // getItem returns the menu item that opens the submenu. It gets the overflow icon and is
        // always shown in the toolbar.
        MenuItem item = fileMenu.getItem();
        item.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the whole tab setup, from names and icons through the adapter and listeners to the
     * tab views. It is called from onCreate, after login and after logout, and bLoginValid decides
     * whether the login-guarded tabs are included. For example, with tab1 blogs, tab2 music,
     * loginRequired Y and loginRequiredTabs "2", the tabs before login are blogs and login; after
     * a valid login they are blogs and music.
     */
    public void setTabs(boolean bLoginValid) {
        Log.i(getClass().getSimpleName(), "MainActivity: setTabs");

        aTabNames = new ArrayList<>();
        // Icon resource ids, kept parallel to aTabNames, so entry i is the icon for tab i. Every
        // branch below adds to both lists together to keep them aligned.
        List<Integer> aTabIcon = new ArrayList<>();


        // Tabs 1 and 5 are shown whenever their names are set. Only tabs 2 to 4 go through
        // isShowTab.
        if (!getResources().getString(R.string.tab1).equalsIgnoreCase("")) {
            // A non-empty tabN_icon is looked up as a drawable by name with getIdentifier.
            // Otherwise getTabIcon picks a built-in icon from the tab's name.
            if (!getResources().getString(R.string.tab1_icon).equalsIgnoreCase(""))
                aTabIcon.add(getResources().getIdentifier(getResources().getString(R.string.tab1_icon), "drawable", getPackageName()));
            else
                aTabIcon.add(getTabIcon(getResources().getString(R.string.tab1)));
            aTabNames.add(getResources().getString(R.string.tab1));
        }
        if (!getResources().getString(R.string.tab2).equalsIgnoreCase("") && isShowTab(bLoginValid, "2")) {
            if (!getResources().getString(R.string.tab2_icon).equalsIgnoreCase(""))
                aTabIcon.add(getResources().getIdentifier(getResources().getString(R.string.tab2_icon), "drawable", getPackageName()));
            else
                aTabIcon.add(getTabIcon(getResources().getString(R.string.tab2)));
            aTabNames.add(getResources().getString(R.string.tab2));
        } else if (getResources().getString(R.string.loginRequired).equalsIgnoreCase ("Y")) {
            aTabIcon.add(getTabIcon("login"));
            aTabNames.add("login");
        }
        if (!getResources().getString(R.string.tab3).equalsIgnoreCase("") && isShowTab(bLoginValid, "3")) {
            if (!getResources().getString(R.string.tab3_icon).equalsIgnoreCase(""))
                aTabIcon.add(getResources().getIdentifier(getResources().getString(R.string.tab3_icon), "drawable", getPackageName()));
            else
                aTabIcon.add(getTabIcon(getResources().getString(R.string.tab3)));
            aTabNames.add(getResources().getString(R.string.tab3));
        }
        if (!getResources().getString(R.string.tab4).equalsIgnoreCase("") && isShowTab(bLoginValid, "4")) {
            if (!getResources().getString(R.string.tab4_icon).equalsIgnoreCase(""))
                aTabIcon.add(getResources().getIdentifier(getResources().getString(R.string.tab4_icon), "drawable", getPackageName()));
            else
                aTabIcon.add(getTabIcon(getResources().getString(R.string.tab4)));
            aTabNames.add(getResources().getString(R.string.tab4));
        }
        if (!getResources().getString(R.string.tab5).equalsIgnoreCase("")) {
            if (!getResources().getString(R.string.tab5_icon).equalsIgnoreCase(""))
                aTabIcon.add(getResources().getIdentifier(getResources().getString(R.string.tab5_icon), "drawable", getPackageName()));
            else
                aTabIcon.add(getTabIcon(getResources().getString(R.string.tab5)));
            aTabNames.add(getResources().getString(R.string.tab5));
        }

        // FragmentPagerAdapter reuses fragments it finds in the FragmentManager and only calls
        // getItem for positions that have none. Removing every existing fragment here forces the
        // new adapter to build fresh fragments for the new tab list.
        final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();


        // remove fragments left from a previous tab setup
        if (fragmentList != null) {

            Log.i(getClass().getSimpleName(), "List size: " + fragmentList.size());

            for (int j = 0; j < fragmentList.size(); j++) {
                if (fragmentList.get(j) != null)
                    getSupportFragmentManager().beginTransaction().remove(fragmentList.get(j)).commit();
            }
            // Runs the queued remove transactions at once, so the FragmentManager is empty before
            // the new adapter is attached.
            getSupportFragmentManager().executePendingTransactions();
            // Clears every cached field so getTabFragment creates new instances, rather than
            // returning fragments that were just removed.
            blogsFragment = null;
            radioFragment = null;
            loginFragment = null;
            musicFragment = null;
            moreFragment = null;
            webFragment = null;
            blogsFragment2 = null; photoGalleryFragment = null; youtubeListFragment = null; musicFragment2 = musicFragment3 = null;
            twitterFragment = null; videoChannelsListFragment = null; categoriesFragment = null; spreakerFragment = null;
            videoStreamingFragment = null; radioListFragment = null; aboutFragment = null; videoEmbedFragment = null;
            musicGridFragment = musicGridFragment2 = musicGridFragment3 = musicGridFragment4 = musicGridFragment5 = null;
            youtubeGridFragment = youtubeGridFragment2 = null; eventListFragment = null; multiPodcastsFragment = null; linksFragment = null;

        }

        pager = (ViewPager)findViewById(R.id.pager);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());


        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive. Their fragments and
        // cached fields stay in place while the user switches between nearby tabs.
        pager.setOffscreenPageLimit(3);


        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(pager);
        mTabLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_toolbar));

        // The listener drives the pager itself in onTabSelected and notifies fragments when their
        // pages are entered and left.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // tell the previous fragment that is has just been hidden
                int iCurrentTab = tab.getPosition();
                // Uses the position of the tab being left, so that tab's fragment is told it was
                // hidden.
                callPageUnselected(aTabNames.get(iCurrentTab));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int iNewTab = tab.getPosition();
                // Invalidating the menu makes onCreateOptionsMenu rebuild the actions for the new
                // tab.
                supportInvalidateOptionsMenu();

                // tint the selected tab icon and reset the others to the default color
                ImageView tabImage = null;

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String sOwnerSecColor = prefs.getString("OWNER_SECCOLOR", "");


                // Each tab's custom view is the RelativeLayout built below, with the icon at child
                // 0. Non-selected tabs are reset to tab_default_color. The selected one is tinted
                // only when the secondary colour is set, is not "ffffff" and bChangeTabColor is
                // "Y"; with "ffffff", for example, the selected icon keeps its previous tint.
                for (int i=0; i<mTabLayout.getTabCount(); i++) {
                    RelativeLayout rLayout = (RelativeLayout) mTabLayout.getTabAt(i).getCustomView();
                    if (rLayout != null) {
                        tabImage = (ImageView) rLayout.getChildAt(0);
                        if (i == iNewTab) {
                            if (sOwnerSecColor != null && !sOwnerSecColor.equalsIgnoreCase("") && !sOwnerSecColor.equalsIgnoreCase("ffffff") && getResources().getString(R.string.bChangeTabColor).equalsIgnoreCase("Y"))
                                tabImage.setColorFilter(Color.parseColor("#" + sOwnerSecColor));
                        } else
                            tabImage.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
                    }
                }

                // The pager move and the fragment notification share one try, so a failure in
                // either is logged and iCurrentTab is still updated.
                try {
                    pager.setCurrentItem(iNewTab);
                    callPageSelected(aTabNames.get(iNewTab));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                iCurrentTab = iNewTab;
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reselect scrolls to the top only if the position matches iCurrentTab, which is
                // the last one recorded by onTabSelected or the defaultTab handling.
                int iNewTab = tab.getPosition();
                if (iNewTab == iCurrentTab) {
                    scrollToTop(aTabNames.get(iNewTab));
                }
            }
        });

        // The initial tint: the first tab, which starts selected, gets the owner secondary colour
        // and all others get the default colour. A bad colour string on the first tab is caught
        // and logged, and that icon is left without a tint.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sOwnerSecColor = prefs.getString("OWNER_SECCOLOR", "");

        int i = 0;
        // i walks aTabNames and aTabIcon in step. getTabAt(i) relies on setupWithViewPager having
        // created one tab per adapter page, which is aTabNames.size().
        for(String sTabName : aTabNames) {

            Log.i(getClass().getSimpleName(), "Add Tab: " + sTabName);
            final ImageView imageView = new ImageView(this);

            imageView.setImageDrawable(ContextCompat.getDrawable(this, aTabIcon.get(i)));

            if (i == 0 && !sOwnerSecColor.equalsIgnoreCase("")) {
                try {
                    imageView.setColorFilter(Color.parseColor("#" + sOwnerSecColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                imageView.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));

            // The icon box is tabIconSize wide and as tall as the tab, centred, with tabPadding
            // above and below. The ImageView must stay the first child, because onTabSelected
            // reads it with getChildAt(0).
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.tabIconSize), RelativeLayout.LayoutParams.MATCH_PARENT);
            Log.i(getClass().getSimpleName(), "Tab Icon Size: " + getResources().getDimension(R.dimen.tabIconSize));
            final RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setGravity(Gravity.CENTER);
            Log.i(getClass().getSimpleName(), "Tab Icon Padding: " + getResources().getDimension(R.dimen.tabPadding));
            relativeLayout.setPadding(0, (int) getResources().getDimension(R.dimen.tabPadding), 0, (int) getResources().getDimension(R.dimen.tabPadding));
            relativeLayout.setLayoutParams(params);
            relativeLayout.addView(imageView);

            mTabLayout.getTabAt(i).setCustomView(relativeLayout);

            i++;
        }
    }




    /**
     * Returns bLoginValid only when login is required and loginRequiredTabs contains the tab
     * number as a substring; any other tab is always shown. Because the test uses contains, a
     * value of "24" guards both tab 2 and tab 4.
     */
    private boolean isShowTab(boolean bLoginValid, String sTabNum) {
        if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y") && getResources().getString(R.string.loginRequiredTabs).contains(sTabNum))
            return bLoginValid;
        return true;
    }

    @Override
    public void loginTaskComplete(final Boolean bLoginValid, String sResponse) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTabs(bLoginValid);
            }
        }, 500); // wait 0.5 seconds before setting tabs
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        if (menuitem.getItemId() == R.id.action_refresh) {
            menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
        } else if (menuitem.getItemId() == R.id.action_home_menu || menuitem.getItemId() == HOME_MENU_ID) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The URL is read with an empty default. Parsing or activity-start failures are caught
            // and logged instead of ending the activity.
            String sHomeMenuURL = prefs.getString("OWNER_HOME_MENU_URL", "");
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sHomeMenuURL));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (menuitem.getItemId() == R.id.shareButtonMenu) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String sOwnerShowName = prefs.getString("OWNER_AUDIOSTREAMNAME", "");

            // The share title is the owner stream name unless the radio fragment exists and
            // reports a non-empty current title. The site URL is blanked when bShareHideURLRadio
            // is "Y".
            String sShareTitle = sOwnerShowName;
            if (radioFragment != null && radioFragment.getCurrentTitle() != null && !radioFragment.getCurrentTitle().equalsIgnoreCase("")) {
                sShareTitle = radioFragment.getCurrentTitle();
            }


            String sSiteURL = prefs.getString("OWNER_SITE", "");
            if (getResources().getString(R.string.bShareHideURLRadio).equalsIgnoreCase("Y"))
                sSiteURL = "";

            ShareItem shareItem = new ShareItem(this);
            shareItem.ShareDownloadImage(sShareTitle, sSiteURL, com.lorrolor.radio.FeedAccount.getHeaderURL());
        } else if (menuitem.getItemId() == TWITTER_ID) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // The owner handle from preferences overrides the twitter resource. An empty or null
            // value becomes "", and the dialog then shows just "@".
            String sOwnerTwitter = prefs.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));
            if (sOwnerTwitter == null || sOwnerTwitter.equalsIgnoreCase(""))
                sOwnerTwitter = "";


            AlertDialog.Builder builder;
            // The Material dialog theme exists only from API 21, so older devices use the default
            // dialog style.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(MainActivity.this);
            else
                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

            builder.setTitle("Notice")
                    .setMessage("Would you like to open @" + sOwnerTwitter + "'s Twitter page?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                            TwitterAPI.openTwitterProfilePage(MainActivity.this);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int value) {
                    // do nothing,close the dialog
                }
            }).show();

        } else if (menuitem.getItemId() == RATE_APP_ID) {

            rateApp();

        } else if (menuitem.getItemId() == RECOMMEND_ID) {

            // The recommend email is built from the app name and the username resource and is sent
            // with an empty recipient. An analytics event with the app name as category then
            // records the action.
            String emailBody = "You should try " + getResources().getString(R.string.app_name) + " mobile app!  You can download it for free here:\n\n" +
                    "http://apps.example/" + getResources().getString(R.string.username) + "\n\n" +
                    "Reply if you have any questions.";
            CommonFunctions.sendEmail(MainActivity.this, "", "Cool App by " + getResources().getString(R.string.app_name), emailBody);

            // Set Action for Analytics (category, action)
            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Recommend").setLabel(null).build());

        } else if (menuitem.getItemId() == android.R.id.home) {
            //Exit app
            finish();
        } else if (menuitem.getItemId() == R.id.action_song_requests_link_menu) {

            launchSongRequests(null);

        } else if (menuitem.getItemId() == R.id.action_search) {

            launchSearch(null);

        } else if (menuitem.getItemId() == R.id.action_saved) {

            launchSaved(null);

        } else if (menuitem.getItemId() == R.id.action_donate) {

            startActivity(new Intent(MainActivity.this, DonationActivity.class));

        } else if (menuitem.getItemId() == R.id.logoutButtonMenu) {

            // logout user
            new LoginTask(this, this, true).logout();

            // Reset tabs
            setTabs(false);

        }
        return true;
    }


    /**
     * Public methods of the form void name(View) can be used as onClick handlers from layout XML.
     * Menu code calls this one and launchSaved with a null view, which they never read.
     */
    public void launchSearch(View view) {
        Intent intent = new Intent(MainActivity.this, SearchActivity.class);
        startActivity(intent);
    }

    public void launchSaved(View view) {
        Intent intent = new Intent(MainActivity.this, SavedActivity.class);
        startActivity(intent);
    }

    /**
     * Click handler for a refresh button. It refreshes whatever tab is currently selected, as the
     * refresh menu action does.
     */
    public void refresh(View view) {
        menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
    }

    public void exitActivity(View view) {
        finish();
    }

    /**
     * Calls the refresh method of the cached fragment for the given tab name. "more", "radio" and
     * "videolive" do nothing, and so does any name with no branch. It is reached only for tabs
     * listed in the refresh menu condition or through the refresh button.
     */
    private void menuRefresh(String sTab) {

        if (sTab.equalsIgnoreCase("blogs")) {
            blogsFragment.refresh();
        } else if (sTab.equalsIgnoreCase("photos")) {
            photoGalleryFragment.refresh();
        } else if (sTab.equalsIgnoreCase("videos")) {
            youtubeListFragment.refresh();
        } else if (sTab.equalsIgnoreCase("music")) {
            musicFragment.refresh();
        } else if (sTab.equalsIgnoreCase("twitter")) {
            twitterFragment.refreshTwitterFeed();
        } else if (!sTab.equalsIgnoreCase("more") && !sTab.equalsIgnoreCase("radio")) {
            if (sTab.equalsIgnoreCase("videochannels")) {
                videoChannelsListFragment.refresh();
            } else if (sTab.equalsIgnoreCase("categories")) {
                categoriesFragment.refresh();
            } else if (sTab.equalsIgnoreCase("blogs2")) {
                blogsFragment2.refresh();
            } else if (sTab.equalsIgnoreCase("music2")) {
                musicFragment2.refresh();
            } else if (sTab.equalsIgnoreCase("music3")) {
                musicFragment3.refresh();
            } else if (sTab.equalsIgnoreCase("spreaker")) {
                spreakerFragment.refresh();
            } else if (sTab.equalsIgnoreCase("videolive")) {
                // Nothing to do with refresh here
            } else if (sTab.equalsIgnoreCase("radiolist")) {
                radioListFragment.refresh();
            } else if (sTab.equalsIgnoreCase("musicgrid")) {
                musicGridFragment.refresh();
            } else if (sTab.equalsIgnoreCase("musicgrid2")) {
                musicGridFragment2.refresh();
            } else if (sTab.equalsIgnoreCase("musicgrid3")) {
                musicGridFragment3.refresh();
            } else if (sTab.equalsIgnoreCase("musicgrid4")) {
                musicGridFragment4.refresh();
            } else if (sTab.equalsIgnoreCase("musicgrid5")) {
                musicGridFragment5.refresh();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.refresh();
            } else if (sTab.equalsIgnoreCase("videosgrid2")) {
                youtubeGridFragment2.refresh();
            } else if (sTab.equalsIgnoreCase("videoembed")) {
                videoEmbedFragment.refresh();
            } else if (sTab.equalsIgnoreCase("events")) {
                eventListFragment.refresh();
            } else if (sTab.equalsIgnoreCase("multipodcasts")) {
                multiPodcastsFragment.refresh();
            } else if (sTab.equalsIgnoreCase("links")) {
                linksFragment.refresh();
            }
        }
    }

    /**
     * Returns the cached fragment for a tab name and creates it on first request with its per-tab
     * settings from resources. Later calls return the same instance unchanged, so settings are
     * applied only once per setTabs cycle. Position i matters only for blogs, blogs2 and radio:
     * i==0 marks the first tab, and i also selects a category id.
     */
    private Fragment getTabFragment(String sTab, int i) {
        // returns the right fragment for a given tab name
        if (sTab.equalsIgnoreCase("blogs")) {
            if (blogsFragment == null) {
                blogsFragment = new BlogsFragment(i==0);

                // getCategoryID returns null for positions beyond 3, and then no category is set.
                // An empty resource string is not null, so it is passed on as "".
                final String sCategoryID = getCategoryID(i);
                if (sCategoryID != null) {
                    Log.i(getClass().getSimpleName(), "Set Category = " + sCategoryID + " for Blogs tab = " + i);
                    blogsFragment.setCategoryId(sCategoryID);
                }
            }
            return blogsFragment;
        } else if (sTab.equalsIgnoreCase("photos")) {
            if (photoGalleryFragment == null)
                photoGalleryFragment = new PhotoGalleryFragment();
            return photoGalleryFragment;
        } else if (sTab.equalsIgnoreCase("videos")) {
            if (youtubeListFragment == null)
                youtubeListFragment = new YoutubeListFragment();
            return youtubeListFragment;
        } else if (sTab.equalsIgnoreCase("music")) {
            if (musicFragment == null) {
                musicFragment = new MusicListingFragment();
                musicFragment.setMusicTypeOverride(getResources().getString(R.string.tabMusicType));
                musicFragment.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource));
            }
            return musicFragment;
        } else if (sTab.equalsIgnoreCase("more")) {
            if (moreFragment == null)
                moreFragment = new MoreFragment();
            return moreFragment;
        } else if (sTab.equalsIgnoreCase("radio")) {
            if (radioFragment == null) {
                radioFragment = new RadioFragment(i==0);
            }
            return radioFragment;
        } else if (sTab.equalsIgnoreCase("twitter")) {
            if (twitterFragment == null) {
                twitterFragment = new TwitterFragment();
            }
            return twitterFragment;
        } else if (sTab.equalsIgnoreCase("videochannels")) {
            if (videoChannelsListFragment == null) {
                videoChannelsListFragment = new VideoChannelsListFragment();
            }
            return videoChannelsListFragment;
        } else if (sTab.equalsIgnoreCase("categories")) {
            if (categoriesFragment == null) {
                categoriesFragment = new CategoriesFragment();
            }
            return categoriesFragment;
        } else if (sTab.equalsIgnoreCase("blogs2")) {
            if (blogsFragment2 == null) {
                blogsFragment2 = new BlogsFragment(false);


                final String sCategoryID = getCategoryID(i);
                if (sCategoryID != null) {
                    Log.i(getClass().getSimpleName(), "Set Category = " + sCategoryID + " for Blogs tab = " + i);
                    blogsFragment2.setCategoryId(sCategoryID);
                    // blogs2 also gets the tabBlogs2 string as its category, but only when a
                    // category id exists for its position.
                    blogsFragment2.setCategory(getResources().getString(R.string.tabBlogs2));
                }
            }
            return blogsFragment2;
        } else if (sTab.equalsIgnoreCase("music2")) {
            if (musicFragment2 == null) {
                musicFragment2 = new MusicListingFragment();
                musicFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
                musicFragment2.setSecondMusicTab(true);
            }
            return musicFragment2;
        } else if (sTab.equalsIgnoreCase("music3")) {
            if (musicFragment3 == null) {
                musicFragment3 = new MusicListingFragment();
                musicFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
                musicFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
                musicFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
                musicFragment3.setShowLargeHeader(false);
            }
            return musicFragment3;
        } else if (sTab .equalsIgnoreCase("spreaker")) {
            if (spreakerFragment == null)
                spreakerFragment = new SpreakerFragment();
            return spreakerFragment;
        } else if (sTab.equalsIgnoreCase("videolive")) {
            if (videoStreamingFragment == null)
                videoStreamingFragment = new VideoStreamingFragment();
            return videoStreamingFragment;
        } else if (sTab.equalsIgnoreCase("radiolist")) {
            if (radioListFragment == null)
                radioListFragment = new RadioListFragment();
            return radioListFragment;
        } else if (sTab.equalsIgnoreCase("musicgrid")) {
            if (musicGridFragment == null)
                musicGridFragment = new MusicGridFragment();
            return musicGridFragment;
        } else if (sTab.equalsIgnoreCase("musicgrid2")) {
            if (musicGridFragment2 == null) {
                musicGridFragment2 = new MusicGridFragment();
                musicGridFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
                musicGridFragment2.setSecondMusicTab(true);

                musicGridFragment2.setMusicSourceOverride(getResources().getString(R.string.SecondMusicTabSource));

                // Each grid tab beyond the first reads its own resource group for title, source,
                // slider source, slider maximum and a "Y" flag for the slider's more option. Its
                // slider key ("slider2", "slider3" and so on) is the literal passed here.
                musicGridFragment2.setMusicSliderSource("slider2", getResources().getString(R.string.SecondMusicTabSliderSource));
                musicGridFragment2.setMusicSliderMax(getResources().getString(R.string.SecondMusicTabSliderMax));
                musicGridFragment2.setMusicSliderMore(getResources().getString(R.string.SecondMusicTabSliderMore).equalsIgnoreCase("Y"));
            }
            return musicGridFragment2;
        } else if (sTab.equalsIgnoreCase("musicgrid3")) {
            if (musicGridFragment3 == null) {
                musicGridFragment3 = new MusicGridFragment(true);
                musicGridFragment3.setMusicTab(3);
                musicGridFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
                musicGridFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
                musicGridFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
                musicGridFragment3.setMusicSliderSource("slider3", getResources().getString(R.string.tabMusicSliderSource3));
                musicGridFragment3.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax3));
                musicGridFragment3.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore3).equalsIgnoreCase("Y"));
            }
            return musicGridFragment3;
        } else if (sTab.equalsIgnoreCase("musicgrid4")) {
            if (musicGridFragment4 == null) {
                musicGridFragment4 = new MusicGridFragment();
                musicGridFragment4.setMusicTab(4);
                musicGridFragment4.setActionBarTitle(getResources().getString(R.string.tabMusic4));
                musicGridFragment4.setMusicTypeOverride(getResources().getString(R.string.tabMusicType4));
                musicGridFragment4.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource4));
                musicGridFragment4.setMusicSliderSource("slider4", getResources().getString(R.string.tabMusicSliderSource4));
                musicGridFragment4.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax4));
                musicGridFragment4.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore4).equalsIgnoreCase("Y"));
            }
            return musicGridFragment4;
        } else if (sTab.equalsIgnoreCase("musicgrid5")) {
            if (musicGridFragment5 == null) {
                musicGridFragment5 = new MusicGridFragment();
                musicGridFragment5.setMusicTab(5);
                musicGridFragment5.setActionBarTitle(getResources().getString(R.string.tabMusic5));
                musicGridFragment5.setMusicTypeOverride(getResources().getString(R.string.tabMusicType5));
                musicGridFragment5.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource5));
                musicGridFragment5.setMusicSliderSource("slider5", getResources().getString(R.string.tabMusicSliderSource5));
                musicGridFragment5.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax5));
                musicGridFragment5.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore5).equalsIgnoreCase("Y"));
            }
            return musicGridFragment5;
        } else if (sTab.equalsIgnoreCase("videosgrid")) {
            if (youtubeGridFragment == null)
                youtubeGridFragment = new YoutubeGridFragment();
            return youtubeGridFragment;
        } else if (sTab.equalsIgnoreCase("videosgrid2")) {
            if (youtubeGridFragment2 == null) {
                youtubeGridFragment2 = new YoutubeGridFragment();
                youtubeGridFragment2.setYoutubeOverride(getResources().getString(R.string.tabVideos2youtube));
                youtubeGridFragment2.setPlaylistOverride(getResources().getString(R.string.tabVideos2playlist));
            }
            return youtubeGridFragment2;
        } else if (sTab.equalsIgnoreCase("about")) {
            if (aboutFragment == null)
                aboutFragment = new AboutFragment();
            return aboutFragment;
        } else if (sTab.equalsIgnoreCase("login")) {
            if (loginFragment == null)
                loginFragment = new LoginFragment();
            return loginFragment;
        } else if (sTab.equalsIgnoreCase("web")) {
            if (webFragment == null)
                webFragment = new WebFragment();
            return webFragment;
        } else if (sTab.equalsIgnoreCase("videoembed")) {
            if (videoEmbedFragment == null)
                videoEmbedFragment = new VideoEmbedFragment();
            return videoEmbedFragment;
        } else if (sTab.equalsIgnoreCase("events")) {
            if (eventListFragment == null)
                eventListFragment = new EventListFragment();
            return eventListFragment;
        } else if (sTab.equalsIgnoreCase("multipodcasts")) {
            if (multiPodcastsFragment == null)
                multiPodcastsFragment = new MultiPodcastsFragment();
            return multiPodcastsFragment;
        } else if (sTab.equalsIgnoreCase("links")) {
            if (linksFragment == null)
                linksFragment = new LinksFragment();
            return linksFragment;
        } else {
            // An unknown or empty name yields a new blank Fragment that is not cached, so every
            // call builds a fresh empty page.
            return new Fragment();
        }
    }

    /**
     * Maps a zero-based tab position to its tabN_categoryid resource. Position 0 becomes 1 and
     * reads tab1_categoryid, position 3 reads tab4_categoryid, and position 4 or higher matches no
     * case and returns null.
     */
    private String getCategoryID(int iTabNum) {
        String sCategoryID = null;

        iTabNum ++; // Make it easier to reference tab number (not zero-based)

        switch (iTabNum) {
            case 1:
                sCategoryID = getResources().getString(R.string.tab1_categoryid);
                break;
            case 2:
                sCategoryID = getResources().getString(R.string.tab2_categoryid);
                break;
            case 3:
                sCategoryID = getResources().getString(R.string.tab3_categoryid);
                break;
            case 4:
                sCategoryID = getResources().getString(R.string.tab4_categoryid);
                break;

        }

        return sCategoryID;
    }

    /**
     * Tells the fragment of the named tab that its page was selected. Every branch checks the
     * field for null, so a fragment the pager has not created yet is skipped, and unknown names do
     * nothing.
     */
    private void callPageSelected(String sTab) {
        try {
            // Notify the fragment of the given tab that its page was selected
            if (sTab.equalsIgnoreCase("blogs")) {
                if (blogsFragment != null) blogsFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("photos")) {
                if (photoGalleryFragment != null) photoGalleryFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videos")) {
                if (youtubeListFragment != null) youtubeListFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("music")) {
                if (musicFragment != null) musicFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("more")) {
                if (moreFragment != null) moreFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("radio")) {
                if (radioFragment != null) radioFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("twitter")) {
                if (twitterFragment != null) twitterFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videochannels")) {
                if (videoChannelsListFragment != null) videoChannelsListFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("categories")) {
                if (categoriesFragment != null) categoriesFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("blogs2")) {
                if (blogsFragment2 != null) blogsFragment2.onPageSelected();
            } else if (sTab.equalsIgnoreCase("music2")) {
                if (musicFragment2 != null) musicFragment2.onPageSelected();
            } else if (sTab.equalsIgnoreCase("music3")) {
                if (musicFragment3 != null) musicFragment3.onPageSelected();
            } else if (sTab.equalsIgnoreCase("spreaker")) {
                if (spreakerFragment != null) spreakerFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videolive")) {
                if (videoStreamingFragment != null) videoStreamingFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("radiolist")) {
                if (radioListFragment != null) radioListFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("musicgrid")) {
                if (musicGridFragment != null) musicGridFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("musicgrid2")) {
                if (musicGridFragment2 != null) musicGridFragment2.onPageSelected();
            } else if (sTab.equalsIgnoreCase("musicgrid3")) {
                if (musicGridFragment3 != null) musicGridFragment3.onPageSelected();
            } else if (sTab.equalsIgnoreCase("musicgrid4")) {
                if (musicGridFragment4 != null) musicGridFragment4.onPageSelected();
            } else if (sTab.equalsIgnoreCase("musicgrid5")) {
                if (musicGridFragment5 != null) musicGridFragment5.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                if (youtubeGridFragment != null) youtubeGridFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videosgrid2")) {
                if (youtubeGridFragment2 != null) youtubeGridFragment2.onPageSelected();
            } else if (sTab.equalsIgnoreCase("about")) {
                if (aboutFragment != null) aboutFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("login")) {
                if (loginFragment != null) loginFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("web")) {
                if (webFragment != null) webFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videoembed")) {
                if (videoEmbedFragment != null) videoEmbedFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("events")) {
                if (eventListFragment != null) eventListFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("multipodcasts")) {
                if (multiPodcastsFragment != null) multiPodcastsFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("links")) {
                if (linksFragment != null) linksFragment.onPageSelected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the login, music-grid and video-grid tabs are told when their page is left; other names
     * do nothing. Any exception, including one from a fragment that has not been created, is
     * caught and logged.
     */
    private void callPageUnselected(String sTab) {
        // Notify the fragment of the given tab that its page was left
        try {
            if (sTab.equalsIgnoreCase("login")) {
                if (loginFragment != null) {
                    loginFragment.onPageUnselected();
                }
            } else if (sTab.equalsIgnoreCase("musicgrid")) {
                musicGridFragment.onPageUnselected();
            }  else if (sTab.equalsIgnoreCase("musicgrid2")) {
                musicGridFragment2.onPageUnselected();
            }  else if (sTab.equalsIgnoreCase("musicgrid3")) {
                musicGridFragment3.onPageUnselected();
            }  else if (sTab.equalsIgnoreCase("musicgrid4")) {
                musicGridFragment4.onPageUnselected();
            }  else if (sTab.equalsIgnoreCase("musicgrid5")) {
                musicGridFragment5.onPageUnselected();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.onPageUnselected();
            } else if (sTab.equalsIgnoreCase("videosgrid2")) {
                youtubeGridFragment2.onPageUnselected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-in icon for a tab name, used when no tabN_icon resource is given. Names without a
     * branch fall back to the launcher icon, the same icon links uses.
     */
    private Integer getTabIcon(String sTab) {
        if (sTab.equalsIgnoreCase("blogs")) {
            return R.drawable.tab_icon_home;
        } else if (sTab.equalsIgnoreCase("photos")) {
            return R.drawable.tab_icon_pictures;
        } else if (sTab.equalsIgnoreCase("videos")) {
            return R.drawable.tab_icon_videos;
        } else if (sTab.equalsIgnoreCase("music")) {
            return R.drawable.tab_icon_music;
        } else if (sTab.equalsIgnoreCase("more")) {
            return R.drawable.tab_icon_more;
        } else if (sTab.equalsIgnoreCase("radio")) {
            return R.drawable.tab_icon_microphone;
        } else if (sTab.equalsIgnoreCase("twitter")) {
            return R.drawable.tab_icon_twitter;
        } else if (sTab.equalsIgnoreCase("videochannels")) {
            return R.drawable.tab_icon_videos;
        } else if (sTab.equalsIgnoreCase("categories")) {
            return R.drawable.tab_icon_home;
        } else if (sTab.equalsIgnoreCase("blogs2")) {
            return R.drawable.tab_icon_blogs2;
        } else if (sTab.equalsIgnoreCase("music2")) {
            return R.drawable.tab_icon_music2;
        } else if (sTab.equalsIgnoreCase("music3")) {
            return R.drawable.tab_icon_music;
        } else if (sTab.equalsIgnoreCase("spreaker")) {
            return R.drawable.tab_icon_microphone;
        } else if (sTab.equalsIgnoreCase("videolive")) {
            return R.drawable.tab_icon_tv;
        } else if (sTab.equalsIgnoreCase("radiolist")) {
            return R.drawable.tab_icon_microphone;
        } else if (sTab.equalsIgnoreCase("musicgrid")) {
            return R.drawable.tab_icon_music;
        } else if (sTab.equalsIgnoreCase("musicgrid2")) {
            return R.drawable.tab_icon_music2;
        } else if (sTab.equalsIgnoreCase("musicgrid3")) {
            return R.drawable.tab_icon_music3;
        } else if (sTab.equalsIgnoreCase("musicgrid4")) {
            return R.drawable.tab_icon_music4;
        } else if (sTab.equalsIgnoreCase("musicgrid5")) {
            return R.drawable.tab_icon_music5;
        } else if (sTab.equalsIgnoreCase("videosgrid")) {
            return R.drawable.tab_icon_videos;
        }  else if (sTab.equalsIgnoreCase("videosgrid2")) {
            return R.drawable.tab_icon_videos;
        }  else if (sTab.equalsIgnoreCase("about")) {
            return R.drawable.tab_icon_about;
        }  else if (sTab.equalsIgnoreCase("login")) {
            return R.drawable.tab_icon_login;
        } else if (sTab.equalsIgnoreCase("web")) {
            return R.drawable.tab_icon_web;
        } else if (sTab.equalsIgnoreCase("videoembed")) {
            return R.drawable.tab_icon_tv;
        } else if (sTab.equalsIgnoreCase("events")) {
            return R.drawable.tab_icon_events;
        } else if (sTab.equalsIgnoreCase("multipodcasts")) {
            return R.drawable.tab_icon_podcast;
        } else if (sTab.equalsIgnoreCase("links")) {
            return R.drawable.ic_launcher;
        } else {
            return R.drawable.ic_launcher;
        }
    }


    /**
     * Scrolls the named tab's fragment back to the top after a second tap. The spreaker and
     * videolive checks use case-sensitive equals while the others ignore case; those tabs do
     * nothing either way. Exceptions are caught and logged.
     */
    private void scrollToTop(String sTab) {
        // scroll the fragment of the given tab back to the top
        try {
            if (sTab.equalsIgnoreCase("blogs")) {
                blogsFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("photos")) {
                photoGalleryFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("videos")) {
                youtubeListFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("music")) {
                musicFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("more")) {
                moreFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("twitter")) {
                twitterFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("videochannels")) {
                videoChannelsListFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("categories")) {
                categoriesFragment.scrollToTop();
            }  else if (sTab.equalsIgnoreCase("blogs2")) {
                blogsFragment2.scrollToTop();
            } else if (sTab.equalsIgnoreCase("music2")) {
                musicFragment2.scrollToTop();
            } else if (sTab.equalsIgnoreCase("music3")) {
                musicFragment3.scrollToTop();
            } else if (sTab.equals("spreaker")) {
                // No scrolling on this tab
            } else if (sTab.equals("videolive")) {
                // No scrolling on this tab
            } else if (sTab.equalsIgnoreCase("radiolist")) {
                radioListFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("musicgrid")) {
                musicGridFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("musicgrid2")) {
                musicGridFragment2.scrollToTop();
            } else if (sTab.equalsIgnoreCase("musicgrid3")) {
                musicGridFragment3.scrollToTop();
            } else if (sTab.equalsIgnoreCase("musicgrid4")) {
                musicGridFragment4.scrollToTop();
            } else if (sTab.equalsIgnoreCase("musicgrid5")) {
                musicGridFragment5.scrollToTop();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("videosgrid2")) {
                youtubeGridFragment2.scrollToTop();
            } else if (sTab.equalsIgnoreCase("about") || sTab.equalsIgnoreCase("videoembed")) {
                // No scrolling on these tabs
            } else if (sTab.equalsIgnoreCase("events")) {
                eventListFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("multipodcasts")) {
                multiPodcastsFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("links")) {
                // No scrolling on this tab
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * Pager adapter that reads aTabNames at call time. getCount is the list size, and each
     * position maps to getTabFragment with that position's name.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A position beyond the list gets the blank fallback fragment, because getTabFragment
            // maps "" to a new empty Fragment.
            if (aTabNames.size() > i)
                return getTabFragment(aTabNames.get(i), i);
            else
                return getTabFragment("", 0);
        }

        @Override
        public int getCount() {
            return aTabNames.size();
        }
    }


    public void launchURL(String sURL) {
        if (!sURL.startsWith("http://") && !sURL.startsWith("https://") && !sURL.startsWith("amzn://"))
            sURL = "http://" + sURL;

        Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        startActivity(i);
    }


    /**
     * Fills the USERID and USERNAME placeholders of the two URL templates. String.replace changes
     * every occurrence. The results are stored under URL_GETBLOGS and URL_GETLATESTBLOGID in the
     * default preferences.
     */
    public void setBlogsURL()
    {
        String cleanURL = new String(getResources().getString(R.string.url_getBlogs));
        cleanURL = cleanURL.replace("USERID", getResources().getString(R.string.userid));
        cleanURL = cleanURL.replace("USERNAME", getResources().getString(R.string.username));
        Log.i(getClass().getSimpleName(), "Blogs XML URL: " + cleanURL);


        String latestBlogIDURL = new String(getResources().getString(R.string.url_getLatestBlogID));
        latestBlogIDURL = latestBlogIDURL.replace("USERID", getResources().getString(R.string.userid));
        latestBlogIDURL = latestBlogIDURL.replace("USERNAME", getResources().getString(R.string.username));
        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + latestBlogIDURL);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("URL_GETBLOGS", cleanURL);
        edit.putString("URL_GETLATESTBLOGID", latestBlogIDURL);
        edit.apply();
    }

    /**
     * Tries three identifiers in order: the telephony device id, then Build.SERIAL, then the Wi-Fi
     * MAC address. Each one is used only if the one before is null or empty. An exception from the
     * telephony call is caught and leaves "", which moves on to the next source.
     */
    private String getDeviceId_2() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = "";
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (deviceId == null || deviceId.equals(""))
            deviceId = Build.SERIAL;

        if (deviceId == null || deviceId.equals("")) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            deviceId = wm.getConnectionInfo().getMacAddress();
        }

        return deviceId;
    }


    /**
     * Returns the installed versionName of this package, or "" when the package manager cannot
     * find it.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the network operator name URL-encoded as UTF-8, so "My Carrier" becomes
     * "My+Carrier". If the lookup fails it returns "". If only the encoding fails, the raw name is
     * kept.
     */
    private String getCarrier() {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
            carrierName = URLEncoder.encode(carrierName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrierName;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // The rationale dialog appears only when the first result is a denial and the
                // system says a rationale should be shown. When the user has chosen not to be
                // asked again, nothing is shown.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            builder = new AlertDialog.Builder(MainActivity.this);
                        else
                            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

                        builder.setTitle("Permissions Request")
                                .setMessage(getResources().getString(R.string.app_name) + " saves files locally for faster access and sharing photots.\n\nPlease turn on this permission in Settings.")
                                .setNegativeButton("Close", null)
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int value) {
                                        // Opens this app's system details page through a package:
                                        // URI, where the user can grant the permission by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        MainActivity.this.startActivity(intent);
                                    }
                                }).show();

                    }
                }
                break;
            }
        }
    }

    /**
     * Chooses a store link by platform: an os.name of "qnx" first, then an "amazon" manufacturer,
     * then Google Play. Each branch uses an owner preference and falls back to a link built from
     * resources. For Play, an empty OWNER_PACKAGE with username "abc" gives the id
     * com.lorrolor.abc. An analytics event is sent after the link is launched.
     */
    public void rateApp()
    {
        String sURL;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sPackageName;

        String osName = System.getProperty("os.name");
        Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));

        // BlackBerry
        if (osName.equalsIgnoreCase("qnx")) {
            String sBBWorldID = prefs.getString("OWNER_BBWORLD", "");
            if (sBBWorldID != null && !sBBWorldID.equalsIgnoreCase("")) {
                sURL = "http://appworld.blackberry.com/webstore/content/" + sBBWorldID;
                launchURL(sURL);
            } else {
                sURL = "http://apps.example/" + getResources().getString(R.string.username);
                launchURL(sURL);
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            String sAmazon = prefs.getString("OWNER_AMAZON", "");
            // With an ASIN set, the amzn scheme is used, which launchURL leaves unchanged because
            // of its amzn check.
            if (sAmazon == null || sAmazon.equalsIgnoreCase(""))
                sURL = "http://apps.example/" + getResources().getString(R.string.username);
            else
                sURL = "amzn://apps/android?asin=" + sAmazon;

            launchURL(sURL);
        } else { // Android (Google Play)
            sPackageName = prefs.getString("OWNER_PACKAGE", "");
            if (sPackageName == null || sPackageName.equalsIgnoreCase(""))
                sPackageName = "com.lorrolor." + getResources().getString(R.string.username);
            sURL = "https://play.google.com/store/apps/details?id=" + sPackageName;
            launchURL(sURL);
        }

        // Set Action for Analytics (category, action)
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Rate This App").setLabel(null).build());
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 0) return; // the survey's result (request 0); a fragment's own requests are handled by the fragment

        // Handles the survey result. RESULT_OK stores SURVEY_COUNT -1 and offers to rate the app.
        // Otherwise the smError extra selects a dialog by its error code.
        String errorMsg = "";
        String detailedMessage = "";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // A successful survey stores -1 under SURVEY_COUNT. The Yes button of the thanks dialog
        // leads to rateApp.
        if (resultCode == Activity.RESULT_OK) {
            editor.putInt("SURVEY_COUNT", -1);
            editor.apply();
            final String smRespondent = intent.getStringExtra("smRespondent");
            Log.d("SM", smRespondent);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setTitle("Survey Complete")
                    .setMessage(getString(R.string.survey_thanks))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                            rateApp();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int value) {
                    // do nothing,close the dialog
                }
            }).show();
        } else {
            SMError error = (SMError) intent.getSerializableExtra("smError");
            // Stays 0 when the smError extra is missing, and 0 matches no case below, so no dialog
            // is shown.
            int errorNumber = 0;
            if (error != null) {
                errorNumber = error.getErrorCode();
                detailedMessage = error.getDescription();
                Log.d("SM-ERROR", detailedMessage);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

            switch (errorNumber) {
                // Codes 2 and 10 show the survey_error text followed by the library's description.
                // SURVEY_COUNT is left unchanged.
                case 2:
                case 10:
                    errorMsg = getString(R.string.survey_error);
                    detailedMessage = errorMsg + "\n\n" + detailedMessage;

                    builder.setTitle("Survey Error")
                            .setMessage(detailedMessage)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int value) {
                                }
                            }).show();

                    break;

                // Codes 5 and 7 are treated like a completed survey: SURVEY_COUNT becomes -1 and
                // the same thanks-and-rate dialog appears.
                case 5:
                case 7:
                    editor.putInt("SURVEY_COUNT", -1);
                    editor.apply();

                    builder.setTitle("Survey Complete")
                            .setMessage(getString(R.string.survey_thanks))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int value) {
                                    rateApp();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                        }
                    }).show();

                    break;
                // Codes 4 and 6 store -2 under SURVEY_COUNT and offer a contact email. The address
                // comes from OWNER_EMAIL, or from the email resource when that preference is
                // empty. Any other code shows nothing.
                case 4:
                case 6:
                    editor.putInt("SURVEY_COUNT", -2);
                    editor.apply();
                    errorMsg = getString(R.string.survey_expired);
                    String sOwnerEmail = "";
                    if (sharedPreferences.getString("OWNER_EMAIL", "") == null || sharedPreferences.getString("OWNER_EMAIL", "").equalsIgnoreCase(""))
                        sOwnerEmail = getString(R.string.email);
                    else
                        sOwnerEmail = sharedPreferences.getString("OWNER_EMAIL", "");

                    // The listener needs final references, so the activity and the chosen address
                    // are copied into final locals.
                    final MainActivity finalActivity = this;
                    final String sFinalOwnerEmail = sOwnerEmail;

                    builder.setTitle("Survey Expired")
                            .setMessage(errorMsg)
                            .setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int value) {
                                    CommonFunctions.sendEmail(finalActivity, sFinalOwnerEmail, "Survey Feedback", "");
                                }
                            }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                            // do nothing,close the dialog
                        }
                    }).show();

                    break;
            }
        }
    }

    /**
     * Compares class names across the running-services list. From API 26 that list holds only this
     * app's own services, which is enough to check its own downloader.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any of tab1 to tab4 equals the name, ignoring case. tab5 is not checked, so a
     * blogs tab placed only in slot 5 still triggers the checkForBlogs call in onCreate.
     */
    private boolean isMainTab(String sTab) {
        return getResources().getString(R.string.tab1).equalsIgnoreCase(sTab) || getResources().getString(R.string.tab2).equalsIgnoreCase(sTab) || getResources().getString(R.string.tab3).equalsIgnoreCase(sTab) || getResources().getString(R.string.tab4).equalsIgnoreCase(sTab);
    }

    /**
     * Recolours the action bar, and the status bar from API 21, with sColor1 given without "#".
     * Hiding and showing the title again redraws it. A null or empty colour only logs, and a bad
     * colour string is caught, leaving the bars unchanged.
     */
    public void setHeaderColor(final String sColor1, String sColor2) {
        Log.i(getClass().getSimpleName(), "setHeaderColor");
        if (sColor1 != null && !sColor1.equalsIgnoreCase("")) {

            try {
                Log.i(getClass().getSimpleName(), "Primary Color: " + sColor1);

                ActionBar actionBar = getSupportActionBar();
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sColor1)));


                // Change the color of the status bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + sColor1));
                }

                actionBar.setDisplayShowTitleEnabled(false); // toggle title display to redraw the title
                actionBar.setDisplayShowTitleEnabled(true);


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Log.i(getClass().getSimpleName(), "Primary Color is null or blank");
    }


    /**
     * Opens ImageActivity with the resource entry name of the clicked view's id as image_name. A
     * null view does nothing.
     */
    public void launchImage(View view) {
        if (view == null) return;
        startActivity(new Intent(MainActivity.this, ImageActivity.class).putExtra("image_name", getResources().getResourceEntryName(view.getId())));
    }
    public void launchSongRequests(View view) {
        startActivity(new Intent(MainActivity.this, SongRequestActivity.class));
    }
}
