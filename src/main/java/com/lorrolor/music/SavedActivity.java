package com.lorrolor.music;

import android.os.Bundle;

import com.lorrolor.BVActivity;

/* The saved songs screen (MainActivity's saved menu): SavedFragment, the downloaded singles and mixtapes. */
public class SavedActivity extends BVActivity {
	private SavedFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new SavedFragment();
		setContentFragment(fragment, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read afresh each time the screen shows: a download may have finished meanwhile
		fragment.onPageSelected();
	}
}
