/*
 * Shows the links list on a screen of its own, giving setContentFragment the fragment and its
 * onPageSelected.
 */
package com.lorrolor;

import android.os.Bundle;

/* MoreFragment's Links row. */
public class LinksActivity extends BVActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinksFragment fragment = new LinksFragment();
		setContentFragment(fragment, fragment::onPageSelected);
	}
}
