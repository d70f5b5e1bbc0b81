/*
 * Closes the discoverer's JmDNS instance on its own thread, then clears the shared field even if
 * closing throws, so that discoverer's next run() creates a new one.
 */
package com.selvirex.RayControl.wifi;

import com.selvirex.RayControl.Logger;

import java.io.IOException;

final class JmdnsCloser implements Runnable {
	final ServiceDiscoverer discovery;
	
	JmdnsCloser(ServiceDiscoverer discovery) {
		this.discovery = discovery;
	}
	
	@Override
    public final void run() {
    	try {
			if (discovery.jmdns != null) {
				discovery.jmdns.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	discovery.jmdns = null;
    	Logger.debug("SlewDebug", "[closeJmDNS] JmDNS closed.");
    }
}
