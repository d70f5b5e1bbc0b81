package com.selvirex.RayControl.wifi;

import com.selvirex.RayControl.Logger;

/**
 * Marks the camera as off when no status update arrived in time.
 */
final class CameraTimeout implements Runnable {
	final SlewController controller;

	CameraTimeout(SlewController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		// Runs on the controller's scheduler thread, not the thread that delivers status packets.
		controller.cameraOn = false;
		Logger.debug("SlewDebug", "TIMEOUT CameraStatus = false");
		controller.updateCameraStatus();
	}
}
