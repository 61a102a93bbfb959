package com.lorrolor.photo;

import android.os.Bundle;
import android.view.MenuItem;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the owner's photo albums (MoreFragment's Photos row). */
public class PhotoGalleryActivity extends BVActivity {
	private PhotoGalleryFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new PhotoGalleryFragment();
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
