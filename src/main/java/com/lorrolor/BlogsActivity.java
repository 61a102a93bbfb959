package com.lorrolor;

import android.os.Bundle;

/* The blogs of one category: the extras categoryid and categorytext (MoreFragment's blog rows), else the category picked in CategoriesFragment. */
public class BlogsActivity extends BVActivity {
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
		BlogsFragment fragment = new BlogsFragment(false);
		fragment.setCategoryId(sCategoryID);
		fragment.setCategory(sCategory);
		setContentFragment(fragment, fragment::onPageSelected);
	}
}
