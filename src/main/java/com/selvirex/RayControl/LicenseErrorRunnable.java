/*
 * Shows the licensing dialog that matches a failure code and logs the code, reaching the activity
 * through its ControlEventRelay owner.
 */
package com.selvirex.RayControl;

import android.util.Log;

/**
 * Shows a licensing error dialog.
 */
final class LicenseErrorRunnable implements Runnable {

	final int code;

	LicenseErrorRunnable(ControlEventRelay owner, int code) {
	    this.owner = owner;
	    this.code = code;
  }

  @Override
  public final void run() {
    // Code 291 gets an info dialog wired to the retry listener; every other code gets the
    // licensing dialog with the wrong-license text and no listener passed.
    if (code == 291) {
      DialogHelper.showInfoDialog(owner.activity,
          R.string.licensing_error_title,
          owner.activity.getResources().getString(R.string.LVL_connection_error),
          owner.activity.retryListener);

    } else {
      DialogHelper.showLicensingDialog(
          owner.activity,
          owner.activity.getResources().getString(R.string.LVL_wrong_license));
    }
    Log.d("LICENSE CHECK", "don't allow" + " reason: " + code);
  }

  final ControlEventRelay owner;
}
