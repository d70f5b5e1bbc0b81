/*
 * When its state is 256, checks the connected access point's BSSID against the activity. It either
 * schedules a ResumeRunnable or shows the Wi-Fi error dialog, then resumes the camera controller.
 */
package com.selvirex.RayControl;

import com.selvirex.RayControl.wifi.SlewController;

final class WifiCheckRunnable implements Runnable {
	final int state;

	WifiCheckRunnable(ControlEventRelay owner, int state) {
			this.owner = owner;
			this.state = state;
	}

	@Override
	public final void run() {
		// Any other state does nothing, and the camera resume is skipped too.
		if (this.state == 256) {
			String bssid = this.owner.activity.wifiManager.getConnectionInfo().getBSSID();

			Logger.debug("streamer-android", "Wifi found with following address: " + bssid);
			if(this.owner.activity.matchesMACAddress(bssid)){
				this.owner.activity.handler.post(new ResumeRunnable(this.owner));

			}else {
				this.owner.activity.showWifiErrorDialog(this.owner.activity.dismissListener);
			}
			// always resume the camera controller
			SlewController slewController = this.owner.activity.cameraController;
			slewController.resume();
		}
	}

	final ControlEventRelay owner;
}
