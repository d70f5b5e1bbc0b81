/*
 * A knob image view that draws itself turned to the angle supplied by RotaryGestureListener and
 * swaps between pressed and rest images during a touch. Touches go to a GestureDetector built on
 * first touch around a fresh listener. The listener computes the angle and calls setAngle, whose
 * invalidate leads onDraw to rotate the canvas around the pivot stored in onTouchEvent.
 * setActivity must run before the first touch, because it supplies the background view and the
 * activity the listener uses for the TCP sender.
 */
package com.selvirex.RayControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Selvirex custom rotary knob. Handles touch events on the knob and sends
 * relative offset information to the MFD for further processing
 */
public class RotaryPartImage extends ImageView {
	private float mAngle;
	private GestureDetector mGestDect;
	/**
	 * Replaced by a new listener on the first touch, so this instance only receives setActivity
	 * calls made beforehand.
	 */
	private RotaryGestureListener mRotaryTouchListener = new RotaryGestureListener(this);
	private Activity mActivity;
	/**
	 * The pivot stays at 0,0 until a non-release touch sets it to the view centre.
	 */
	private float mPvtX;
	private float mPvtY;

	private ImageView mBg;


	public RotaryPartImage(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    public final void setAngle(float value) {
    	mAngle = value;
    	invalidate(); //on every angle change, force a re-draw
    }
    
    /**
     * Sets the accociated activity.
     * 
     * @param activity
     */
    public final void setActivity(Activity activity){
    	mActivity = activity;
    	mRotaryTouchListener.setActivity(mActivity);
    	mBg = mActivity.findViewById(R.id.rotarybg);
    }

	@Override
	public void onDraw(Canvas canvas) {
		canvas.rotate(mAngle,mPvtX,mPvtY);
		super.onDraw(canvas);
	}
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	if(mGestDect == null){
    	mRotaryTouchListener = new RotaryGestureListener(this);
    	mRotaryTouchListener.setActivity(mActivity);
        mGestDect = new GestureDetector(mRotaryTouchListener);
    	}

        mGestDect.onTouchEvent(event);
		// On release the knob image is cleared and the rest background shown; any other action,
		// including cancel, shows the knob and pressed background and records the centre as pivot.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.setImageResource(0);
			mBg.setImageResource(R.drawable.control_rotary_bg_rest);
		} else {

			this.setImageResource(R.drawable.rotary);
			mBg.setImageResource(R.drawable.control_rotary_bg_press);
			mPvtX = this.getWidth()/2;
			mPvtY = this.getHeight()/2;

		}
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }
}
