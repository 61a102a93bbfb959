/*
 * Tests the rows of the More tab. Which rows appear depends on strings.xml, which OwnerStrings
 * overrides per test, and on the owner's settings stored from the blogs feed. openMore starts
 * MainActivity, waits for OWNER_TEXT to be stored, selects the last tab, drains the intents
 * started so far and reads each row's title from the adapter. One test checks the default titles,
 * one overrides many strings and clicks every row, recording each started intent as text through
 * opened, and one reopens the app and checks that the call and text rows still work. The rows are
 * cached in a static field, which is cleared before each test.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class MoreFragmentTest {
    /**
     * Kept so that each test can pause, stop and destroy the activity it opened.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void freshProcess() {
        // The rows are built once per process.
        ReflectionHelpers.setStaticField(MoreFragment.class, "moreTitles", null);
    }

    @After
    public void forget() {
        // The overrides live in a static map, so clearing them here keeps one test's strings out
        // of the next.
        OwnerStrings.reset();
    }

    /* Starts the app, lets the blogs tab store the owner's settings from the blogs XML, and opens the More tab. */
    private List<String> openMore() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // An OWNER_TEXT that is no longer empty shows that the owner's settings have been stored,
        // and some rows depend on them.
        TestSupport.await(() -> !PreferenceManager.getDefaultSharedPreferences(main).getString("OWNER_TEXT", "").isEmpty());
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The More tab is the last tab, found from the tab count rather than a fixed index.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        TestSupport.await(() -> true);
        list = main.findViewById(R.id.moreListView);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row's view from the adapter rather than reading the ListView's children,
            // so rows scrolled off screen are read too.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.rowTextView)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theRowsFollowTheConfigurationAndTheOwnersSettings() {
        // With strings.xml unchanged and the owner's settings stored, eleven rows appear in this
        // order.
        assertEquals(Arrays.asList("About", "@lorrolor", "/lorrolor", "@lorrolor", "Call 5550100", "Contact Us", "Website",
                "Photos", "Links", "Text 5550101", "Settings"), openMore());
        controller.pause().stop().destroy();
    }

    @Test
    public void eachRowOpensItsScreenOrLink() throws Exception {
        // ids and values are parallel arrays: values[i] overrides the string ids[i]. With these
        // overrides the expected list below grows from the default eleven rows to twenty.
        int[] ids = {R.string.tab2, R.string.tab4, R.string.buymusic, R.string.more_row_buy_icon, R.string.spotify,
                R.string.spotifyText, R.string.homeMenuURL, R.string.homeMenuText, R.string.bMusicMoreTab,
                R.string.more_music_text, R.string.more_music_icon, R.string.bSecondMusicTab, R.string.more_blog_icon,
                R.string.more_blog_text, R.string.more_blog_categoryid, R.string.bVideosTab, R.string.bVideoListMore};
        String[] values = {"", "", "https://www.media-host.example/shop", "icon_site", "https://www.media-host.example/spotify",
                "Spotify", "https://www.media-host.example/menu", "Menu", "Y", "Music", "icon_music2", "Y", "icon_site",
                "News", "1", "Y", "Y"};
        for (int i = 0; i < ids.length; i++) {
            OwnerStrings.set(ids[i], values[i]);
        }
        List<String> titles = openMore();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            // Clicks with no view, passing the row index as both position and id.
            list.performItemClick(null, i, i);
            opened.add(titles.get(i) + ": " + opened(shadowOf(main).getNextStartedActivity()));
        }
        assertEquals(Arrays.asList(
                "Lorrolor Radio: music.MusicPlayerActivity {accttype=listenlive, btnBack=Radio Stations, origin=}",
                "About: AboutActivity {}",
                "@lorrolor: twitter.TwitterActivity {}",
                "/lorrolor: android.intent.action.VIEW http://www.facebook.com/lorrolor",
                "@lorrolor: android.intent.action.VIEW http://www.instagram.com/lorrolor",
                "Buy Music: android.intent.action.VIEW https://www.media-host.example/shop",
                "Spotify: android.intent.action.VIEW https://www.media-host.example/spotify",
                "Call 5550100: android.intent.action.DIAL tel:5550100",
                "Menu: android.intent.action.VIEW https://www.media-host.example/menu",
                "Contact Us: android.intent.action.SEND [info@media-host.example]",
                "Website: android.intent.action.VIEW https://www.media-host.example/",
                "Music: music.MusicListingActivity {}",
                "More Music: music.MusicListingActivity {bSecondMusicTab=Y}",
                "Photos: photo.PhotoGalleryActivity {}",
                "News: BlogsActivity {categoryid=1, categorytext=News}",
                "Links: LinksActivity {}",
                "Text 5550101: android.intent.action.SENDTO sms:5550101",
                "Videos: video.YoutubeListActivity {}",
                "Videos: video.VideoChannelsListActivity {}",
                "Settings: SettingsPage {}"), opened);
        // After the rows are clicked, the radio feed singleton still holds the station's stream
        // URL at index 0.
        assertEquals("https://www.media-host.example/stream/live", com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0]);
        controller.pause().stop().destroy();
    }

    @Test
    public void callAndTextStillWorkWhenTheAppIsOpenedAgain() {
        openMore();
        controller.pause().stop().destroy();
        // The second open in the same test reuses the static rows built by the first open, because
        // the field is cleared only before each test.
        List<String> titles = openMore();
        assertSame(main, list.getAdapter().getView(0, null, list).getContext()); // rows built for the new screen
        // Rows are found by title, so their positions do not depend on the rows around them.
        list.performItemClick(null, titles.indexOf("Call 5550100"), 0);
        assertEquals("tel:5550100", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(null, titles.indexOf("Text 5550101"), 0);
        assertEquals("sms:5550101", shadowOf(main).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();
    }

    /* What a tapped row started: a screen of the app (declared in the manifest) with its extras, or an action on a link. */
    private String opened(Intent intent) throws Exception {
        // Chooser intents are unwrapped, so the result describes the intent inside.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // An implicit intent is reported by action and data URI. Without data, the EXTRA_EMAIL
        // array is used, as in "android.intent.action.SEND [info@media-host.example]".
        if (intent.getComponent() == null) {
            return intent.getAction() + " " + (intent.getData() != null ? intent.getData()
                    : Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        }
        // PackageManager throws NameNotFoundException for a component missing from the manifest,
        // which fails the test.
        main.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // TreeMap sorts the extras by key, so the text is stable, for example
        // "{accttype=listenlive, btnBack=Radio Stations, origin=}".
        TreeMap<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, intent.getExtras().get(key));
            }
        }
        // Removes the package prefix, so "com.lorrolor.music.MusicPlayerActivity" is reported as
        // "music.MusicPlayerActivity".
        return intent.getComponent().getClassName().replace("com.lorrolor.", "") + " " + extras;
    }
}
