/*
 * Draws a joystick knob over a rotary background and turns touches into command messages sent
 * through the MainActivity's TCP sender. Touches feed a gesture detector whose
 * JoystickGestureListener holds this view, so it can shift the knob through the offsets, flag a
 * tap and keep a gesture state. When the finger lifts, both images return to rest, a pending tap
 * is sent, and sendDirection turns a nonzero gesture state into one or two arrow commands.
 */
package com.selvirex.RayControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Joystick extends ImageView {

	private ImageView rotaryBackground;
	private Activity activity;
	private GestureDetector gestureDetector;

	private JoystickGestureListener gestureListener;
	private boolean tapPending = false;
	private float offsetX = 0;
	private float offsetY = 0;

	public Joystick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setViews(ImageView rotaryBackground, Activity activity) {
		this.rotaryBackground = rotaryBackground;
		this.activity = activity;
	}

	public final void markTapPending() {
		tapPending = true;
	}

	/**
	 * Messages are dropped quietly when the host is not a MainActivity or has no sender.
	 */
	public final void sendMessage(byte[] bytes) {
		TcpMessageSender sender;
		if (activity instanceof MainActivity) {
			sender = ((MainActivity) activity).getTcpMessageSender();
		} else {
			return;
		}

		if (sender != null) {
			sender.sendBytes(bytes);
		}
	}

	public final void setOffsetX(float offset) {
		this.offsetX = offset;
	}

	public final float getOffsetX() {
		return offsetX;
	}

	public final void setOffsetY(float offset) {
		this.offsetY = offset;
	}

	public final float getOffsetY() {
		return offsetY;
	}

	public final ImageView getRotaryBackground() {
		return rotaryBackground;
	}

	public final void sendDirection() {
		// Arrow key codes: 37 left, 38 up, 39 right, 40 down
		int dir = -1;
		int moreDir = -1;
		// The states read as flags, 2 left, 4 down, 8 right and 16 up, with diagonals as sums; for
		// example 18 is 16 plus 2 and sends up, then left.
		if (gestureListener.getGestureState() != 0) {
			switch (gestureListener.getGestureState()) {
				case 2: {
					dir = 37;
					break;
				}
				case 4: {
					dir = 40;
					break;
				}
				case 6: {
					dir = 40;
					moreDir = 37;
					break;
				}
				case 8: {
					dir = 39;
					break;
				}
				case 12: {
					dir = 40;
					moreDir = 39;
					break;
				}
				case 16: {
					dir = 38;
					break;
				}
				case 18: {
					dir = 38;
					moreDir = 37;
					break;
				}
				case 24: {
					dir = 38;
					moreDir = 39;
					break;
				}
				// Any other nonzero state still sends a command, with key 0.
				default: {
					dir = 0;
					break;
				}
			}

			sendMessage(MessageBuilder.buildCommandMessage((byte) dir, (byte) 2));
			if (moreDir > 0) {
				sendMessage(MessageBuilder.buildCommandMessage((byte) moreDir, (byte) 2));
			}
			// Clearing the state keeps the same direction from being sent again on the next lift.
			gestureListener.resetGestureState();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Shifting the canvas before the image draws moves the knob by the offsets without
		// changing the layout.
		canvas.translate(-offsetX, -offsetY);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector == null) {
			if (gestureListener == null) {
				gestureListener = new JoystickGestureListener(this, getContext());
			}
			gestureDetector = new GestureDetector(gestureListener);
		}
		// This runs before the detector sees the up event, so the tap and direction come from
		// state set earlier in the gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			offsetX = 0;
			offsetY = 0;
			setImageDrawable(getResources().getDrawable(R.drawable.control_joystick_rest));
			rotaryBackground.setImageDrawable(getResources().getDrawable(R.drawable.control_rotary_joystick_bg_rest));

			if (tapPending) {
				Log.i("streamer-joystick", "Single tap up");
				sendMessage(MessageBuilder.buildCommandMessage((byte) 13, (byte) 2));
				setImageDrawable(getResources().getDrawable(R.drawable.control_joystick_rest));
				rotaryBackground.setImageDrawable(getResources().getDrawable(R.drawable.control_rotary_joystick_bg_rest));
			}
			tapPending = false;
			sendDirection();
		}
		if (!gestureDetector.onTouchEvent(event)) {
			return false;
		}
		return true;
	}
}
