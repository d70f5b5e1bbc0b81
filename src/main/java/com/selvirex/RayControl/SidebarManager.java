package com.selvirex.RayControl;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Handles everything sidebar related, from the "dimming" of the canvas
 * to the sliding in and out. Also keeps track of the current state.
 */
public final class SidebarManager {

	public int swipeWidth;
	public int sidebarWidth;

	public static float shownScale = 1.0f;
	public static float hiddenScale = 1.0f;
	public static float shownXOffset;
	public static float shownYOffset;
	public static float hiddenXOffset;
	public static float hiddenYOffset;

	private Context context;
	private RelativeLayout sidebarLayout = null;
	private ButtonSideBar swipeArea;

	private ImageView swipeArrow = null;

	private boolean sidebarShown = false;

	public SidebarManager(Context context, RelativeLayout sidebarLayout) {
		this.context = context;
		this.sidebarLayout = sidebarLayout;
		this.swipeArea = sidebarLayout
				.findViewById(R.id.swipe_area);
		this.swipeArrow = sidebarLayout
				.findViewById(R.id.swipe_arrow);

		// set the width of swipe and sidebar widgets
		swipeWidth = (int) context.getResources().getDimension(
				R.dimen.swipe_width);
		// Excludes the shadow. Example: width 300 and shadow 20 give 280.
		sidebarWidth = (int) context.getResources().getDimension(
				R.dimen.sidebar_width)
				- (int) context.getResources().getDimension(
						R.dimen.sidebar_shadow_width);
	}

	/**
	 * Applies one of the previously computed transforms (e.g. sidebar shown) to
	 * the canvas (and should be called after changing the shown state)
	 */
	public void applyCanvasTransform() {
		// Uses the statics last set by computeLayout. Until then both scales are 1 and all offsets
		// are 0.
		MainActivity.setCanvasScale(sidebarShown ? shownScale : hiddenScale);
		MainActivity.setCanvasOffset(sidebarShown ? shownXOffset
				: hiddenXOffset, sidebarShown ? shownYOffset : hiddenYOffset);
	}

	/**
	 * Fits the canvasWidth x canvasHeight canvas into the area left of the sidebar, once for each
	 * state, and centres it. Example: UI 1000x600, sidebar 280, swipe 40, canvas 800x600. The
	 * shown area is 720 wide, and the canvas aspect 1.33 exceeds 1.2, so shownScale is 0.9 with
	 * offsets 0,30.
	 * The hidden scale of 1.2 is clamped to 1, with offsets 80,0.
	 */
	public void computeLayout(int uiWidth, int uiHeight, int canvasWidth,
			int canvasHeight) {

		float sidebarAreaShownWidth = uiWidth - sidebarWidth;
		float sidebarAreaHiddenWidth = uiWidth - swipeWidth;

		hiddenScale = 1;

		// uiHeight and canvasHeight must be nonzero, otherwise the float division yields Infinity
		// or NaN.
		float aspectShown = sidebarAreaShownWidth / uiHeight;

		float aspectCanvas = (float) canvasWidth / canvasHeight;

		if (aspectCanvas > aspectShown) {
			shownScale = sidebarAreaShownWidth / canvasWidth;
			hiddenScale = sidebarAreaHiddenWidth / canvasWidth;
		} else {
			// When height limits the fit, the sidebar width plays no part, so both states share
			// one scale.
			shownScale = uiHeight / (float) canvasHeight;
			hiddenScale = uiHeight / (float) canvasHeight;
		}

		// The hidden state never enlarges the canvas. shownScale is not clamped.
		if (hiddenScale > 1.0f) {
			hiddenScale = 1.0f;
		}

		Log.d("streamer-sidebar", "      scale for shown bar: " + shownScale
				+ ", for hidden: " + hiddenScale);

		// tell it to the streamer
		MainActivity.setInitialCanvasScale(hiddenScale);

		// shown
		shownXOffset = (sidebarAreaShownWidth - (canvasWidth * shownScale)) / 2.0f;
		shownYOffset = (uiHeight - (canvasHeight * shownScale)) / 2.0f;
		Log.d("streamer-sidebar", "      shown: xOffset = " + shownXOffset
				+ " yOffset = " + shownYOffset);

		// hidden
		hiddenXOffset = (sidebarAreaHiddenWidth - (canvasWidth * hiddenScale)) / 2.0f;
		hiddenYOffset = (uiHeight - (canvasHeight * hiddenScale)) / 2.0f;
		Log.d("streamer-sidebar", "      hidden: xOffset = " + hiddenXOffset
				+ " yOffset = " + hiddenYOffset);

	}

	public void setSidebarShown(boolean show) {
		this.sidebarShown = show;
		Log.d("streamer-sidebar", "[setSidebarShown] " + show);
		swipeArrow
				.setImageResource(show ? R.drawable.swipe_arrow_in
						: R.drawable.swipe_arrow_out);
	}

	public void showSidebar() {
		// Does nothing when there is no sidebar layout.
		if (sidebarLayout != null) {
			RelativeLayout.LayoutParams sidebarLayoutParams = (RelativeLayout.LayoutParams) sidebarLayout
					.getLayoutParams();
			setSidebarShown(true);
			swipeArea.setEnabled(true);
			applyCanvasTransform();
			// Recomputed here so the margins are set even if no gesture listener has been created
			// yet.
			SidebarGestureListener.initDimensions(context);
			sidebarLayoutParams.rightMargin = SidebarGestureListener.shownMargin;
			sidebarLayout.setLayoutParams(sidebarLayoutParams);
		}
	}

	public void hideSidebar() {
		if (sidebarLayout != null) {
			RelativeLayout.LayoutParams sidebarLayoutParams = (RelativeLayout.LayoutParams) sidebarLayout
					.getLayoutParams();
			setSidebarShown(false);
			// The swipe area takes input only while the sidebar is shown.
			swipeArea.setEnabled(false);
			applyCanvasTransform();
			SidebarGestureListener.initDimensions(context);
			sidebarLayoutParams.rightMargin = SidebarGestureListener.hiddenMargin;
			sidebarLayout.setLayoutParams(sidebarLayoutParams);
		}
	}
}
