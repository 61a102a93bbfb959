/*
 * Opens the song request screen: it picks the mini-player layout when the bMiniPlayer string
 * equals "Y" in any case and the plain layout otherwise, sets a toolbar with an up arrow, and on a
 * fresh start adds SongRequestFragment to the content frame.
 */
package com.lorrolor.sr;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/* The song request form (MainActivity's Song Requests menu item). */
public class SongRequestActivity extends BVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SongRequestFragment puts its confirmation in view 1996 with the mini player, else in R.id.mainFrame
        int frameId = R.id.mainFrame;
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingPaneLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            View content = getLayoutInflater().inflate(R.layout.activity_song_request, slidingPaneLayout, false);
            frameId = 1996;
            // The new id has to match frameId, because frameId is the container the transaction
            // below adds into; the inflated content then goes in at index 0 of the sliding layout.
            content.findViewById(R.id.mainFrame).setId(frameId);
            slidingPaneLayout.addView(content, 0);

            initMiniPlayer();
        } else {
            setContentView(R.layout.activity_song_request);
        }

        Toolbar toolBar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Song Requests");

        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(frameId, SongRequestFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
