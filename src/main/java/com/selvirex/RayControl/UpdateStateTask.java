/*
 * Runnable that passes the activity's current state object to activity.update when it runs.
 */
package com.selvirex.RayControl;

final class UpdateStateTask implements Runnable {

    final MainActivity activity;


    UpdateStateTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.update(activity.getState());
    }

}
