/*
 * Runs the launcher with owner strings that put tabs 2 and 3 behind a login, then checks the tab
 * names the activity keeps in its own field. A login through the login tab, or a Login row stored
 * before start, swaps the login tab for the gated tabs. Logout through the menu brings the login
 * tab back. start() holds back the stored-login check until the first pager adapter is recorded,
 * since that check replaces the adapter.
 */
package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.MainActivity;
import com.lorrolor.OwnerStrings;
import com.lorrolor.R;
import com.lorrolor.TestSupport;
import com.lorrolor.radio.RadioFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerStrings.class)
public class LoginFragmentTest {
    /**
     * Set by start(); the helpers below read views and tab names from it.
     */
    private MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @After
    public void forget() {
        OwnerStrings.reset();
    }

    private List<String> tabs() {
        // Read by reflection from the activity's field.
        return ReflectionHelpers.getField(main, "aTabNames");
    }

    private void login(String username, String password) {
        ((EditText) main.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) main.findViewById(R.id.txtPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
    }

    /* Starts the app with tabs 2 and 3 behind a login, and waits for its check of a stored login to lay the tabs out. */
    private ActivityController<MainActivity> start() {
        OwnerStrings.set(R.string.loginRequired, "Y");
        OwnerStrings.set(R.string.loginRequiredTabs, "2,3");
        // the check runs only once the first tabs are seen: setup() may move the clock past its delay
        List<Runnable> held = new ArrayList<>();
        // Async tasks queued during setup are captured instead of run. Once the first adapter is
        // recorded they go to the serial executor, so the adapter change awaited below comes from
        // them.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewPager pager = main.findViewById(R.id.pager);
        PagerAdapter first = pager.getAdapter();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        // Each poll also advances the looper clock by 100 ms, so the check's delayed work can run.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pager.getAdapter() != first;
        });
        return controller;
    }

    @Test
    public void theGatedTabsAppearAfterALoginThroughTheLoginTabAndGoOnLogout() {
        ActivityController<MainActivity> controller = start();
        // Before any login, one login tab stands in place of the two gated tabs.
        assertEquals(Arrays.asList("blogs", "login", "videos", "more"), tabs());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // A wrong password shows an alert and leaves both the tabs and the login button as they
        // were.
        login("ann", "wrong");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid Username/Password. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Arrays.asList("blogs", "login", "videos", "more"), tabs());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());

        login("ann", "annpass");
        // The correct password replaces the login tab with the radio and music grid tabs, five
        // tabs in all.
        TestSupport.await(() -> tabs().size() == 5);
        assertEquals(Arrays.asList("blogs", "radio", "musicgrid", "videos", "more"), tabs());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // A FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the page
        // at position 1 must now be a radio fragment with its view built.
        Fragment radio = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        assertTrue(String.valueOf(radio), radio instanceof RadioFragment && radio.getView() != null);

        // Calls the menu handler directly; the tabs are checked at once, with no wait.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.logoutButtonMenu));
        assertEquals(Arrays.asList("blogs", "login", "videos", "more"), tabs());
        controller.pause().stop().destroy();
    }

    @Test
    public void aLoginStoredEarlierOpensTheGatedTabsAtTheStart() {
        // Seeds the Login table in the app database before start, so the delayed check finds a
        // login and lays out the gated tabs with no login step.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(RuntimeEnvironment.getApplication().getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
        db.execSQL("INSERT INTO Login VALUES('1', '501', 'ann', 'annpass', 'tok-1')");
        db.close();
        ActivityController<MainActivity> controller = start();
        assertEquals(Arrays.asList("blogs", "radio", "musicgrid", "videos", "more"), tabs());
        controller.pause().stop().destroy();
    }
}
