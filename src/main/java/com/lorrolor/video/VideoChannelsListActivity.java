package com.lorrolor.video;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/* Shows the owner's video channels (MoreFragment's video list row). */
public class VideoChannelsListActivity extends BVActivity {
	private VideoChannelsListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout slidingPaneLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			View content = getLayoutInflater().inflate(R.layout.fragment_activity, slidingPaneLayout, false);
			slidingPaneLayout.addView(content, 0);
		} else {
			setContentView(R.layout.fragment_activity);
		}

		Toolbar toolBar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			initMiniPlayer();
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null
					&& MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}

		fragment = new VideoChannelsListFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		fragment.onPageSelected();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
