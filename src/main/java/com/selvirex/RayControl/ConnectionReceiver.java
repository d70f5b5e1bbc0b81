/*
 * On a broadcast, checks that the activity is not paused, the screen is large and RRC is enabled.
 * It then hands the TCP sender's input stream to the activity and starts a StreamEofWatcher thread
 * that waits for the remote end to close it.
 */
package com.selvirex.RayControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to be notified when the RRC controller is connected.
 */
final class ConnectionReceiver extends BroadcastReceiver {


    final MainActivity activity;


    ConnectionReceiver (MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onReceive (Context context, Intent intent) {

        Logger.debug("RemoteActivity", "onReceive()");

        if (!MainActivity.paused && MainActivity.screenLarge && MainActivity.rrcEnabled) {

            Logger.debug("RemoteActivity", " mTcpMessageSender.getInputStream() - create thread");

            if (activity.tcpMessageSender != null
                    && activity.tcpMessageSender.getInputStream() != null) {

                activity.inputStream = activity.tcpMessageSender.getInputStream();

                new Thread(new StreamEofWatcher(this)).start();
                // Setting paused stops later broadcasts from starting a second watcher.
                // StreamEofWatcher sets it back to false once the stream closes.
                MainActivity.paused = true;
            }
        }
    }

}
