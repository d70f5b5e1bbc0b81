/*
 * Draws stream frames onto a StreamView from its own maximum-priority thread, in one of two modes
 * chosen by StreamView.useFrameSync. With frame sync it takes FrameBuffers from the view's pool,
 * paces each one by its latency and pauses on underrun. Otherwise it redraws whenever the pool's
 * monitor is notified or two seconds pass. Interrupting the thread ends either loop.
 */
package com.selvirex.RayControl;

import android.graphics.Bitmap;

/**
 * The raychart streaming view renderer who makes sure the stream is kept
 * syncing independently off of incoming frames
 **/

public final class RenderThread extends Thread {

	private StreamView view;

	public RenderThread(StreamView view) {
		super();
		Logger.debug("[ViewThread]");
		this.view = view;
		this.setPriority(Thread.MAX_PRIORITY);
		this.setName("ViewThread");
	}

	private void waitAndRefresh() {
		try {
			while (true) {

				synchronized (view.getFrameBuffer()) {
					// Woken by a notify on the pool, or after two seconds at most, so the view
					// still redraws when no new frames arrive.
					view.getFrameBuffer().wait(2000L);
				}

				view.drawFrame(null);
			}
		} catch (InterruptedException e) {
			Logger.debug("[ViewThread] End");
		}
	}

	@Override
	public void run() {

		if (StreamView.useFrameSync) {

			try {
				ObjectPool bufferPool = this.view.getFrameBuffer();
				boolean underrun = false;
				long beginTime = System.currentTimeMillis();
				while (true) {

					if (underrun) {
						synchronized (bufferPool) {
							// Drawing resumes only when exactly four buffers are queued, and each
							// wait is bounded so a stopped stream is noticed.
							if (bufferPool.size() == 4) {
								Logger.debug("[ViewThread] UNDERRUN ENDS, "
										+ bufferPool.size() + " buffered");
								underrun = false;
							}

							else {
								Logger.warn("[ViewThread] UNDERRUN, "
										+ bufferPool.size() + " buffered");
								bufferPool.wait(2000L);
								if (!this.view.shouldKeepDrawing()) {
									this.view.clearSurface();
									Logger.warn("[ViewThread] UNDERRUN, stop drawing - stream not active.");
									return;
								}
								continue;
							}
						}
					}

					FrameBuffer fb = (FrameBuffer) (bufferPool.peekBack());
					if (fb == null) {
						underrun = true;
						continue;
					}

					long currentTime = System.currentTimeMillis();
					// Each frame is shown its latency after the previous one was drawn: beginTime
					// 1000, latency 40 and now 1030 give a 10 ms sleep, and a negative wait skips
					// the sleep.
					long actualWaitTime = ((beginTime + fb.getLatency()) - currentTime);

					if (actualWaitTime > 0) {
						sleep(actualWaitTime);
					}

					beginTime = System.currentTimeMillis();

					Bitmap bitmap = fb.getBitmap();
					fb.getMode();
					this.view.drawFrame(bitmap);

					// Removed only after drawing, so peekBack returns the same buffer until it has
					// been shown.
					bufferPool.removeBack();
				}
			} catch (InterruptedException e) {
				Logger.debug("[ViewThread] End");
			}

		} else {
			// default drawing mode
			waitAndRefresh();
		}

	}

}
