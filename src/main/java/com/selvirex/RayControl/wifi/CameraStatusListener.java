package com.selvirex.RayControl.wifi;

/**
 * The controller will notify this listener when camera status changes.
 */
public interface CameraStatusListener {
	/**
	 * Receives cameraOn && enabled; may be called from the receiver, scheduler or caller thread.
	 */
	void onCameraStatus(boolean cameraOn);
}
