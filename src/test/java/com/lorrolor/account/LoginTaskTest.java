/*
 * Drives LoginTask against a content server started locally under Robolectric and checks both what
 * the delegate reports and what ends up in the app's SQLite Login table. Each login call clears
 * success, runs the task on the login URL string resource, and waits until the delegate has set
 * success; storedLogins then reads the stored row for loginId 1. Within one test method the row
 * carries over from step to step: a good login stores it, a stored-login task reuses it, and
 * logout removes it.
 */
package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrolor.R;
import com.lorrolor.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
    private Activity activity;
    /**
     * Boxed so that null can mean the delegate has not answered yet; login sets it back to null
     * before every run.
     */
    private Boolean success;
    private String message;

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void login(LoginTask task) {
        // Without this reset, the value left by the previous login would satisfy the wait below at
        // once, and the asserts would read a stale answer.
        success = null;
        task.execute(activity.getString(R.string.loginUrl));
        TestSupport.await(() -> success != null);
    }

    private LoginTask.LoginTaskDelegate delegate() {
        return (bSuccess, sMessage) -> {
            // The message is written before success, the field login waits on.
            message = sMessage;
            success = bSuccess;
        };
    }

    private int storedLogins() {
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        // Created if absent, so the query works before any login has stored a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
        // Only loginId 1 is read. When the row exists, its user id, username and non-empty token
        // are checked, and the password column must be null; the count returned is 0 or 1.
        try (Cursor c = db.rawQuery("SELECT userId, username, token, password FROM Login WHERE loginId = '1'", null)) {
            if (c.moveToNext()) {
                assertEquals("501", c.getString(0));
                assertEquals("ann", c.getString(1));
                assertFalse(c.getString(2).isEmpty());
                assertNull("the password is not stored", c.getString(3));
            }
            return c.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void aGoodLoginIsStoredReusedAndClearedByLogout() {
        login(new LoginTask(activity, delegate(), "ann", "annpass"));
        assertTrue(success);
        assertEquals(1, storedLogins());

        // With a row stored, the constructor taking true succeeds with no username or password.
        login(new LoginTask(activity, delegate(), true));
        assertTrue(success);

        new LoginTask(activity, delegate(), true).logout();
        assertEquals(0, storedLogins());
        // After logout the same kind of task has no row to use and reports No Login Stored.
        login(new LoginTask(activity, delegate(), true));
        assertFalse(success);
        assertEquals("No Login Stored", message);
    }

    @Test
    public void aWrongPasswordOrAMissingFieldIsRefused() {
        login(new LoginTask(activity, delegate(), "ann", "wrong"));
        assertFalse(success);
        assertEquals("Invalid Username/Password. Please try again", message);
        // A refused login leaves no row behind.
        assertEquals(0, storedLogins());

        // An empty password is refused with its own message.
        login(new LoginTask(activity, delegate(), "ann", ""));
        assertFalse(success);
        assertEquals("Please enter your password", message);
    }
}
