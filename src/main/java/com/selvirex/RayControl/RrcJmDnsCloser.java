/*
 * Closes the discoverer's jmDNS instance on the thread that runs it and clears the field, so the
 * next discovery run creates a new instance.
 */
package com.selvirex.RayControl;

import java.io.IOException;

final class RrcJmDnsCloser implements Runnable {

  RrcJmDnsCloser(ServiceDiscoverer discoverer) {
    this.discoverer = discoverer;
  }

  @Override
  public final void run() {
    try {
      if (discoverer.jmDns != null) {
        discoverer.jmDns.close();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    // Cleared even when close threw.
    discoverer.jmDns = null;
    Logger.debug("RRCDiscoverer", "[closeJmDNS] RRC JmDNS closed.");
  }

  final ServiceDiscoverer discoverer;
}
