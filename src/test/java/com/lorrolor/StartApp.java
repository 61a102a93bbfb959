/*
 * Control runs one way: run() drives, settle() lets background loads land, and show() reports on
 * each screen. Tabs are shown in their order on the launcher. Each More row is clicked, and the
 * activity its intent names is built with that intent. Rows whose intent names no component are
 * printed with their action and data and skipped.
 */
package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import contentserver.ContentServer;

/**
 * The host's part of running the app (README, "Run the app"): it starts the content server and the launcher
 * activity under Robolectric, selects each configured tab in turn, opens each row of the More tab, and prints
 * what each screen shows. Each screen is also drawn to target/screens/ where native graphics draws here.
 * Not a test: surefire runs it only when named, `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        ContentServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities the launcher started during setup, so the first More row reads its own
        // intent, not a leftover.
        shadowOf(main).clearNextStartedActivities();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            settle();
            show("tab" + (i + 1), main);
        }
        ListView more = main.findViewById(R.id.moreListView);
        // The null check covers a layout without a More list; only the next started activity of
        // each click is read.
        for (int row = 0; more != null && row < more.getAdapter().getCount(); row++) {
            shadowOf(more).performItemClick(row);
            settle();
            Intent opened = shadowOf(main).getNextStartedActivity();
            // A click may start nothing, or an intent with no component; neither can be built as
            // an activity here.
            if (opened == null || opened.getComponent() == null) {
                System.out.println("== More row " + (row + 1) + " opens " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
                continue;
            }
            // Builds the named class as a real activity with the intent, so its extras reach
            // onCreate; asSubclass throws if the class is not an Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            settle();
            show("more" + (row + 1), screen);
            screen.finish();
        }
    }

    private static void settle() {
        // Calls await with a condition that is already true, over and over for three seconds. Each
        // call idles the main looper once, so results that arrive later still get posted.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end)
            TestSupport.await(() -> true);
    }

    private static void show(String name, Activity screen) {
        // Falls back to the window title when the screen is not an AppCompat activity or has no
        // support action bar.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("== " + name + ": " + screen.getClass().getSimpleName() + " \"" + title + "\"");
        View root = screen.getWindow().getDecorView();
        // For the launcher, only the toolbar and the current page are printed, since the whole
        // decor view would also walk the pages the pager keeps alive beside it.
        if (screen instanceof MainActivity) {
            ViewPager pager = screen.findViewById(R.id.pager);
            print(screen.findViewById(R.id.toolbarCommon));
            print(((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView());
        } else
            print(root);
        try {
            // At least 1×1, so createBitmap accepts a window that was never laid out. Any failure
            // here, including missing native graphics, only prints a note.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, and an empty text
        // prints nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
