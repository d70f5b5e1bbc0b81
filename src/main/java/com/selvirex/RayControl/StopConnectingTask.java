/*
 * Timer task that acts when the state check against DISCOVERY and STREAMING passes. It closes the
 * TCP sender and camera sockets, stops streaming and forgets the stream address.
 */
package com.selvirex.RayControl;

import java.util.TimerTask;

final class StopConnectingTask extends TimerTask {

    final MainActivity activity;


    StopConnectingTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        if (activity.getState().matches(AppState.DISCOVERY, AppState.STREAMING)) {

            Logger.debug("streamer-android", "[startConnecting] suspending");

            if (activity.tcpMessageSender != null) {
                activity.tcpMessageSender.closeSocket();
                activity.tcpMessageSender = null;
            }

            activity.cameraController.closeSockets();
            activity.stopStreaming();
            activity.streaming = false;
            activity.streamAddress = null;
        }

        // stopThreadSuspender runs in every case, even when nothing was torn down.
        activity.stopThreadSuspender();
    }
}
