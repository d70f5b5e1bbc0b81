/*
 * Runnable that passes the activity's wifi connection to activity.update, and does nothing while
 * no connection is set.
 */
package com.selvirex.RayControl;

final class UpdateWifiTask implements Runnable {


    final MainActivity activity;


    UpdateWifiTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        if (activity.wifiConnection != null) {
            activity.update(activity.wifiConnection);
        }
    }
}
