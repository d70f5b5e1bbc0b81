/*
 * An image button that, on touch, swaps the background of a matching backing view and sends press
 * and release key commands to the MFD over the activity's TCP sender. onTouchEvent maps the button
 * id to a backing view id, and sendButtonState maps it to a key code and builds the message with
 * MessageBuilder.buildCommandMessage. setActivity must be called before touches arrive, since both
 * the background swap and the sender lookup go through the activity. mButtonHeld stops repeated
 * down events from sending more than one press.
 */
package com.selvirex.RayControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Selvirex custom image button view.
 */
public class RayImageButton extends ImageButton {
	private Activity mActivity;
	private boolean mButtonHeld = false;
	/**
	 * Field initialisers run after the superclass constructor has applied the layout attributes,
	 * so this captures the XML id once; a later setId does not update it.
	 */
	private int mButtonId = this.getId();
	
	public RayImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Send a button command to the MFD indicating that this button has been pressed or released.
	 * @param arg the button state (pressed/released)
	 */
	private void sendButtonState(byte arg) {
		// Zero means no key code; ids outside the switch keep it and send nothing.
		byte buttonCode = 0;
		
		switch (mButtonId){
		case R.id.menu_button:
			buttonCode = 0x78;
			break;
		case R.id.wpt_button:
			buttonCode = 0x77;
			break;
		case R.id.back_button:
			buttonCode = 0x1B;
			break;
		case R.id.home_button:
			buttonCode = 0x76;
			break;
		case R.id.switch_button:
			buttonCode = 0x7A;
			break;
		case R.id.range_out_button:
			buttonCode = 0x21;
			break;
		case R.id.range_in_button:
			buttonCode = 0x22;
			break;
		}
		
		try {
			// Sends only when a code was found and the screen counts as large; the catch covers a
			// null activity, as before setActivity, or a null sender.
			if(buttonCode != 0 && MainActivity.isScreenLarge()) {
				TcpMessageSender sender = ((MainActivity) mActivity).getTcpMessageSender();
				sender.sendBytes(MessageBuilder.buildCommandMessage(buttonCode, arg));
			}
		} catch(NullPointerException ex) {
			ex.printStackTrace();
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
	
    /**
     * Handles touch events on the selvirex button views
     * 
     */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int resourceId = 0;
		int buttonId = this.mButtonId;

		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Drawable db_down = null;
			// The pressed drawable is loaded only for MainActivity; for any other activity the
			// backing view's background is set to null.
			if (mActivity instanceof MainActivity) {
				db_down = this.getResources().getDrawable(R.drawable.control_button_press);
			}
			switch (buttonId){
			case R.id.menu_button:
				resourceId = R.id.menu_button_back;
				break;
			case R.id.wpt_button:
				resourceId = R.id.wpt_button_back;
				break;
			case R.id.home_button:
				resourceId = R.id.home_button_back;
				break;
			case R.id.switch_button:
				resourceId = R.id.switch_button_back;
				break;
			case R.id.back_button:
				resourceId = R.id.back_button_back;
				break;
			case R.id.range_out_button:
				resourceId = R.id.range_out_button_back;
				break;
			case R.id.range_in_button:
				resourceId = R.id.range_in_button_back;
				break;
			}
			// Buttons without a backing view id leave resourceId at 0 and skip the change.
			if(resourceId != 0) mActivity.findViewById(resourceId).setBackgroundDrawable(db_down);
			
			//send key-down event to MFD only if not already sent before
			if(!mButtonHeld){
				this.sendButtonState((byte) 0x01);
				mButtonHeld = true;
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			
			Drawable db_rest = null;
			if (mActivity instanceof MainActivity) {
				db_rest = this.getResources().getDrawable(R.drawable.control_buttons_rest);
			}
			switch (buttonId){
			case R.id.menu_button:
				resourceId = R.id.menu_button_back;
				break;
			case R.id.wpt_button:
				resourceId = R.id.wpt_button_back;
				break;
			case R.id.home_button:
				resourceId = R.id.home_button_back;
				break;
			case R.id.switch_button:
				resourceId = R.id.switch_button_back;
				break;
			case R.id.back_button:
				resourceId = R.id.back_button_back;
				break;
			case R.id.range_out_button:
				resourceId = R.id.range_out_button_back;
				break;
			case R.id.range_in_button:
				resourceId = R.id.range_in_button_back;
				break;
			}
			if(resourceId != 0) mActivity.findViewById(resourceId).setBackgroundDrawable(db_rest);
			//send key-up event to MFD, also when the gesture is cancelled
			this.sendButtonState((byte) 0x02);
			// Clearing the flag lets the next ACTION_DOWN send a new press.
			mButtonHeld = false;
		}
		// Passing the event on keeps the ImageButton's standard click and pressed-state handling.
		return super.onTouchEvent(event);
	}
}
