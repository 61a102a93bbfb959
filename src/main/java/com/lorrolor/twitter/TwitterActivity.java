/*
 * Hosts one TwitterFragment under a toolbar with an up arrow, inside the mini-player layout when
 * bMiniPlayer is "Y" in any case, else inside the plain layout; the fragment is attached in
 * onCreate and told in onPostCreate that its page is selected.
 */
package com.lorrolor.twitter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/* The owner's Twitter timeline on a screen of its own (MoreFragment's Twitter row). */
public class TwitterActivity extends BVActivity {
	/**
	 * Created with the activity, so the instance replaced into twitterFrame is the same one that
	 * later gets onPageSelected.
	 */
	private final TwitterFragment twitterFragment = new TwitterFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout slidingPaneLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			View content = getLayoutInflater().inflate(R.layout.activity_twitter, slidingPaneLayout, false);
			content.setId(1996);
			slidingPaneLayout.addView(content, 0);

			initMiniPlayer();
		} else {
			setContentView(R.layout.activity_twitter);
		}

		Toolbar toolBar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// commitNow attaches the fragment before onPostCreate calls it; replace also drops a copy
		// that the fragment manager restored after recreation, so the field's instance is the one
		// shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.twitterFrame, twitterFragment).commitNow();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the fragment's views exist from onStart on: load the timeline as MainActivity does when the tab is selected
		twitterFragment.onPageSelected();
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
