/*
 * Checks the web page fragment inside a bare support activity. One test seeds the app's Login
 * table and expects the stored login in the address of the loaded page. The other recreates the
 * activity and expects the fragment's address and title to survive.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    @Test
    public void loadsTheWebUrlWithTheStoredLoginFilledIn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The fragment reads this row when it builds its page; INSERT OR REPLACE lets the insert
        // run on a database that already has it.
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
        db.execSQL("INSERT OR REPLACE INTO Login VALUES('1', '501', 'ann', 'annpass', 'tok-1')");
        db.close();

        WebFragment fragment = new WebFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView webView = fragment.getWebView();
        // The page is loaded as HTML data with a base URL, not by address, so its text is
        // searched; the query string appears with its ampersands escaped as &amp;.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("https://www.media-host.example/web/?name=ann&amp;uid=501&amp;user=ann&amp;token=tok-1"));
        // No log line may carry the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("tok-1"));
    }

    @Test
    public void aFragmentTheSystemRecreatesKeepsItsUrlAndTitle() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new WebFragment("https://www.media-host.example/other", "Other")).commitNow();

        // recreate() replaces the activity, and the fragment manager builds the fragment anew
        // through its no-argument constructor. The address and title passed to the two-argument
        // constructor come back only through what the fragment saved.
        WebFragment fragment = (WebFragment) controller.recreate().get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        String html = shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<iframe src=\"https://www.media-host.example/other\""));
        // The title is read straight from the field by reflection.
        assertEquals("Other", ReflectionHelpers.getField(fragment, "strTitle"));
    }
}
