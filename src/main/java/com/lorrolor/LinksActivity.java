package com.lorrolor;

import android.os.Bundle;
import android.view.MenuItem;

/* MoreFragment's Links row. */
public class LinksActivity extends BVActivity {
	private LinksFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new LinksFragment();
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
