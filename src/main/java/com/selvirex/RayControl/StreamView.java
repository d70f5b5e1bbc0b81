package com.selvirex.RayControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Extends {@link SurfaceView} to handle display of streamed image on selvirex
 * displays
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Evaluated once at class load; fast devices skip frame buffering and only wake the render
	 * thread.
	 */
	public static final boolean useFrameSync = Benchmarking.isSlowDevice();

	private Bitmap bitmap;
	/**
	 * Created in prepareForStreaming and released in surfaceDestroyed, both under this view's
	 * lock, the same lock onFrameReady runs under.
	 */
	private ObjectPool frameBuffer; // where frames are buffered

	private int offsetX;

	private int offsetY;

	private float zoom = 1.0f;

	private MainActivity activity;

	private RenderThread streamThread;

	private long lastFrameTime;

	private int swipeWidth;

	private int bitmapDensity = DisplayMetrics.DENSITY_DEFAULT;

	private double scaledWidth;

	private double scaledHeight;

	private StreamViewTouchListener touchListener;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	/**
	 * Instantiates a new StreamView
	 * 
	 * @param context
	 * @param attrs
	 */
	public StreamView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scaleDetector = new ScaleGestureDetector(context,
				new StreamScaleListener(this));
	}

	/**
	 * Instantiates a new StreamView with the given bitmap as a skin
	 * 
	 * @param a
	 *            the given {@link MainActivity} instance
	 * @param mBitmap
	 *            the given skin bitmap mBitmap
	 */

	public StreamView(MainActivity a, Bitmap mBitmap) {
		super(a);
		swipeWidth = a.getResources().getDimensionPixelSize(R.dimen.swipe_width);

		if (mBitmap == null) {
			throw new IllegalArgumentException("Bitmap cannot be null.");
		}

		activity = a;
		bitmap = mBitmap;
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		scaleDetector = new ScaleGestureDetector(a, new StreamScaleListener(this));

	}

	/**
	 * Clears the canvas
	 */

	public final void clearSurface() {
		SurfaceHolder holder = getHolder();
		if (null == holder) {
			return;
		}

		Canvas canvas = holder.lockCanvas();
		if (null == canvas) {
			return;
		}
		canvas.drawARGB(255, 0, 0, 0);
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Sets the zoom level of the view when using pinch zoom
	 * 
	 * @param level
	 *            the zoom level
	 */

	public final void setZoom(float level) {
		zoom = level;
	}

	/**
	 * Set the x offset when zooming in or out.
	 * 
	 * @param x
	 *            the offset distance
	 */
	public final void setOffsetX(int x) {
		offsetX = x;
	}

	/**
	 * Fills buffer with incoming frames and triggers rendering.
	 * 
	 * Render synchronization is implemented here to match frame rate to mRender
	 * speed.
	 * 
	 * @param value
	 *            timestamp value of the incoming frame
	 * @param index
	 *            sequence number of frame
	 */

	public final synchronized void onFrameReady(long value, int index) {
		// Frames arriving before prepareForStreaming or after surfaceDestroyed are ignored.
		if (frameBuffer == null){
			return;
		}

		if (useFrameSync) {
			// The first frame gets latency 0; after that latency is the gap to the previous frame,
			// e.g. 1040 - 1000 = 40.
			if (lastFrameTime == 0) {
				lastFrameTime = value;
			}
			if (streamThread == null || !streamThread.isAlive()) {
				Logger.warn("[frameReady] view thread not ready!");
			} else {
				// A free buffer is filled and taken out of the pool; if none is free the frame is
				// dropped.
				FrameBuffer fb = (FrameBuffer) frameBuffer.peekFront();
				if (fb != null) {
					fb.updateBitmap(bitmap);
					fb.setLatency(value - lastFrameTime);
					fb.setMode(index);

					frameBuffer.removeFront();
					// notify needs the pool's monitor, the one the render thread waits on.
					synchronized (frameBuffer) {
						// notify view thread wake up
						frameBuffer.notify();
					}
				} else {
					Logger.warn("[frameReady] buffer full, cannot add frame " + index);
				}
			}
			// Updated even when the frame is dropped, so latency always counts from the last
			// arrival.
			lastFrameTime = value;
		} else {
			// if too fast, just don't care about frame queue
			synchronized (frameBuffer) {
				// notify view thread wake up
				frameBuffer.notify();
			}
		}
	}

	/**
	 * Set the current skin bitmap
	 * 
	 * @param tmpBmp
	 *            the given bitmap
	 */

	public final void setBitmap(Bitmap tmpBmp) {
		if (tmpBmp == null) {
			throw new IllegalArgumentException("Bitmap cannot be null.");
		}
		bitmap = tmpBmp;
	}

	/**
	 * Performs the initial setup of a StreamView
	 * 
	 * @param a
	 *            the current {@link MainActivity}
	 */

	public final void setActivity(MainActivity a) {
		activity = a;
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
	}

	/**
	 * Initializes the frame buffer and starts the {@link RenderThread}
	 */

	public final void prepareForStreaming() {
		Logger.debug("streamer-view", "[prepareForStreaming]");

		synchronized (this) {
      // Runs on every call; the pool itself is created only once and lasts until surfaceDestroyed.
      FrameBuffer.allocatePixelBuffer();
      if (frameBuffer == null) {
				frameBuffer = new ObjectPool(
						new FrameBufferFactory());
				Logger.debug("streamer-view", "  frames initialized");
			}
		}
		// A new render thread starts only if none is running, so repeated calls never run two.
		if (streamThread == null || !streamThread.isAlive()) {
			streamThread = new RenderThread(this);
			streamThread.start();
		}

		this.post(new SurfaceRefresher(this));
	}

	public final void setOffsetY(int y) {
		offsetY = y;
	}

	/**
	 * Draws a frame to the canvas.
	 * 
	 * @param source
	 *            the bitmap to be drawn, or null for the current skin bitmap
	 */
	public final void drawFrame(Bitmap source) {
		Bitmap render;
		SurfaceHolder holder = getHolder();
		// Every early return happens before lockCanvas; once locked, the canvas is always posted
		// back.
		if (null == holder || !this.activity.keepDrawing()) {
			return;
		}
		Canvas canvas = holder.lockCanvas();
		if (null == canvas) {
			return;
		}
		if (source == null) {
			render = bitmap;
		} else {
			render = source;
		}

		if (canvas != null) {
			float canvasOffsetX = MainActivity.getXOffset();
			float canvasOffsetY = MainActivity.getYOffset();

			// Canvas density is canvasScale times bitmapDensity, e.g. 1.5 x 160 = 240; pinch zoom
			// and offsets are not applied in this mode.
			if (MainActivity.isRRCEnabled()) {
				float canvasScale = MainActivity.getCanvasScale();
				activity.getLayoutHandler().sendEmptyMessage(2);

				if(activity.isTouchEnabled() && touchListener != null) {
					touchListener.ensureSender();
				}

				canvas.setDensity((int)(canvasScale * bitmapDensity));
				canvas.drawARGB(255, 0, 0, 0);
				canvas.drawBitmap(render, canvasOffsetX, canvasOffsetY, null);
			} else {
				// Pinch zoom raises the canvas density, e.g. 160 x 2.0 = 320, and the focus
				// offsets shift the image left and up.
				canvas.setDensity((int)(bitmapDensity * zoom));
				canvas.drawARGB(255, 0, 0, 0);
				canvas.drawBitmap(render, canvasOffsetX - offsetX, canvasOffsetY - offsetY, null);
			}
		}

		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Stops the current stream Thread
	 */

	public final void dismiss() {
		Logger.debug("streamer-view", "[dismiss]");
		// Blocks the caller until the render thread has ended.
		if (streamThread != null && streamThread.isAlive()) {
			try {
				streamThread.interrupt();
				streamThread.join();
			} catch (InterruptedException e) {
			}
		}

	}

	public final boolean shouldKeepDrawing() {
		return activity.keepDrawing();
	}

	public final ObjectPool getFrameBuffer() {
		return frameBuffer;
	}

	/**
	 * Handles touch events on the view
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Built on first touch, so the touch listener keeps the scaled size known then; later
		// surfaceChanged results do not reach it.
		if (gestureDetector == null) {

			if (touchListener == null) {
				touchListener = new StreamViewTouchListener(activity,
						(int) scaledWidth, (int) scaledHeight);
			}

			gestureDetector = new GestureDetector(touchListener);
		}

		// Pinch zoom is fed only when the screen is not large.
		if (!MainActivity.isScreenLarge()){
			scaleDetector.onTouchEvent(event);

		}

		if (MainActivity.isRRCEnabled()) {
			gestureDetector.onTouchEvent(event);

			// Only RRC mode passes the release on to the touch listener.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touchListener.onUpEvent(event);
			}
		} else {
			gestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Handles configuration and layout changes
	 */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.debug("streamer-view", "[surfaceChanged] width = " + width
				+ ", height = " + height);

		double rawDensity = DisplayUtils.getDensity(activity);
		// The swipe strip width is left out of the width used for density.
		bitmapDensity = DisplayUtils.scaledPixels(width - swipeWidth, height,
				rawDensity);
		Logger.debug("streamer-view", "      mBitmapDensityScaled = "
				+ bitmapDensity);
		// Local value, separate from the pinch zoom field: bitmap density over device density,
		// e.g. 480 / (2.0 x 160) = 1.5.
		double zoom = (bitmapDensity / (rawDensity * DisplayMetrics.DENSITY_DEFAULT));

		scaledHeight = MainActivity.screenHeight * zoom;
		scaledWidth = MainActivity.screenWidth * zoom;

		Logger.debug("streamer-view", "      initial surface: " + scaledWidth
				+ " x " + scaledHeight);

		// Needs a skin bitmap, which only the bitmap constructor or setBitmap sets.
		int canvasWidth = (int) (bitmap.getWidth() * zoom);
		int canvasHeight = (int) (bitmap.getHeight() * zoom);

		activity.getSidebarManager().computeLayout(width, height, canvasWidth, canvasHeight);
		activity.getSidebarManager().applyCanvasTransform();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug("streamer-view", "[surfaceCreated]");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug("streamer-view", "[surfaceDestroyed]");
		// The render thread must be stopped before the frames it uses are released.
		dismiss();
		synchronized (this) {
			if (frameBuffer != null) {
				frameBuffer.releaseAll();
				frameBuffer = null;
				Logger.debug("streamer-view", "  frames destroyed");
			}
		}
	}
}
