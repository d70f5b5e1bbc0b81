/*
 * Routes the sidebar's touches to a gesture detector built around a SidebarGestureListener that
 * holds this bar, so the listener can read and set the swipe offset and left/right flags through
 * the public accessors; those values last for one gesture and are cleared when the finger lifts.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ButtonSideBar extends LinearLayout {

	private MainActivity activity;
	private StreamView streamView;
	private float swipeOffset;
	private Boolean leftSwipe = false;
	private Boolean rightSwipe = false;
	private GestureDetector gestureDetector;
	private RelativeLayout.LayoutParams swipeAreaParams;

	public ButtonSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before the first touch, since onTouchEvent looks up the swipe area through the
	 * activity.
	 */
	public final void setViews(MainActivity activity, StreamView view) {
		this.activity = activity;
		this.streamView = view;
	}

	public final MainActivity getActivity() {
		return activity;
	}

	public final StreamView getStreamView() {
		return streamView;
	}

	public final void setStreamView(StreamView s) {
		streamView = s;
	}

	public final float getSwipeOffset() {
		return swipeOffset;
	}

	public final void setSwipeOffset(float offset) {
		swipeOffset = offset;
	}

	public final Boolean getLeftSwipe() {
		return leftSwipe;
	}

	public final void setLeftSwipe(Boolean swipe) {
		leftSwipe = swipe;
	}

	public final Boolean getRightSwipe() {
		return rightSwipe;
	}

	public final void setRightSwipe(Boolean swipe) {
		rightSwipe = swipe;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(new SidebarGestureListener(this));
		}
		// The params are fetched once and cached; the cast assumes the swipe area sits in a
		// RelativeLayout.
		if (swipeAreaParams == null) {
			swipeAreaParams = (RelativeLayout.LayoutParams) activity.findViewById(R.id.swipe_area).getLayoutParams();
		}

		gestureDetector.onTouchEvent(event);
		// The reset comes after the detector has seen the up event, so the listener can still read
		// this gesture's swipe state.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			swipeOffset = 0;
			leftSwipe = rightSwipe = false;
		}
		// Returning true for every event, the down included, keeps the rest of the gesture coming
		// to this view.
		return true;
	}
}
