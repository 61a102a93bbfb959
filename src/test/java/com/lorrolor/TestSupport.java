/*
 * Keeps each launcher activity started through startMainActivity() in a static list, so
 * closeMainActivities() can pause, stop and destroy them all in one call and then empty the list.
 * await() is the polling wait the tests use for work that finishes on other threads.
 */
package com.lorrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a background job has handed back its result. */
public final class TestSupport {
    /**
     * Static, so it outlives a single test; only closeMainActivities() empties it.
     */
    private static final List<ActivityController<MainActivity>> OPEN = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts the launcher activity as the launcher does; closeMainActivities() ends it after the test. */
    public static MainActivity startMainActivity(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        OPEN.add(main);
        return main.get();
    }

    public static void closeMainActivities() {
        for (ActivityController<MainActivity> main : OPEN)
            main.pause().stop().destroy();
        OPEN.clear();
    }

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Each round runs queued main-looper tasks, then sleeps 20 ms so background threads can
        // post more; the loop gives up after 20 s.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle and check, so a condition met during the last sleep still passes and a
        // timeout fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
