/*
 * Robolectric tests for TwitterActivity covering the owner's timeline. The timeline loads in pages
 * as the list is scrolled to its end and can be refreshed; links in a tweet open only after a
 * confirming dialog, and a tweet can be shared or opened from its options dialog. start builds a
 * fresh activity and stores it and its list view in fields the helpers read, so each test calls
 * start before using them. The account comes from the OWNER_TWITTER preference, and the tests also
 * change the static TwitterAPI.twitterUser to make a page fail.
 */
package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
    private TwitterActivity activity;
    private ListView listView;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    private void start() {
        activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        listView = activity.findViewById(R.id.twitterListView);
    }

    /**
     * The adapter is null until the first page arrives, so rows reports zero until then.
     */
    private int rows() {
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }

    private boolean loading() {
        return activity.findViewById(R.id.listProgressBar).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Each call takes the next recorded started activity off the shadow, asserts it is an
     * ACTION_VIEW intent and returns its data as a string.
     */
    private String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void showsTheTimelinePagesOnRefreshesAndSharesOrOpensATweet() {
        start();
        assertEquals("@lorrolor", activity.getSupportActionBar().getTitle());
        // 20 tweets of the first page, with a blank row between two
        TestSupport.await(() -> rows() == 39 && !loading());
        assertEquals("New episode of the Lorrolor show is up now https://www.media-host.example/shows/latest #LorrolorRadio ",
                ((TextView) row(0).findViewById(R.id.tweetTextView)).getText().toString());

        // a page that could not be had, offline or from the server, is asked for again
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Scrolling to the end while offline gives the first dialog. After the network is
        // restored, an unknown account makes the retry fail at the server, which shows a different
        // dialog and must leave the spinner off.
        shadowOf(cm).setActiveNetworkInfo(null);
        listView.setSelection(rows() - 1);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(cm).setActiveNetworkInfo(network);
        // twitterUser is static, so it is set back to lorrolor before the next page is loaded;
        // otherwise it would also stay set for later tests in the same JVM.
        TwitterAPI.twitterUser = "nobody_here";
        listView.setSelection(rows() - 2);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != offline && !loading());
        TwitterAPI.twitterUser = "lorrolor";

        // reaching the end of the list loads the second page, the last 5 tweets
        listView.setSelection(rows() - 1);
        TestSupport.await(() -> rows() == 49);
        assertEquals("Welcome to the official Lorrolor timeline ", ((TextView) row(48).findViewById(R.id.tweetTextView)).getText().toString());

        // a refresh brings the first page again without doubling it
        ((TwitterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.twitterFrame)).onRefresh();
        // loading() is read straight after onRefresh returns, so the progress bar must turn
        // visible synchronously. Afterwards the row count is still 49.
        assertTrue(loading());
        TestSupport.await(() -> !loading());
        assertEquals(49, rows());

        // In the options dialog, item 2 opens the tweet's status URL, item 0 opens a retweet
        // intent with URL-encoded text, and item 1 opens a share URL, of which only the start is
        // checked.
        row(2).findViewById(R.id.optionsButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("https://twitter.com/lorrolor/status/1402999999999999000", openedUrl());

        row(2).findViewById(R.id.optionsButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://twitter.com/intent/tweet?text=RT+%40lorrolor%3A+Thank+you+%40dj_amaru+for+the+guest+mix+last+night%21", openedUrl());

        row(2).findViewById(R.id.optionsButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(openedUrl().startsWith("http://www.facebook.com/sharer.php?u=https%3A%2F%2Ftwitter.com%2Florrolor%2Fstatus%2F1402999999999999000"));
    }

    @Test
    public void hashtagsMentionsAndLinksAskBeforeOpening() {
        start();
        TestSupport.await(() -> rows() > 1 && !loading());
        TextView first = row(0).findViewById(R.id.tweetTextView);
        TextView second = row(2).findViewById(R.id.tweetTextView);

        assertEquals("https://www.twitter.com/hashtag/LorrolorRadio", clickLink(first, "#LorrolorRadio", "Open #LorrolorRadio on Twitter?"));
        assertEquals("https://www.twitter.com/dj_amaru", clickLink(second, "@dj_amaru", "Open @dj_amaru on Twitter?"));
        assertEquals("https://www.media-host.example/shows/latest", clickLink(first, "https://www.media-host.example/shows/latest",
                "Open this link in your browser?\nhttps://www.media-host.example/shows/latest"));
    }

    /**
     * The method finds the first occurrence of link in the text and expects exactly one
     * ClickableSpan over it, ending where the link ends. For example, "#LorrolorRadio" starting at
     * index s must be covered by one span ending at s + 14. It then clicks the span, checks the
     * dialog message, presses the positive button and returns the URL that was opened.
     */
    private String clickLink(TextView textView, String link, String message) {
        Spanned text = (Spanned) textView.getText();
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start + link.length(), text.getSpanEnd(spans[0]));
        spans[0].onClick(textView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the positive button posted to the main looper before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return openedUrl();
    }

    @Test
    public void aTimelineThatCannotBeHadIsReported() {
        // With an account the server cannot serve, the "could not be loaded" message appears and
        // the spinner ends up off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("OWNER_TWITTER", "nobody_here").commit();
        start();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The timeline could not be loaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(loading());
    }

    @Test
    public void anEmptyAccountSettingShowsTheAppsOwnAccount() {
        // An empty OWNER_TWITTER value is not used as the account: the title still shows @lorrolor
        // and the load finishes with no error dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("OWNER_TWITTER", "").commit();
        start();
        assertEquals("@lorrolor", activity.getSupportActionBar().getTitle());
        TestSupport.await(() -> !loading());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewScreenBuildsItsRowsInItsOwnContext() {
        start();
        TestSupport.await(() -> rows() > 1 && !loading());
        // The second start builds a new activity, and assertSame checks that its first row was
        // built with that new activity as its Context rather than the first one.
        start(); // as after a rotation
        TestSupport.await(() -> rows() > 1 && !loading());
        assertSame(activity, row(0).getContext());
    }
}
