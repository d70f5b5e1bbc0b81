/*
 * Runnable that, under the owning connection's lock, closes the owner's JmDNS instance if one
 * exists and then has the owner release the related resources. A failed close is only printed, and
 * the tidy-up still runs.
 */
package com.selvirex.RayControl;

import java.io.IOException;

/**
 * Simple utility for closing Jmdns service on separate thread
 */
final class JmdnsCloser implements Runnable {

    final WifiDeviceConnection owner;

    JmdnsCloser (WifiDeviceConnection owner) {
        this.owner = owner;
    }


    /**
     * If jmDns is running - close it
     */
    @Override
    public final void run() {

        // Holding owner.lock keeps JmdnsServiceListener.serviceAdded from calling
        // requestServiceInfo on this instance while it is being closed.
        synchronized (owner.lock) {
            if (owner.jmDns != null) {

                Logger.debug("streamer-wifi", "[closeJmDNS] closing JmDNS ...");

                try
                {
                    owner.jmDns.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                owner.tidyUpJmdnsResources();

                Logger.debug("streamer-wifi", "[closeJmDNS] JmDNS closed.");
            }
        }
    }
}
