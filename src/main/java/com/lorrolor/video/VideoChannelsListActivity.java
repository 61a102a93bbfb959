package com.lorrolor.video;

import android.os.Bundle;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the owner's video channels (MoreFragment's video list row). */
public class VideoChannelsListActivity extends BVActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoChannelsListFragment fragment = new VideoChannelsListFragment();
		setContentFragment(fragment, fragment::onPageSelected);
	}
}
