/*
 * Restarts discovery on resume. It reads the current state, creates a new ServiceDiscoverer and
 * starts it along with the camera controller's discovery, and reloads the first-run flag from
 * private preferences. It then moves the state machine to DISCOVERY or CONNECTING depending on
 * where it was.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.content.SharedPreferences;

final class ResumeRunnable implements Runnable {

  ResumeRunnable(ControlEventRelay owner) {
      this.owner = owner;
  }

  @Override
  public final void run() {
    // Read before anything else so the choice below uses the state from before resuming.
    AppState current = this.owner.activity.getState().getState();

    this.owner.activity.rrcDiscoverer = new ServiceDiscoverer(this.owner.activity);
    this.owner.activity.rrcDiscoverer.startDiscovery();
    this.owner.activity.cameraController.startDiscovery();

    SharedPreferences settings =
        this.owner.activity.getSharedPreferences(
        		"RRC PREFERENCES", Context.MODE_PRIVATE);

    this.owner.activity.firstRun =
        settings.getBoolean("firstrun", true);

    Logger.debug("streamer-android", "[onResume] stateId = "
        + current
        + ", streamAdress = "
        + this.owner.activity.streamAddress
        );

    // restart discovery, or go back to connecting if a stream was active
    if (current == AppState.APP_START || current == AppState.DISCOVERY) {
      // DISC_ERROR, CONNECTION_ERROR, SHUTTING_DOWN and READY_TO_EXIT match neither branch, so
      // those states stay as they are.
      this.owner.activity.getState().setState(AppState.DISCOVERY);
    } else if (current == AppState.CONNECTING
        || current == AppState.STREAMING || current == AppState.STREAMING_ENDED || current == AppState.PAUSED) {
      Logger.info("streamer-android", "Resuming paused application ...");
      this.owner.activity.getState().setState(AppState.CONNECTING);
    }
  }

  final ControlEventRelay owner;
}
