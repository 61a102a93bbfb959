package com.lorrolor.photo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;

/* A ViewPager that can move on to its next page by itself every few seconds (back to the first after
   the last) while its activity runs. */
public class ExtendedViewPager extends ViewPager {
	private BVActivity activity;
	private int autoScrollSecs = 0;
	private boolean bAutoscrolling = false;

	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			if (!bAutoscrolling || activity == null || activity.isFinishing()) {
				return;
			}
			if (getAdapter() != null && getAdapter().getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
			}
			postDelayed(this, autoScrollSecs * 1000L);
		}
	};

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableAutoScroll(BVActivity activity, int secs) {
		this.activity = activity;
		this.autoScrollSecs = secs;
		startAutoscroll();
	}

	public void startAutoscroll() {
		if (activity == null || bAutoscrolling) {
			return;
		}
		bAutoscrolling = true;
		postDelayed(nextPage, autoScrollSecs * 1000L);
	}

	public void stopAutoscroll() {
		bAutoscrolling = false;
		removeCallbacks(nextPage);
	}
}
