/*
 * Robolectric tests for SongRequestActivity that drive the request form. They wait for the project
 * field to fill, type into fields by id and press Submit, then check the confirmation, the field
 * errors, the card widget and what ContentServer kept under "songrequests". The helpers all read
 * views from the activity field, so start, or a test's own build, must set it first. Background
 * work is steered with ShadowPausedAsyncTask.overrideExecutor: jobs are either dropped or
 * collected in a list, so a test can run them after changing the screen or the network.
 */
package com.lorrolor.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.lorrolor.ListviewActivity;
import com.lorrolor.R;
import com.lorrolor.TestSupport;
import com.stripe.android.view.CardInputWidget;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SongRequestActivityTest {
    private SongRequestActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    /**
     * The project field holding text is taken to mean the projects have loaded, so a test's typing
     * and submitting happen after that.
     */
    private void start() {
        activity = Robolectric.buildActivity(SongRequestActivity.class).setup().get();
        TestSupport.await(() -> text(R.id.etProjects).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText replaces the whole content, so calling fill again within one test overwrites the
     * earlier values rather than adding to them.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void fill(String name, String email, String song) {
        type(R.id.etName, name);
        type(R.id.etEmail, email);
        type(R.id.etRequest, song);
    }

    @Test
    public void aRequestToAFreeProjectLandsOnTheServer() throws Exception {
        start();
        assertEquals("Free Requests", text(R.id.etProjects));
        assertEquals("Request a song for tonight's show.", text(R.id.tvTopMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.card_input_widget).getVisibility());

        // The list size before submitting is the index the new request will take. The test
        // therefore reads its own entry even when earlier tests in the class have already added
        // requests.
        int before = ContentServer.kept("songrequests").size();
        fill("Ann Lee", "ann@mail.example", "Morning Light");
        type(R.id.etComments, "For my sister");
        activity.findViewById(R.id.btnSubmit).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.tvConfirmText) != null);

        // For a free project no stripe_token is sent. The name given is also stored under
        // SONG_REQUEST_NAME in the default shared preferences.
        Map<String, String> request = ContentServer.kept("songrequests").get(before);
        assertEquals("1", request.get("projectid"));
        assertEquals("Ann Lee", request.get("name"));
        assertEquals("ann@mail.example", request.get("email"));
        assertEquals("Morning Light", request.get("song"));
        assertEquals("For my sister", request.get("comments"));
        assertEquals("lorrolor-sr-client", request.get("client_key"));
        assertNull(request.get("stripe_token"));
        assertEquals("Morning Light", text(R.id.tvSong));
        assertEquals("Thank you, Ann Lee. Your request for Morning Light was received.", text(R.id.tvConfirmText));
        assertEquals("Ann Lee", PreferenceManager.getDefaultSharedPreferences(activity).getString("SONG_REQUEST_NAME", ""));
    }

    @Test
    public void aPaidProjectTakesACardAndTheDeclinedPaymentIsShown() throws Exception {
        // The merchant preferences are committed to the application's preferences before the
        // activity is built, so they are already in place when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_MERCHANT_NAME", "Lorrolor Radio").putString("OWNER_MERCHANT_KEY", "pk_test_lorrolor").commit();
        start();

        // the project picker: ListviewActivity shows the projects with the current one checked and returns the tapped one
        TextInputLayout projects = activity.findViewById(R.id.tlProjects);
        projects.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // The end icon starts ListviewActivity for a result. The test builds that activity from
        // the captured Intent, taps row 1, and passes its result Intent back with receiveResult,
        // because Robolectric does not deliver results between activities by itself.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ListviewActivity.class.getName(), picker.intent.getComponent().getClassName());
        ListviewActivity list = Robolectric.buildActivity(ListviewActivity.class, picker.intent).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        // Position 0 being checked matches the project shown at start, Free Requests.
        assertEquals(0, listView.getCheckedItemPosition());
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals("Shout-out With Dedication", text(R.id.etProjects));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_input_widget).getVisibility());
        int before = ContentServer.kept("songrequests").size();
        fill("Ann Lee", "ann@mail.example", "Morning Light");
        type(R.id.etAmount, "10");
        CardInputWidget card = activity.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4242424242424242");
        ((EditText) card.getChildAt(1)).setText("12/30");
        ((EditText) card.getChildAt(2)).setText("123");
        activity.findViewById(R.id.btnSubmit).performClick();

        // The decline is shown in a dialog, Submit gets its label back, and the kept list stays at
        // its earlier size, so a declined card sends no request.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Process Payment", shadowOf(dialog).getTitle().toString());
        assertEquals("Your card was declined.", shadowOf(dialog).getMessage().toString());
        assertEquals("Submit", text(R.id.btnSubmit));
        assertEquals(before, ContentServer.kept("songrequests").size());
    }

    @Test
    public void theFormShowsWhatIsMissingOrWrong() {
        start();

        // Each case leaves exactly one field wrong, so the error read afterwards can only come
        // from that field's check.
        fill("", "ann@mail.example", "Morning Light");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter your name", error(R.id.etName));

        fill("Ann Lee", "ann@mail", "Morning Light");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter a valid email address", error(R.id.etEmail));

        fill("Ann Lee", "ann@mail.example", "");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter your request", error(R.id.etRequest));
    }

    @Test
    public void aSubmitWithoutAConnectionCanBeTriedAgain() {
        start();
        fill("Ann Lee", "ann@mail.example", "Morning Light");
        // The active network is saved before being set to null, so the same object can be put back
        // for the retry. While offline, the button keeps its Submit text and the progress bar
        // stays GONE. The second press then reaches the confirmation.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Submit", text(R.id.btnSubmit));
        assertEquals(View.GONE, activity.findViewById(R.id.pbSubmit).getVisibility());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btnSubmit).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.tvConfirmText) != null);
    }

    @Test
    public void anAmountLeftWhileThereAreNoProjectsIsNoError() {
        // Because every job is dropped, the projects task never runs and the project list stays
        // empty for the whole test.
        ShadowPausedAsyncTask.overrideExecutor(job -> { }); // the projects never arrive, as when their feed fails
        activity = Robolectric.buildActivity(SongRequestActivity.class).setup().get();
        type(R.id.etAmount, "10");
        // Focusing etAmount and then etName takes focus away from the amount field. With no
        // projects loaded, the test expects that to set no error on it.
        activity.findViewById(R.id.etAmount).requestFocus();
        activity.findViewById(R.id.etName).requestFocus();
        assertNull(error(R.id.etAmount));
    }

    @Test
    public void aResultThatArrivesAfterTheFormIsGoneIsDropped() {
        start();
        fill("Ann Lee", "ann@mail.example", "Morning Light");
        List<Runnable> posts = new ArrayList<>();
        // The submit's job is collected rather than run, so exactly one job is queued and the test
        // decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(posts::add);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(1, posts.size());

        // the form's view is destroyed while the activity stays, and the post then finds no connection
        activity.getSupportFragmentManager().beginTransaction().detach(activity.getSupportFragmentManager().getFragments().get(0)).commitNow();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        posts.get(0).run();
        shadowOf(Looper.getMainLooper()).idle(); // hands "No Internet Connection" to the form without a view
    }
}
