/*
 * Lays out two children itself: the content on top and a bottom panel whose size and position
 * follow a three-value PanelState. An expanded panel is measured to the full height, and a hidden
 * one is laid out just below the bottom edge. The touch code only expands: an upward drag past the
 * touch slop that begins on the collapsed panel calls setPanelState, which requests a layout and
 * tells the listener.
 */
package com.lorrolor.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/* Child 0 is the main content; child 1 is a panel at the bottom, below the content, that the user slides up to expand. */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED, COLLAPSED, HIDDEN
	}

	public interface PanelSlideListener {
		void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
	}

	/**
	 * Starts hidden, so the panel stays off-screen until a state is set.
	 */
	private PanelState panelState = PanelState.HIDDEN;
	private PanelSlideListener panelSlideListener;
	private final int touchSlop;
	private float downY;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The distance a finger may move before the motion counts as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		panelSlideListener = listener;
	}

	public PanelState getPanelState() {
		return panelState;
	}

	public void setPanelState(PanelState state) {
		// Setting the current state again does nothing and sends no callback.
		if (state == panelState) return;
		PanelState previous = panelState;
		panelState = state;
		requestLayout();
		// The listener is told only when a panel child exists.
		if (panelSlideListener != null && getChildCount() > 1) {
			panelSlideListener.onPanelStateChanged(getChildAt(1), previous, state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		int panelHeight = 0;
		if (getChildCount() > 1) {
			View panel = getChildAt(1);
			panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), panelState == PanelState.EXPANDED
					? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : getChildMeasureSpec(heightMeasureSpec, 0, panel.getLayoutParams().height));
			// Only a collapsed panel takes space from the content. With a height of 1000 and a
			// 60-pixel panel, the content gets 940; when the panel is hidden or expanded, the
			// content keeps all 1000.
			if (panelState == PanelState.COLLAPSED) panelHeight = panel.getMeasuredHeight();
		}
		if (getChildCount() > 0) {
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height - panelHeight, MeasureSpec.EXACTLY));
		}
	}

	// The content fills the space above the panel; a hidden panel sits below the bottom edge
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		if (getChildCount() > 0) {
			View content = getChildAt(0);
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		}
		if (getChildCount() > 1) {
			View panel = getChildAt(1);
			// A hidden panel's top sits at the bottom edge. Otherwise its bottom meets the
			// layout's bottom, which puts a full-height expanded panel at top 0.
			int top = panelState == PanelState.HIDDEN ? height : height - panel.getMeasuredHeight();
			panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
		}
	}

	// An upward drag that starts on the collapsed panel expands it
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (panelState != PanelState.COLLAPSED || getChildCount() < 2) return false;
		View panel = getChildAt(1);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				return false;
			case MotionEvent.ACTION_MOVE:
				// The gesture is taken from the children only after a down on the panel and an
				// upward move past the slop, so taps still reach the panel's children.
				return downY >= panel.getTop() && downY - ev.getY() > touchSlop;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			// Claims the gesture only when the down lands on a collapsed panel, so other touches
			// fall through.
			return panelState == PanelState.COLLAPSED && getChildCount() > 1 && downY >= getChildAt(1).getTop();
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && panelState == PanelState.COLLAPSED && downY - ev.getY() > touchSlop) {
			// After this, the state is EXPANDED, so later moves in the gesture do nothing more.
			setPanelState(PanelState.EXPANDED);
		}
		return true;
	}
}
