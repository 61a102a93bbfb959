/*
 * Hosts a PhotoGalleryFragment as the screen's content and hands the fragment's onPageSelected to
 * BVActivity as its callback.
 */
package com.lorrolor.photo;

import android.os.Bundle;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* Shows the owner's photo albums (MoreFragment's Photos row). */
public class PhotoGalleryActivity extends BVActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PhotoGalleryFragment fragment = new PhotoGalleryFragment();
		setContentFragment(fragment, fragment::onPageSelected);
	}
}
