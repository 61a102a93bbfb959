package com.lorrolor.video;

import android.os.Bundle;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the videos of the channel picked in the channel list, or of the owner's playlist (MoreFragment's Videos row). */
public class YoutubeListActivity extends BVActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YoutubeListFragment fragment = new YoutubeListFragment();
		setContentFragment(fragment, fragment::onPageSelected);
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
}
