package com.selvirex.RayControl;

import android.graphics.PixelFormat;

/*
 * Calling surfaceChanged with fake params to make both mediaplayer
 * and the canvas redraw
 */
public final class SurfaceRefresher implements Runnable {

	final StreamView streamView;
	
	public SurfaceRefresher(StreamView streamView) {
		this.streamView = streamView;
	}
	
	public void run() {
	// Passes the view's current size straight through, so it should run after the view has been
	// laid out.
	streamView.surfaceChanged(streamView.getHolder() , PixelFormat.RGB_565, streamView.getWidth(), streamView.getHeight());
}
}
