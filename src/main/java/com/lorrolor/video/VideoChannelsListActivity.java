package com.lorrolor.video;

import android.os.Bundle;
import android.view.MenuItem;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the owner's video channels (MoreFragment's video list row). */
public class VideoChannelsListActivity extends BVActivity {
	private VideoChannelsListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new VideoChannelsListFragment();
		setContentFragment(fragment);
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
