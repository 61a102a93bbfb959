package com.lorrolor;

import android.os.Bundle;
import android.view.MenuItem;

/* The blogs of one category: the extras categoryid and categorytext (MoreFragment's blog rows), else the category picked in CategoriesFragment. */
public class BlogsActivity extends BVActivity {
	private BlogsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sCategoryID = getIntent().getStringExtra("categoryid");
		String sCategory = getIntent().getStringExtra("categorytext");
		if (sCategoryID == null) {
			com.lorrolor.categories.FeedAccount categories = com.lorrolor.categories.FeedAccount.getInstance();
			sCategoryID = categories.getItemIDArray()[categories.getSelectionIndex()];
			sCategory = categories.getTitleArray()[categories.getSelectionIndex()];
		}
		fragment = new BlogsFragment(false);
		fragment.setCategoryId(sCategoryID);
		fragment.setCategory(sCategory);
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
