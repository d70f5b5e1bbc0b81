package com.selvirex.RayControl;

import java.io.IOException;

final class StreamEofWatcher implements Runnable {

    final ConnectionReceiver receiver;


    StreamEofWatcher (ConnectionReceiver owner) {
        this.receiver = owner;
    }


    @Override
    public void run() {

        // Block until the remote end closes the stream
        //
        boolean closed;
        try {
            // Reads a single byte. Any byte other than EOF ends the thread with no cleanup.
            closed = receiver.activity.inputStream.read() == -1;
            if (closed) {
                Logger.error("RemoteActivity", "is.read() == -1 (EOF)");
            }
        } catch (IOException e) {
            Logger.error("RemoteActivity", "is.read() IOException");
            e.printStackTrace();
            // A read error is the display dropping the link too, unless the app closed it itself.
            TcpMessageSender sender = receiver.activity.tcpMessageSender;
            closed = sender != null && !sender.isClosed();
        }
        if (closed) {
            // The jmDns calls run only when a discoverer exists.
            if (receiver.activity.rrcDiscoverer != null) {
                receiver.activity.rrcDiscoverer.jmDns.unregisterAllServices();
                receiver.activity.rrcDiscoverer.jmDns.requestServiceInfo("_rym_rrc._tcp.local.", "RRC");
            }

            receiver.activity.cameraController.registerService();

            // Clearing paused lets ConnectionReceiver start a new watcher on the next
            // broadcast.
            MainActivity.paused = false;
            receiver.activity.setIsTouchEnabled(false);
            receiver.activity.getLayoutHandler().sendEmptyMessage(1);
            MainActivity.setRRCEnabled(false);
        }
    }
}
