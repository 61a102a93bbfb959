/*
 * Checks which address the website screen's web view loads: the configured default first, then the
 * OWNER_SITE value once it is stored in the default shared preferences.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebsitePageTest {

    /**
     * Builds a new screen on each call, so the second call sees the preference written in between;
     * the web view must be visible.
     */
    private String shownUrl() {
        WebsitePage page = Robolectric.buildActivity(WebsitePage.class).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void showsTheOwnersSiteElseTheConfiguredOne() {
        assertEquals("https://www.media-host.example/", shownUrl());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_SITE", "https://www.media-site.example/owner").commit();
        assertEquals("https://www.media-site.example/owner", shownUrl());
    }
}
