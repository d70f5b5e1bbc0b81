package com.selvirex.RayControl;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
* Selvirex rotary gesture listener. Handles touch events on the knob and
* sends relative offset info to the MFD for processing.
*/
public final class RotaryGestureListener extends GestureDetector.SimpleOnGestureListener {
  private int mCenterX = 0;
  private int mCenterY = 0;

  private short mAngleDelta = 0;
  /**
   * Sum of all ±24 steps since the last onDown.
   */
  private short mAngleDeltaAccum = 0;
  private float mStartAngle = 0;
  private float mAngle = 0;
  private Activity mActivity;

  private RotaryPartImage mRotaryPartImage;
  private TcpMessageSender sender = null;

  public RotaryGestureListener(RotaryPartImage image) {
    super();
    mRotaryPartImage = image;
  }

  private void updateAngle(MotionEvent e, boolean bChangeDelta) {
    float x = e.getX();
    float y = e.getY();
    float ax = mCenterX - x;
    float ay = mCenterY - y;
    // Angle from the horizontal axis, 0 to 90; the steps below turn it into a clockwise angle from
    // north, e.g. above 0, right 90, below 180, left -90.
    mAngle = (float) (Math.acos(Math.abs(ax) / Math.sqrt(ax * ax + ay * ay)) / Math.PI * 180.0);

    // convert from UI reference angle (set at EAST) to clock reference angle (set at NORTH)
    mAngle = -(mAngle - 90f);
    
    // Adjust for the first quadrant to calculate the exact angle description in degrees.
    if ((x < mCenterX) && (y < mCenterY)) {
      mAngle = 0f - mAngle;
    } 
    
    // Adjust for the second quadrant to calculate the exact angle description in degrees.
    else if ((x < mCenterX) && (y >= mCenterY)) {
      mAngle -= 180f;
    } 
    
    // Adjust for the third quadrant to calculate the exact angle description in degrees.
    else if ((x >= mCenterX) && (y >= mCenterY)) {
      mAngle -= 90f;
      mAngle = -mAngle + 90f;
    }

    mRotaryPartImage.setAngle(mAngle);

    // Latches the start angle on the first update of a gesture, while all three values are still
    // zero.
    if (mStartAngle == 0 && mAngleDelta == 0 && mAngleDeltaAccum == 0) {
      mStartAngle = mAngle;
    }

    if (bChangeDelta) {
      mAngleDelta = (short)(mAngle - mStartAngle);
      // Crossing the ±180 seam gives a jump near 360; negating it, e.g. -345 to 345, and then
      // clamping keeps the step direction.
      if (Math.abs(mAngleDelta) > 270) {
        mAngleDelta *= -1;
      }
      // Steps are exactly ±24; smaller movement carries over because the start angle is rebased
      // only here.
      if (Math.abs(mAngleDelta) >= 24) {
        mAngleDelta = (short)(Math.signum(mAngleDelta) * 24);
        mAngleDeltaAccum += mAngleDelta;
        mStartAngle = mAngle;

      }
    }    
  }

  /**
   * Sets the accociated activity.
   * 
   * @param activity
   */
  public final void setActivity(Activity activity){
    mActivity = activity;
  }

  @Override
  public final boolean onDown(MotionEvent e) {
    mCenterX =  mRotaryPartImage.getWidth() / 2;
    mCenterY = mRotaryPartImage.getHeight() / 2;
    // Updates the displayed angle; the resets below make the first scroll pick the start angle.
    updateAngle(e, false);
    mAngleDelta = 0;
    mAngleDeltaAccum = 0;
    mStartAngle = 0;

    if (!MainActivity.isScreenLarge()) {
    	return true;
    }
    
    if(mActivity instanceof MainActivity) {
    	// Refreshed on every touch; kept from before if the activity is not a MainActivity.
    	sender = ((MainActivity) mActivity).getTcpMessageSender();
    }
    
    if(sender != null) {
    	// A 0/0 offset marks the start of a touch.
    	sender.sendBytes(MessageBuilder.buildOffsetMessage(mAngleDelta, mAngleDeltaAccum));
    }
    
    return true;
  }

  @Override
  public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    updateAngle(e2, true);
    
    if (!MainActivity.isScreenLarge()) {
    	return true;
    }
    // Sends only when this scroll completed a 24-degree step.
    if(mAngleDelta != 0 && Math.abs(mAngleDelta) >= 24) {

      if(sender != null) {
      	sender.sendBytes(MessageBuilder.buildOffsetMessage(mAngleDelta, mAngleDeltaAccum));
      }
    }
    
    return true;
  }

}
