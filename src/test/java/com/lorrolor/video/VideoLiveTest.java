/*
 * Robolectric tests for the live video tab and the embed tab, each hosted in a plain
 * AppCompatActivity with a Toolbar as its support action bar. onPageSelected reads the owner
 * preferences on every call, so a test can call it, commit new preferences and call it again.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/* The "videolive" and "videoembed" tabs, hosted as MainActivity hosts them, with the owner settings
   RetrieveBlogsXML stores. */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveTest {

    /**
     * The Toolbar is added to the content view and set as the support action bar before the
     * fragment is added, so the fragment has an action bar whose title it can set.
     */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void liveTabPlaysTheOwnersVideoStream() {
        VideoStreamingFragment fragment = new VideoStreamingFragment();
        AppCompatActivity activity = host(fragment);
        VideoView videoView = activity.findViewById(com.lorrolor.R.id.videoView);

        // No stream configured: nothing plays
        fragment.onPageSelected();
        assertNull(shadowOf(videoView).getVideoURIString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("OWNER_VIDEO_STREAM_NAME", "Lorrolor TV")
                .putString("OWNER_VIDEO_STREAM_LINK", "https://www.media-host.example/stream/video/live.m3u8").commit();
        fragment.onPageSelected();
        assertEquals("https://www.media-host.example/stream/video/live.m3u8", shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals("Lorrolor TV", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void embedTabShowsTheOwnersEmbedHTML() {
        String embed = "<iframe src=\"https://www.youtube.com/embed/live_stream?channel=UClorrolorMain\"></iframe>";
        VideoEmbedFragment fragment = new VideoEmbedFragment();
        AppCompatActivity activity = host(fragment);
        // The embed HTML must reach the WebView unchanged through loadDataWithBaseURL, with
        // JavaScript enabled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("OWNER_VIDEO_STREAM_EMBED", embed).commit();

        fragment.onPageSelected();
        WebView webView = activity.findViewById(com.lorrolor.R.id.webView);
        assertEquals(embed, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
