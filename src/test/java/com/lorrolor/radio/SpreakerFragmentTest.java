/*
 * Robolectric tests for SpreakerFragment, hosted in a plain AppCompatActivity. Each test points
 * the owner feed preference at a show and checks the listen button, the description, the follow
 * link, and what happens once the fragment's view or the fragment itself is gone. The @After
 * method stops whatever player a test started, so the next test begins with nothing playing.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.TestSupport;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class SpreakerFragmentTest {
    /**
     * ContentServer is started once for the whole class, before any test builds a fragment.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void stopPlayer() {
        PlayerTestSupport.stopPlayer();
    }

    /**
     * The preference is written with commit, not apply, so it is stored before commitNow creates
     * the fragment's view. The method returns only once the list progress bar has turned
     * INVISIBLE, which the tests take to mean the feed has been read.
     */
    private SpreakerFragment open(String show) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("OWNER_MUSICFEED", "https://www.spreaker.com/show/" + show + "/episodes/feed").commit();
        SpreakerFragment fragment = new SpreakerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View loading = fragment.getView().findViewById(R.id.listProgressBar);
        TestSupport.await(() -> loading.getVisibility() == View.INVISIBLE);
        return fragment;
    }

    @Test
    public void playsTheLiveEpisodeOfTheOwnersShow() {
        SpreakerFragment fragment = open("lorrolor-live");
        Button listen = fragment.getView().findViewById(R.id.btnListenNow);
        assertEquals(View.VISIBLE, listen.getVisibility());
        assertEquals("Live mixes and talk from the Lorrolor studios every Friday night.",
                ((TextView) fragment.getView().findViewById(R.id.titleDescWebView)).getText().toString());

        // The click is expected to start a service, not to play directly. Robolectric only records
        // started services, so the test takes the Intent from the shadow activity and builds
        // MediaPlayerService from it itself.
        listen.performClick();
        Intent play = shadowOf(fragment.getActivity()).getNextStartedService();
        assertEquals("http://api.spreaker.com/listen/episode/90210/shoutcast?force_http=true&preroll=false", play.getStringExtra("url"));
        assertSame(fragment, MediaPlayerController.getInstance().getDelegate());

        // startCommand(0, 1) delivers the captured Intent to the service with flags 0 and start id
        // 1.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1).get();
        PlayerTestSupport.await(service::isPlaying);
        PlayerTestSupport.await(() -> "Stop Stream".equals(listen.getText().toString()));
    }

    @Test
    public void withNoLiveEpisodeSaysSoInsteadOfOfferingToListen() {
        SpreakerFragment fragment = open("lorrolor-archive");
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.txtStatus).getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.btnListenNow).getVisibility());
    }

    @Test
    public void followOpensTheFollowPageOfTheConfiguredSpreakerUser() {
        SpreakerFragment fragment = open("lorrolor-live");
        fragment.getView().findViewById(R.id.btnFollow).performClick();
        Intent browse = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.spreaker.com/follow/user/lorrolor", browse.getDataString());
    }

    @Test
    public void theStreamStartingAfterTheTabWasLeftStillPlaysWithItsTitle() {
        SpreakerFragment fragment = open("lorrolor-live");
        fragment.getView().findViewById(R.id.btnListenNow).performClick();
        Intent play = shadowOf(fragment.getActivity()).getNextStartedService();
        // Detaching destroys the fragment's view while the fragment stays in its manager. The
        // media title is cleared first, so a "listen Live" title can only come from the stream
        // that starts after the view is gone.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow(); // its view goes
        MediaPlayerController.getInstance().setMediaTitle("");
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1).get();
        PlayerTestSupport.await(service::isPlaying);
        PlayerTestSupport.await(() -> "listen Live".equals(MediaPlayerController.getInstance().getMediaTitle()));
    }

    @Test
    public void aShowThatCannotBeReadAfterTheScreenClosedShowsNoError() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("OWNER_MUSICFEED", "https://www.spreaker.com/show/lorrolor-gone/episodes/feed").commit();
        SpreakerFragment fragment = new SpreakerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The no-op countdown is queued on AsyncTask.SERIAL_EXECUTOR and runs only after the tasks
        // queued there before it, so awaiting the latch waits out that earlier work. Idling the
        // main looper then runs any result it posted, and the test passes if nothing throws.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
