/*
 * Turns pinch gestures into zoom and offset settings on a StreamView, keeping a running scale
 * across gestures.
 */
package com.selvirex.RayControl;

import android.view.ScaleGestureDetector;

/**
	* Pinch-zoom listener for a {@link StreamView}
	*/

	final class StreamScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Basic constructor
		 * 
		 * @param view
		 *            the current streamViiew
		 */

		public StreamScaleListener(StreamView view) {
			super();
			streamView = view;
		}

		@Override
		public final boolean onScale(ScaleGestureDetector detector) {
			currentScale *= detector.getScaleFactor();
			// Clamped to 1 to 2, e.g. 1.8 times a factor of 1.25 is 2.25 and becomes 2.
			currentScale = Math.max(1f, Math.min(currentScale, 2.0f));

			// The offset grows with the extra zoom at the focus point: focus x 300 at scale 1.5
			// gives 150.
			int sX = (int) (detector.getFocusX() * (currentScale - 1f));
			int sY = (int) (detector.getFocusY() * (currentScale - 1f));

			streamView.setOffsetX(sX);
			streamView.setOffsetY(sY);
			streamView.setZoom(currentScale);

			return true;
		}

		private StreamView streamView;
		private float currentScale = 1.0f;
	}
