/*
 * Timer task that reports TIMEOUT with an empty message to the owner, then cancels the owner's
 * timeout timer.
 */
package com.selvirex.RayControl;

import android.os.Looper;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {


    final WifiDeviceConnection owner;


    TimeoutTask (WifiDeviceConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // Gives the timer thread a Looper before notifyUser runs on it. Looper.prepare throws if
        // the thread already has one.
        Looper.prepare();
        Logger.debug("streamer-wifi", "[run] suspending");
        owner.notifyUser(ConnectResult.TIMEOUT, "");

        if (owner.timeoutTimer != null) {
            owner.timeoutTimer.cancel();
        }
    }
}
