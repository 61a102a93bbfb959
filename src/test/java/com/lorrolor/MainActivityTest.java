package com.lorrolor;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void startsOnTheFirstTabWithTheConfiguredTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        for (int i = 0; i < 5; i++) {
            tabs.getTabAt(i).select();
            TestSupport.await(() -> true);
        }
    }
}
