/*
 * Retry button handler that moves the app to CONNECTING when a non-empty stream address is stored,
 * and to DISCOVERY otherwise. It then restarts discovery and dismisses the dialog.
 */
package com.selvirex.RayControl;

import android.content.DialogInterface;

/**
 * Retries connecting, or discovery if no stream address is known.
 */
final class ReconnectClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;


    ReconnectClickListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {

        if (activity.streamAddress != null && activity.streamAddress.length() > 0) {
            activity.getState().setState(AppState.CONNECTING);
        }
        else {
            activity.getState().setState(AppState.DISCOVERY);
        }

        // A discoverer that already exists is left as it is, so repeated retries create at most
        // one.
        if (activity.rrcDiscoverer == null) {
            activity.rrcDiscoverer = new ServiceDiscoverer(activity);
            activity.rrcDiscoverer.startDiscovery();
        }

        activity.cameraController.startDiscovery();
        dialog.dismiss();
    }
}
