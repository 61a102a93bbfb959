package com.lorrolor.photo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;

import java.util.Timer;
import java.util.TimerTask;

/* The slider's pager: can turn its pages by itself every few seconds, on the activity's UI thread. */
public class ExtendedViewPager extends ViewPager {

    private BVActivity activity;
    private int autoScrollSecs;
    private Timer timer;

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
        if (activity == null || timer != null)
            return;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getAdapter() != null && getAdapter().getCount() > 0)
                            setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
                    }
                });
            }
        }, autoScrollSecs * 1000L, autoScrollSecs * 1000L);
    }

    public void stopAutoscroll() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
