/*
 * Shows a licensing info dialog with a fixed unknown-error text and the activity's retry listener,
 * then logs the failure code.
 */
package com.selvirex.RayControl;

import android.util.Log;

final class UnknownLicenseErrorRunnable implements Runnable {
	final int code;

	UnknownLicenseErrorRunnable(ControlEventRelay owner, int code) {
			this.owner = owner;
			this.code = code;
	}

	@Override
	public final void run() {

		DialogHelper.showInfoDialog(this.owner.activity,
				R.string.licensing_error_title,
				"Unknown error",
				this.owner.activity.retryListener);

		Log.d("LICENSE CHECK", "licensing error: " + this.code);
	}

	final ControlEventRelay owner;
}
