package com.lorrolor.video;

import android.os.Bundle;
import android.view.MenuItem;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the videos of the channel picked in the channel list, or of the owner's playlist (MoreFragment's Videos row). */
public class YoutubeListActivity extends BVActivity {
	private YoutubeListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new YoutubeListFragment();
		setContentFragment(fragment);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		fragment.onPageSelected();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the channel: the videos tab and the Videos row show the owner's playlist again
		if (isFinishing()) {
			FeedAccount.getInstance().setChannelID("");
			FeedAccount.getInstance().setChannelName("");
			FeedAccount.getInstance().setShowHeader(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
