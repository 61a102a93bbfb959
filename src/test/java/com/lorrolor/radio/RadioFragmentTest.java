/*
 * Robolectric tests for the radio tab inside the full MainActivity, with shadows for audio output
 * and for owner settings strings that tests override case by case. open() launches the app,
 * selects a tab and returns its RadioFragment. player() finds the MediaPlayerService start intent
 * and starts the service as the system would, and dialog() waits for an alert by its message. Some
 * tests gate the AsyncTask serial executor with holdBackgroundJobs and finishBackgroundJobs, so
 * results arrive after the activity is destroyed. The controller is kept in a field, so close()
 * can tear down whatever a test left open, then stop the player and reset the owner strings.
 */
package com.lorrolor.radio;

import static com.lorrolor.PlayerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.MainActivity;
import com.lorrolor.OwnerStrings;
import com.lorrolor.PlayerTestSupport;
import com.lorrolor.R;
import com.lorrolor.RealTimeAudioTrack;
import com.lorrolor.music.MediaPlayerService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, OwnerStrings.class})
public class RadioFragmentTest {
    // Set by open() or directly by a test, and set to null by leave(), so close() never destroys
    // the same activity twice.
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void close() {
        // Only an activity that is still open is paused, stopped and destroyed here.
        if (main != null)
            main.pause().stop().destroy();
        PlayerTestSupport.stopPlayer();
        // Resets the owner string overrides, so one test's settings do not reach the next.
        OwnerStrings.reset();
    }

