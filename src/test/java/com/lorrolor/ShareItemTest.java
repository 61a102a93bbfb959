/*
 * Exercises the share chooser dialog. Each test builds a share from a bare activity, picks an item
 * from the latest alert dialog by position, and checks the intent that activity then starts.
 * Picture shares download from the content server and hand the file out through the app's
 * FileProvider. The photo app target is faked by registering a package that handles image sends.
 * Owner string overrides are cleared after each test.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class ShareItemTest {
    private Activity activity;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void forget() {
        OwnerStrings.reset();
    }

    /**
     * Only after this does a package manager query for image/jpeg sends find the photo app.
     */
    private void addInstagram() {
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.share.ShareHandler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), instagram);
    }

    /**
     * Clicks the item at that position in the most recent alert dialog and returns the next
     * activity started, or null if none was.
     */
    private Intent pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    /* Both picture shares in one test: FileProvider caches its roots across Robolectric's per-test folders. */
    @Test
    public void emailAndInstagramShareTheDownloadedPictureThroughTheFileProvider() throws Exception {
        // Empties FileProvider's static map by reflection before the share, so the authority
        // resolves roots under this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Drops dialogs left from earlier tests, so the wait below sees only this share's dialog.
        ShadowDialog.reset();
        new ShareItem(activity).ShareDownloadImage("Morning Light", "", "https://www.media-host.example/images/share.png");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Item 0 is email: the started activity is a chooser wrapping the send intent.
        Intent chooser = pick(0);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Morning Light", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri picture = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorrolor.fileprovider", picture.getAuthority());

        // The app is registered only after the first pick. Item 4 must then send the same content
        // URI the email carried.
        addInstagram();
        Intent share = pick(4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutAPictureOrAppsTheSharesFallBackToMessagesAndTheWeb() {
        ShareItem share = new ShareItem(activity);
        // With a null picture address, items 1 to 3 fall back to a text message and two web share
        // pages carrying the app link.
        share.Share("Morning Light", "", null);
        Intent sms = pick(1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("Morning Light \nhttp://apps.example/lorrolor", sms.getStringExtra("sms_body"));

        Intent twitter = pick(2);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getDataString(), twitter.getDataString().startsWith("http://twitter.com/share?"));

        Intent facebook = pick(3);
        assertTrue(facebook.getDataString().startsWith("http://www.facebook.com/sharer.php?u=http%3A%2F%2Fapps.example%2Florrolor"));

        // With no picture, item 4 opens a second alert instead of starting an activity.
        AlertDialog shareDialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(shareDialog).clickOnItem(4);
        assertEquals("No Image To Share", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aSharedPostsCaptionArtistAndSongMakeItsText() {
        ShareItem share = new ShareItem(activity);
        share.setArtist("Lorrolor");
        share.setSong("Morning Light");
        // "__CAPTION__" is replaced with the artist and song joined by a dash, giving "Listening
        // to Lorrolor - Morning Light".
        share.setCustomCaption("Listening to __CAPTION__", "50");
        // An empty picture address means no download to wait for, so the dialog exists right after
        // this call.
        share.ShareDownloadImage("Morning Light", "", "");
        assertEquals("Listening to Lorrolor - Morning Light", pick(1).getStringExtra("sms_body"));
    }

    @Test
    public void anUntitledPictureWithPrintedDetailsSharesToInstagram() {
        // With the print-details flag on and a null title, the picture share must still reach the
        // photo app.
        OwnerStrings.set(R.string.sharePrintDetails, "Y");
        new ShareItem(activity).ShareDownloadImage(null, "", "https://www.media-host.example/images/share.png");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        addInstagram();
        assertEquals("com.instagram.android", pick(4).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
    }
}
