/*
 * Tests the car-facing media service under Robolectric. A Car connects as a media browser, reads
 * the tab tree by media id (BV_ROOT, radio, radiolist, musicgrid and musicgrid3 to 5) and drives
 * playback through the session's transport controls, while assertions read the state and metadata
 * that the session publishes. One local content server is started for all tests. Before each test
 * the owner preference turns the service on, the stream URLs are made decodable by the shadow
 * media player, and every MediaPlayer created is collected so a test can inspect the latest one.
 * The shared FeedAccount lists are emptied before each test and title polling is cancelled after
 * it, so no loaded list or running poll reaches the next test.
 */
package com.lorrolor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;
import android.service.media.MediaBrowserService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorrolor.R;
import com.lorrolor.TestSupport;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MusicListingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import contentserver.ContentServer;

/** Android Auto: the car's media browser browses the app's tabs and plays them through AutoMediaService's session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Car.Sessions.class, Car.Controller.class})
public class AutoMediaServiceTest {
    // Radio streams the stations play; after next and previous, the last-played station preference
    // must hold the jazz URL.
    static final String LIVE = "https://www.media-host.example/stream/live";
    static final String JAZZ = "https://www.media-host.example/stream/jazz";

    final Application app = RuntimeEnvironment.getApplication();
    // Filled in creation order by the create listener set in ownerAndDevice, so its last element
    // is the player the service created most recently.
    final List<MediaPlayer> players = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /** The owner has Android Auto on; the device can decode what the content server streams. */
    @Before
    public void ownerAndDevice() {
        // Y by default; the root test overwrites it with N to see the connection refused.
        owner("OWNER_ANDROID_AUTO", "Y");
        for (String stream : new String[]{LIVE, JAZZ})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Before
    public void forgetLoadedLists() {
        // FeedAccount is a process-wide instance. Nulling both track arrays and the two keyed feed
        // entries makes each test load its lists again instead of reusing what an earlier test
        // left.
        FeedAccount.getInstance().setScTrackArray(null);
        FeedAccount.getInstance().setAmTrackArray(null);
        FeedAccount.getInstance().setAmTrackArrayDict("https://www.media-host.example/json/musicfeed/1001-lorrolor.json", null);
        FeedAccount.getInstance().setFeedArrayDict("https://www.media-host.example/rss/podcast.xml", null);
    }

    @After
    public void stopTitlePolling() {
        // Stops the radio title polling that playback starts, so it does not go on running into
        // the next test.
        RadioMediaHelper.CancelMetadataRetrieverTask();
    }

    void owner(String key, String value) {
        // commit writes synchronously, unlike apply, so the value is already there when the
        // service or ValidateAndroidAutoService reads it right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    static AutoMediaService service() {
        // Only creates the service; binding is left to Car.
        return Robolectric.buildService(AutoMediaService.class).create().get();
    }

    // Titles in list order, to compare with the expected lists.
    static List<String> titles(List<MediaBrowser.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowser.MediaItem item : items)
            titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    @Test
    public void theRootIsRefusedUntilTheOwnerTurnsAndroidAutoOn() {
        ComponentName component = new ComponentName(app, AutoMediaService.class);
        owner("OWNER_ANDROID_AUTO", "N");
        // ValidateAndroidAutoService sets the component's enabled state from the owner preference:
        // N gives DISABLED and Y gives ENABLED, as the two assertions check.
        AutoMediaService.ValidateAndroidAutoService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(component));
        AutoMediaService service = service();
        // With the preference N the car's connection is refused and no controller is built.
        assertFalse(new Car(service).connected());

        owner("OWNER_ANDROID_AUTO", "Y");
        AutoMediaService.ValidateAndroidAutoService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(component));
        // The same service instance, created while the preference was N, now gives a root, so the
        // check happens when a car connects and not when the service is created.
        Car car = new Car(service);
        assertEquals("BV_ROOT", car.root());

        // tab2 is the radio station, played at once; tab3 the music grid, browsed
        List<MediaBrowser.MediaItem> tabs = car.children("BV_ROOT");
        assertEquals(List.of("Live", "Music"), titles(tabs));
        assertEquals("radio", tabs.get(0).getMediaId());
        // The radio tab plays directly, while the music tab is browsable and must be subscribed to
        // for its tracks.
        assertEquals(MediaBrowser.MediaItem.FLAG_PLAYABLE, tabs.get(0).getFlags());
        assertEquals("musicgrid", tabs.get(1).getMediaId());
        assertEquals(MediaBrowser.MediaItem.FLAG_BROWSABLE, tabs.get(1).getFlags());
    }

    @Test
    public void aCarFindsTheMediaAppOnlyOnceTheAppTurnsItsServiceOn() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent browse = new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Before ValidateAndroidAutoService runs, no service in the package answers the media
        // browser intent.
        assertTrue(pm.queryIntentServices(browse, 0).isEmpty());
        AutoMediaService.ValidateAndroidAutoService(app); // as MainActivity does when android_auto_enabled is Y
        assertEquals(1, pm.queryIntentServices(browse, 0).size());

        // Reads the car application descriptor named by the manifest metadata. The loop advances
        // to the first start tag named uses, which must declare media.
        XmlResourceParser desc = app.getResources().getXml(pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getInt("com.google.android.gms.car.application"));
        while (desc.next() != XmlResourceParser.START_TAG || !desc.getName().equals("uses")) ;
        assertEquals("media", desc.getAttributeValue(null, "name"));
    }

    @Test
    public void theRadioPlaysTheStreamAndItsTitleFollowsTheStream() {
        Car car = new Car(service());
        // the station is ready on the car's screen before anything plays
        assertEquals("Lorrolor Radio", car.title());
        // Before any play command, the session already publishes the station title with a stopped
        // state.
        assertEquals(PlaybackState.STATE_STOPPED, car.state());

        car.controls().playFromMediaId("radio", null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        // Once the stream plays, the title follows the stream's current song from title polling,
        // and the station name moves to the artist.
        TestSupport.await(() -> "The Lorrolors - Winter Song".equals(car.title()));
        assertEquals("Lorrolor Radio", car.artist());
    }

    @Test
    public void theRadioListPlaysAStationAndNextAndPreviousMoveThroughTheStations() {
        Car car = new Car(service());
        List<MediaBrowser.MediaItem> stations = car.children("radiolist");
        // The station list is read from the content server; two stations are expected, in this
        // order.
        assertEquals(List.of("Lorrolor Radio", "Lorrolor Jazz"), titles(stations));

        car.controls().playFromMediaId(stations.get(1).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        TestSupport.await(() -> "Lorrolor Jazz Trio - Blue Evening".equals(car.title()));
        assertEquals("Lorrolor Jazz", car.artist());

        // Jazz is index 1 of the two stations, so next wraps to index 0, the live station, and
        // previous goes back to jazz.
        car.controls().skipToNext();
        TestSupport.await(() -> "The Lorrolors - Winter Song".equals(car.title()));
        car.controls().skipToPrevious();
        TestSupport.await(() -> "Lorrolor Jazz Trio - Blue Evening".equals(car.title()));
        assertEquals(JAZZ, PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_PLAYED_RADIO_STATION_URL", ""));
    }

    @Test
    public void aRadioListThatCannotBeReadStillAnswersTheBrowser() throws Exception {
        Car car = new Car(service());
        // the owner's server can't be reached: no certificate is trusted
        KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
        none.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(none);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLSocketFactory reachable = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default socket factory applies to every later HttpsURLConnection in the process, so
        // the original is restored in finally even when the assertion fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // A list that fails to load must still answer the subscription, here with an empty
            // list, since children waits until an answer arrives.
            assertEquals(List.of(), car.children("radiolist"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(reachable);
        }
    }

    /** The music grid (tab3) lists what the owner's source serves: the service reads the source when it starts. */
    Car musicGrid(String audioSource, String key, String value) {
        // Both preferences are written before service(), because the service reads the source when
        // it is created.
        owner("OWNER_AUDIOSOURCE", audioSource);
        owner(key, value);
        return new Car(service());
    }

    static void decodable(String... urls) {
        for (String url : urls)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    @Test
    public void theMusicGridPlaysTheOwnersAudiomackTracksAndMovesThroughThem() {
        decodable("https://www.audiomack.com/streams/morning-light", "https://www.audiomack.com/streams/city-lights-intro");
        Car car = musicGrid("6", "OWNER_AUDIOMACK", "lorrolor");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        // Twenty items are expected for this owner from source "6".
        assertEquals(20, tracks.size());
        assertEquals("Morning Light", tracks.get(0).getDescription().getTitle().toString());
        assertEquals("Lorrolor Band", tracks.get(0).getDescription().getSubtitle().toString());

        car.controls().playFromMediaId(tracks.get(0).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        assertEquals("Morning Light", car.title());

        // the next is an album: its first song plays
        car.controls().skipToNext();
        // The second item is an album; next starts its first song while the car shows the album's
        // title.
        TestSupport.await(() -> "City Lights Mixtape".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING);
        car.controls().skipToPrevious();
        TestSupport.await(() -> "Morning Light".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING);

        // a track that ends moves on to the next
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        TestSupport.await(() -> "City Lights Mixtape".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING);
    }

    @Test
    public void aVoiceSearchPlaysTheTrackItNames() {
        decodable("https://www.audiomack.com/streams/lorrolor-session");
        Car car = musicGrid("6", "OWNER_AUDIOMACK", "lorrolor");
        // Subscribing first loads the track list that the search then matches.
        car.children("musicgrid");

        // The title named in the search must become the title playing.
        car.controls().playFromSearch("Blue Hour", null);
        TestSupport.await(() -> "Blue Hour".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING);
    }

    @Test
    public void theMusicGridPlaysTheOwnersJsonFeed() {
        // Only this track's audio is made decodable, and it is the one played below.
        decodable("https://www.media-host.example/audio/jsonfeed/jf-102.wav");
        Car car = musicGrid("7", "OWNER_MUSICFEED", "https://www.media-host.example/json/musicfeed/1001-lorrolor.json");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        assertEquals(List.of("Harbour Lights", "Northern Road"), titles(tracks));

        car.controls().playFromMediaId(tracks.get(1).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        assertEquals("Northern Road", car.title());
    }

    @Test
    public void theOtherMusicGridsAnswerWithTheirTracks() {
        Car car = musicGrid("7", "OWNER_MUSICFEED", "https://www.media-host.example/json/musicfeed/1001-lorrolor.json");
        // Each of the other grid ids must answer with the same two titles from the feed.
        for (String grid : new String[]{"musicgrid3", "musicgrid4", "musicgrid5"})
            assertEquals(grid, List.of("Harbour Lights", "Northern Road"), titles(car.children(grid)));
    }

    /*
     * SoundCloud and podcast feeds reach the car through the lists the app has loaded: the service's own load
     * of a SoundCloud list needs an activity, and a feed's first answer is the tracks kept from earlier runs.
     */
    Car afterTheAppLoaded(String audioSource, String key, String value) {
        owner("OWNER_AUDIOSOURCE", audioSource);
        owner(key, value);
        MusicListingActivity activity = Robolectric.buildActivity(MusicListingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.musicListView);
        // The activity's own load fills FeedAccount. The wait for more than one adapter row makes
        // sure the list is in place before the service is built and reads it.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return new Car(service());
    }

    @Test
    public void soundCloudTracksTheAppHasLoadedPlayInTheCar() {
        decodable("https://soundcloud.com/streams/30002");
        Car car = afterTheAppLoaded("1", "OWNER_SOUNDCLOUD", "lorrolor");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        assertEquals(List.of("First Snow", "Lanterns"), titles(tracks));
        car.controls().playFromMediaId(tracks.get(1).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        assertEquals("Lanterns", car.title());
    }

    @Test
    public void podcastEpisodesTheAppHasLoadedPlayInTheCar() {
        decodable("https://www.media-host.example/audio/podcast/session-1.wav");
        Car car = afterTheAppLoaded("3", "OWNER_MUSICFEED", "https://www.media-host.example/rss/podcast.xml");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        // Episodes are expected in this order, session 2 before session 1.
        assertEquals(List.of("Session 2: Winter Songs", "Session 1: Opening Night"), titles(tracks));
        car.controls().playFromMediaId(tracks.get(1).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        assertEquals("Session 1: Opening Night", car.title());
    }

    @Test
    public void playbackPausesWhenTheHeadphonesGoAndStopsWhenAnotherAppTakesTheAudio() {
        AutoMediaService service = service();
        Car car = new Car(service);
        car.controls().playFromMediaId("radio", null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);

        // The device hands the broadcast to each receiver registered for it, with the context that registered
        // it (Robolectric would hand over the service's base context)
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Only receivers that the service's base context registered get the noisy intent, and
        // onReceive is handed the service itself, as on a device.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
            if (registered.context == service.getBaseContext() && registered.intentFilter.hasAction(noisy.getAction()))
                registered.broadcastReceiver.onReceive(service, noisy);
        // Becoming noisy pauses rather than stops, and the newest player must not be playing.
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PAUSED);
        MediaPlayer player = players.get(players.size() - 1);
        assertFalse(player.isPlaying());

        car.controls().play();
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A permanent focus loss, sent to the listener of the last focus request, must leave the
        // player in the shadow's IDLE state.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    @Config(qualifiers = "night")
    public void atNightTheTabsShowTheirWholeIcons() {
        // With the night qualifier, the radio tab's icon bitmap must have the same width and
        // height as the drawable decoded straight from resources.
        List<MediaBrowser.MediaItem> tabs = new Car(service()).children("BV_ROOT");
        assertEquals(List.of("Live", "Music"), titles(tabs));
        Bitmap icon = tabs.get(0).getDescription().getIconBitmap();
        Bitmap drawn = BitmapFactory.decodeResource(app.getResources(), R.drawable.tab_icon_microphone);
        assertEquals(drawn.getWidth(), icon.getWidth());
        assertEquals(drawn.getHeight(), icon.getHeight());
    }

    @Test
    public void anEmptyAnswerAfterTheListWasSentIsIgnored() {
        // A fresh helper for tab 1 given null track items must return without throwing; the test
        // asserts nothing beyond that.
        new MusicMediaHelper(service(), MusicMediaHelper.MusicTabNumber.TAB_1).setTrackItems(null);
    }

    @Test
    public void aSavedTrackWhoseFileIsGoneIsStreamed() throws Exception {
        decodable("https://www.audiomack.com/streams/morning-light");
        Car car = musicGrid("6", "OWNER_AUDIOMACK", "lorrolor");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        // Marks the first loaded track as saved under a download id with no file behind it;
        // playing it must still reach the state PLAYING through the stream URL made decodable
        // above.
        FeedAccount.getInstance().getAmTrackArray().getJSONObject(0).put("downloadId", "morning-light");
        car.controls().playFromMediaId(tracks.get(0).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        assertEquals("Morning Light", car.title());
    }

    @Test
    public void aPodcastWithNoImagesIsListedAndPlays() {
        String feed = "https://www.media-host.example/rss/no-images.xml", episode = "https://www.media-host.example/audio/podcast/session-1.wav";
        decodable(episode);
        // The feed entry is put straight into FeedAccount with only a title and a media URL, and
        // the feed image is cleared, so the listing must work with no image at all.
        FeedAccount.getInstance().setFeedArrayDict(feed, new ArrayList<>(List.of(Map.of("title", "Session 1: Opening Night", "media:url", episode))));
        FeedAccount.getInstance().setFeedImageURL(null);
        Car car = musicGrid("3", "OWNER_MUSICFEED", feed);
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid");
        assertEquals(List.of("Session 1: Opening Night"), titles(tracks));
        car.controls().playFromMediaId(tracks.get(0).getMediaId(), null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
    }

    @Test
    public void previousWithTheStationsLoadedAndNothingPlayingPlaysNothing() {
        RadioMediaHelper radio = new RadioMediaHelper(service());
        // A one-element array so the lambda can store the list it is handed.
        List<?>[] stations = new List<?>[1];
        radio.loadRadioList(app.getResources(), list -> stations[0] = list);
        TestSupport.await(() -> stations[0] != null);
        assertEquals(2, stations[0].size());
        // With the stations loaded and nothing played yet, previous returns null; every other
        // argument here is null.
        assertNull(radio.getPreviousTrack(null, app, null, null, null));
    }

    /** The radio playing, with the audio focus that play asks for. */
    MediaPlayer playingRadio(Car car) {
        car.controls().playFromMediaId("radio", null);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        // The play call after playFromMediaId is the one that asks for audio focus, which the
        // focus tests take from the audio shadow's last request.
        car.controls().play();
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING);
        // The radio's player is the one created last.
        return players.get(players.size() - 1);
    }

    @Test
    public void stopInTheCarStopsThePlayerAndPlayStartsItAgain() {
        Car car = new Car(service());
        MediaPlayer player = playingRadio(car);
        car.controls().stop();
        TestSupport.await(() -> car.state() == PlaybackState.STATE_STOPPED);
        assertFalse(player.isPlaying());
        car.controls().play();
        // Stop keeps the same player object, and play must start that very instance again.
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING && player.isPlaying());
    }

    @Test
    public void theVolumeComesBackAfterANavigationPromptAndPlayWorksAgainAfterAnotherAppTookTheAudio() {
        Car car = new Car(service());
        MediaPlayer player = playingRadio(car);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient, duckable loss such as a navigation prompt lowers the left volume to 0.1,
        // and gaining focus back restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // A permanent loss stops the session; play then gets focus again and restarts the same
        // player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        TestSupport.await(() -> car.state() == PlaybackState.STATE_STOPPED);
        car.controls().play();
        TestSupport.await(() -> car.state() == PlaybackState.STATE_PLAYING && player.isPlaying());
    }

    @Test
    public void theServiceLetsGoOfTheReceiverSessionAndPlayerWhenDestroyed() {
        // Create then destroy with no Car: no receiver registered by the service's base context
        // may remain, and the player created last must have been released, in the shadow's END
        // state.
        AutoMediaService service = Robolectric.buildService(AutoMediaService.class).create().destroy().get();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
            assertFalse(registered.context == service.getBaseContext());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }
}