    /** The app as launched, on its radio tab (tab2 here). */
    private RadioFragment open(int tab) {
        // setup() brings the activity to resumed before the tab is selected. Tab indexes start at
        // zero. The RadioFragment is found by type among the fragments, and the test fails with
        // "no radio tab" if none is there.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(tab).select();
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments())
            if (fragment instanceof RadioFragment)
                return (RadioFragment) fragment;
        throw new AssertionError("no radio tab");
    }

    /** The player the radio asked for, started as Android would start it. */
    private MediaPlayerService player() {
        // A one-element array lets the lambda keep what it finds. Each poll drains every started
        // service intent and keeps the last MediaPlayerService one, skipping the rest.
        Intent[] play = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(main.get()).getNextStartedService()) != null; )
                if (MediaPlayerService.class.getName().equals(i.getComponent().getClassName()))
                    play[0] = i;
            return play[0] != null;
        });
        assertEquals("https://www.media-host.example/stream/live", play[0].getStringExtra("url"));
        // Builds the service from the found intent and delivers it through startCommand with flags
        // 0 and start id 1, as the system would on the first start.
        return Robolectric.buildService(MediaPlayerService.class, play[0]).create().startCommand(0, 1).get();
    }

    /** The radio's dialog that says this (other tabs have dialogs of their own). */
    private static AlertDialog dialog(String message) {
        // Every shown dialog is cast to AlertDialog on each poll, so a shown dialog of any other
        // type would throw. When several have the same message, the last match is kept.
        AlertDialog[] shown = new AlertDialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
                    shown[0] = (AlertDialog) d;
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void playsTheOwnersStationWithTheTitleFromItsStream() {
        // Index 1 is the radio tab with the default owner settings. The station name shows before
        // anything plays.
        RadioFragment radio = open(1);
        TextView title = radio.getView().findViewById(R.id.titleTextViewPlayerRadio);
        TextView elapsed = radio.getView().findViewById(R.id.timeElapsedTextViewRadio);
        assertEquals("Lorrolor Radio", title.getText().toString());
        // Waits until the station image is saved as radio_photo.jpg, so that download is done
        // before play is tapped.
        await(() -> main.get().getFileStreamPath("radio_photo.jpg").exists());

        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        MediaPlayerService service = player();
        // Once the stream plays, its title replaces the station name, and the elapsed time counts
        // up from "0:00".
        await(service::isPlaying);
        await(() -> "The Lorrolors - Winter Song".equals(title.getText().toString()));
        await(() -> "0:01".equals(elapsed.getText().toString()));

        // A second tap on the same button pauses playback.
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        await(() -> !service.isPlaying());
    }

    // Tells the song's artwork and the station image apart by bitmap width. It assumes the
    // drawable is a BitmapDrawable and throws a ClassCastException otherwise.
    private static int width(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsTheSongsImageWhenItsTitleIsFoundElseTheStationsImage() throws Exception {
        RadioFragment radio = open(1);
        ImageView album = radio.getView().findViewById(R.id.albumImageViewRadio);
        await(() -> main.get().getFileStreamPath("radio_photo.jpg").exists());
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        MediaPlayerService service = player();
        await(() -> width(album) == 100); // the artwork of The Lorrolors' Winter Song

        // a station whose song isn't found
        service.stop();
        // Changing the stored stream preference makes the next tap of play ask for the jazz stream
        // instead of stream/live.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString("OWNER_AUDIOSTREAM", "https://www.media-host.example/stream/jazz").commit();
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        // The service already exists, so the new start intent is handed to it directly, with start
        // id 2 after the first start's 1.
        service.onStartCommand(shadowOf(main.get()).getNextStartedService(), 0, 2);
        TextView title = radio.getView().findViewById(R.id.titleTextViewPlayerRadio);
        await(() -> "Lorrolor Jazz Trio - Blue Evening".equals(title.getText().toString()));
        CountDownLatch lookedUp = new CountDownLatch(1);
        // The countdown runs only after every task queued earlier on the serial executor, so the
        // width check below happens after the song lookup has ended, not before it starts.
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp::countDown);
        lookedUp.await();
        await(() -> width(album) == 320); // the station's image
    }

    @Test
    public void asTheFirstTabItFetchesTheSettingsAndPlaysWhenTheOwnerAutoPlays() {
        // With tab1 set to "radio" the radio tab comes first, so open(0) selects it. Setting
        // bAutoPlayRadio to "Y" makes it play without a tap.
        OwnerStrings.set(R.string.tab1, "radio");
        OwnerStrings.set(R.string.tab2, "blogs");
        OwnerStrings.set(R.string.bAutoPlayRadio, "Y");
        // the owner's stream in the settings comes before the app's own (player() checks the stream/live of the blogs XML)
        OwnerStrings.set(R.string.listenlive, "https://www.media-host.example/stream/jazz");
        open(0);
        // The radio starts playing on its own, with no click; player() finds the intent it sent
        // and builds the service, whose isPlaying is then awaited.
        await(player()::isPlaying);
    }

    @Test
    public void withNoStreamConfiguredItFetchesTheSettingsAndSaysSo() {
        // An empty listenlive leaves the app with no stream of its own, and the blogs URL points
        // at a feed for an unknown user, so tapping play asks for fresh settings.
        OwnerStrings.set(R.string.listenlive, "");
        OwnerStrings.set(R.string.url_getBlogs, "https://www.media-host.example/xml/blogs/USERID-nobody.xml");
        RadioFragment radio = open(1);
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        AlertDialog refresh = dialog("In order to play this station, this app needs the latest settings from the server.");

        // The settings arrive on a retry: the owner has no stream
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
                .putString("URL_GETBLOGS", "https://www.media-host.example/xml/blogs/1001-offair.xml").commit();
        // The preference is changed before the retry button is pressed, so the retry fetches the
        // offair feed.
        refresh.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("The Streaming URL isn't configured for this station.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] report = new Intent[1];
        await(() -> {
            // Drains the started activities and keeps the intent wrapped in the chooser's
            // EXTRA_INTENT. The first EMAIL recipient of that intent is then checked.
            for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction()))
                    report[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
            return report[0] != null;
        });
        assertEquals("info@media-host.example", report[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Holds back the background jobs started from now on until the gate is counted down. */
    private static CountDownLatch holdBackgroundJobs() {
        // Queues a task that blocks on the gate. The serial executor runs one task at a time in
        // order, so every job queued after it waits until countDown is called.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so an interrupted wait still ends this task and
                // lets the queue move on.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Lets the background jobs started so far end and hand their results over on the main thread. */
    private static void finishBackgroundJobs() throws InterruptedException {
        // The countdown task runs only after every task queued before it on the serial executor.
        // Idling the main looper then runs those tasks' result handoffs. Calling this while a held
        // gate is still closed would block forever.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Tears the activity down the way leaving the app would. main is set to null so close() does
    // not destroy it again.
    private void leave() {
        main.pause().stop().destroy();
        main = null;
    }

    @Test
    public void theStationsImageArrivingAfterTheUserLeftIsDropped() throws Exception {
        open(1);
        finishBackgroundJobs(); // the header check has answered; the image download starts on the main thread
        // The gate is queued after the header check but before the image download that the idle
        // below starts, so the download waits until after leave().
        CountDownLatch gate = holdBackgroundJobs();
        shadowOf(Looper.getMainLooper()).idle();
        leave();
        gate.countDown();
        finishBackgroundJobs();
    }

    @Test
    public void theSettingsArrivingAfterTheUserLeftAreDropped() throws Exception {
        OwnerStrings.set(R.string.tab1, "radio");
        OwnerStrings.set(R.string.tab2, "blogs");
        // The gate is queued before MainActivity starts, so the settings fetch the radio tab
        // queues cannot finish until the activity is gone.
        CountDownLatch gate = holdBackgroundJobs();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        leave();
        gate.countDown();
        finishBackgroundJobs();
    }

    @Test
    public void thePlayerStoppedAfterTheUserLeftIsDropped() {
        RadioFragment radio = open(1);
        View play = radio.getView().findViewById(R.id.playPauseButtonRadio);
        play.performClick();
        MediaPlayerService service = player();
        await(service::isPlaying);
        play.performClick();
        await(() -> !service.isPlaying());
        leave();
        // The service outlives the activity: toggling it from the notification resumes playback
        // with no screen to update.
        service.togglePlayPause(); // from the player's notification
        await(service::isPlaying);
        service.stop();
        assertFalse(service.isPlaying());
    }
}
