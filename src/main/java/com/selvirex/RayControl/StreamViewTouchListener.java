/*
 * Turns touches on the stream view into position messages sent through TcpMessageSender. Each
 * touch is mapped from view pixels to 0..65535 on both axes, using the canvas offset and scale
 * from MainActivity, and sent with type 1 for down, 2 for move and 3 for up. lastPoint marks a
 * touch in progress: a DOWN inside the canvas sets it, and moves are sent only while it is set.
 * onDown and onScroll forward only while RRC and touch are enabled, onUpEvent only while touch is
 * enabled, and a missing sender is fetched again from the activity.
 */
package com.selvirex.RayControl;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Implementation of a touch listener that determines the actions and gestures
 * from the touch event information and sends them to raychart The touchlistener
 * also maps the touch event coordinates from screen/pixel space to the resolution 
 * and values used at the RRC interface to raychart
 */
public final class StreamViewTouchListener extends GestureDetector.SimpleOnGestureListener {

    private TcpMessageSender sender;
    private MainActivity activity;
    private StreamView view;
    private Point lastPoint;
    /**
     * Incremented on each DOWN and reset to 0 on UP or when a touch leaves the canvas, so a fresh
     * touch is sent with id 1.
     */
    private byte pointerID = 0;
    private int initialSurfaceWidth, initialSurfaceHeight;

    public StreamViewTouchListener(MainActivity activity, int initialSurfaceWidth,
	    int initialSurfaceHeight) {
	super();
	this.activity = activity;
	this.sender = this.activity.getTcpMessageSender();
	Logger.debug("StreamViewGestureListener", "initialSurfaceWidth=" + initialSurfaceWidth
		+ ", initialSurfaceHeight=" + initialSurfaceHeight);
	this.initialSurfaceWidth = initialSurfaceWidth;
	this.initialSurfaceHeight = initialSurfaceHeight;
	this.view = this.activity.findViewById(R.id.surfaceView1);
    }
    
    private void sendTouchEvent(MotionEvent e, TouchAction action){
	if (this.sender != null) {
		float xOffset = MainActivity.getXOffset(); 
		float yOffset = MainActivity.getYOffset();
		// Canvas size in view pixels: an initial width of 1000 at a canvas scale of 0.8 gives a
		// streamerWidth of 800.
		int streamerWidth = (int)(this.initialSurfaceWidth * MainActivity.getCanvasScale());
		int streamerHeight = (int)(this.initialSurfaceHeight * MainActivity.getCanvasScale());
		
		int dx = (int)(e.getX() - xOffset);
		int dy = (int)(e.getY() - yOffset);
		// Example: xOffset 100 and e.getX() 500 give dx 400, and 400 / 800 * 65535 truncates to
		// 32767.
		Point p = new Point((int)((dx/(double)streamerWidth)*65535), (int)((dy/(double)streamerHeight)*65535));
		// Outside the canvas, a DOWN is dropped so no touch starts. A MOVE ends an active touch with
		// an UP on the edge it crossed. The pointer id is reset either way.
		if (p.x > 65535 || p.y > 65535 || p.x < 0 || p.y < 0){
			Logger.debug("StreamViewGestureListener", "touch point was out of the canvas - IGNORE");
			if (action == TouchAction.DOWN){
				return;
			}
			if (action == TouchAction.MOVE && this.lastPoint != null){
		    		Logger.debug("StreamViewGestureListener", "sending simulated UP, pointer went out of bounds > " + p.x + "," + p.y);
		    		this.lastPoint = null;
		    		// The crossed edge is sent as 0 or as (short)-1, which has the same 16-bit
		    		// pattern as 65535, while the other coordinate keeps its value; coordinates
		    		// above 32767 likewise become negative shorts with the same unsigned bits.
		    		if (p.y < 0 && p.x > 0 && p.x < 65535){
		    			sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 3, this.pointerID, (short)p.x, (short)0));
		    		}
		    		if (p.y > 65535 && p.x > 0 && p.x < 65535){
				    	sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 3, this.pointerID, (short)p.x, (short)-1));
		    		}
		    		if (p.x < 0 && p.y > 0 && p.y < 65535){
		    			sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 3, this.pointerID, (short)0, (short)p.y));
		    		}
				if (p.x > 65535 && p.y > 0 && p.y < 65535){
					sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 3, this.pointerID, (short)-1, (short)p.y));
				}
		    	}
			this.pointerID = 0;
		}
		else{	
			switch (action) {
			case DOWN:
				  Logger.debug("StreamViewGestureListener", "sending DOWN > " + p.x + "," + p.y);
				  this.pointerID += 1;
				  // Only the null check on lastPoint is read, so its coordinates act purely as a
				  // marker of an active touch.
				  this.lastPoint = new Point((int)e.getX(), (int)e.getY());
				  sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 1, this.pointerID, (short)p.x, (short)p.y));
				  break;
			case UP:
				  Logger.debug("StreamViewGestureListener", "sending UP > " + p.x + "," + p.y);
				  this.lastPoint = null;
			    sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 3, this.pointerID, (short)p.x, (short)p.y));
			    this.pointerID = 0;
			  break;
			case MOVE:
			    if (this.lastPoint != null){
				this.lastPoint = new Point((int)e.getX(), (int)e.getY());
				Logger.debug("StreamViewGestureListener", "sending MOVE > " + p.x + "," + p.y);
				sender.sendBytes(MessageBuilder.buildPositionMessage((byte) 2, this.pointerID, (short)p.x, (short)p.y));
			    }
				  break;
			  }
		}
	}
	else{
	    Logger.error("StreamViewGestureListener", "mTcpSender is null, can't send touch event");
	    this.sender = this.activity.getTcpMessageSender();  
	}
    }

    public void ensureSender(){
	if (this.sender == null){
	    this.sender = this.activity.getTcpMessageSender();  
	}
    }
    
    /**
     * Not a GestureDetector callback, so the caller must route up events here; unlike onDown it
     * does not check isRRCEnabled.
     */
    public boolean onUpEvent(MotionEvent e) {
	if (this.activity.isTouchEnabled()){
		Logger.debug("StreamViewGestureListener", "onUp");
		this.sendTouchEvent(e, TouchAction.UP);
	}
	return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
	if (MainActivity.isRRCEnabled()){  	
		if (this.activity.isTouchEnabled()){
			Logger.debug("StreamViewGestureListener", "onDown");
			this.sendTouchEvent(e, TouchAction.DOWN);
		}
		return super.onDown(e);
	}
	return true;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	if (MainActivity.isRRCEnabled()){
		if (this.activity.isTouchEnabled()){
		    this.sendTouchEvent(e2, TouchAction.MOVE);
		}
	}	
	return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
