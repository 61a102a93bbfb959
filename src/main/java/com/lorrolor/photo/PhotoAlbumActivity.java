/*
 * Pages through the photos of the album picked in the gallery, reading the album list and the
 * index from the photo FeedAccount singleton once in onCreate. Each page is built in code: the
 * photo scaled to fit, with a centred spinner, and the full-size image fetched by
 * DownloadImageTask. The title text under the pager follows the selected page.
 */
package com.lorrolor.photo;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

/* Shows the photos of the album picked in the gallery (FeedAccount's current album), one a page, with
   the photo's title. */
public class PhotoAlbumActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	private Album album;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_album);

		Toolbar toolBar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The list and the index must be set before this screen starts; a null list or an index
		// past its end throws here.
		album = FeedAccount.getInstance().getAlbums().get(FeedAccount.getInstance().getCurrentAlbumIndex());
		getSupportActionBar().setTitle(album.albumName);

		titleTextView = findViewById(R.id.titleTextView);
		ViewPager pagerView = findViewById(R.id.pagerView);
		pagerView.setAdapter(new PhotoPagerAdapter());
		pagerView.addOnPageChangeListener(this);
		// ViewPager does not report its first page when the adapter is set, so the first title is
		// set by hand.
		onPageSelected(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item counts as handled, so none reaches the superclass.
		return true;
	}

	@Override
	public void onPageSelected(int position) {
		// Guards an empty album, where page 0 is still selected by hand in onCreate.
		if (position < album.photoList.size()) {
			titleTextView.setText(album.photoList.get(position).photoTitle);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return album.photoList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = new RelativeLayout(container.getContext());
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			ImageView img = new ImageView(container.getContext());
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layout.addView(img, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			ProgressBar progressBar = new ProgressBar(container.getContext());
			progressBar.setId(R.id.progressBar);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(progressBar, params);

			// Each page starts its own download when ViewPager creates it, so a page destroyed and
			// then swiped back to fetches its photo again.
			new DownloadImageTask(img).execute(album.photoList.get(position).getPhotoURL());
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the layout itself as the page's key.
			return view == object;
		}
	}
}
