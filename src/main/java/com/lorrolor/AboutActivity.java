/*
 * Hosts an AboutFragment under the toolbar and, once the screen is laid out, calls its
 * onPageSelected to set the title and log the visit.
 */
package com.lorrolor;

import android.os.Bundle;

/* MoreFragment's About row. */
public class AboutActivity extends BVActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AboutFragment fragment = new AboutFragment();
		setContentFragment(fragment, fragment::onPageSelected);
	}
}
