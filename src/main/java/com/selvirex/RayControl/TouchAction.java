/*
 * The kinds of touch step the touch listener sends as position messages.
 */
package com.selvirex.RayControl;

enum TouchAction {
    	UP,
    	DOWN,
    	MOVE
    }
