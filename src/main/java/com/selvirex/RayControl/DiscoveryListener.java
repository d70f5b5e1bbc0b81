/*
 * Reacts to jmDNS events for the RRC service. An added service is asked to resolve. A removal
 * turns off RRC and touch and sends message 1 to the layout handler. A resolution parses the
 * protocol version into MessageBuilder's session id and creates the TCP sender from the resolved
 * address and port. Touch is turned on afterwards only when the model text holds an E and the
 * version also reads as a positive decimal.
 */
package com.selvirex.RayControl;

import android.util.Log;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

final class DiscoveryListener implements ServiceListener {

  DiscoveryListener(ServiceDiscoverer discoverer) {
    this.discoverer = discoverer;
  }

  @Override
  public final void serviceAdded(ServiceEvent event) {
    Log.d("_rym_rrc._tcp.local.", "ADDED");
    // An added event gives only the name; the resolved info comes back later through
    // serviceResolved.
    discoverer.jmDns.requestServiceInfo(event.getType(), event.getName());
  }

  @Override
  public final void serviceRemoved(ServiceEvent event) {
    Logger.debug("_rym_rrc._tcp.local.", "REMOVED");
    MainActivity.setRRCEnabled(false);
    discoverer.activity.setIsTouchEnabled(false);
    discoverer.activity.getLayoutHandler().sendEmptyMessage(1);
  }

  @Override
  public final void serviceResolved(ServiceEvent event) {
    Log.d("TCP ADDRESS", event.getInfo().getInetAddress() + ":" + event.getInfo().getPort());
    if (ScreenUtils.isLargeScreen(discoverer.activity.getResources().getDisplayMetrics())) {
      String serviceInfo = event.getInfo().toString();
      int versionKey = serviceInfo.lastIndexOf("selvirex-mfd-rrc-version: ");
      // Skips the 26-character key plus the "0x" prefix, e.g. a key at 100 puts the version at
      // 128 and 129.
      int indexOfVersion = versionKey + 26 + 2;
      // A missing key gives -1 and an index of 27, so both checks are needed before substring.
      if (versionKey < 0 || indexOfVersion + 2 > serviceInfo.length()) {
        Log.w("serviceResolved()", "protocol version missing");
        return;
      }
      String versionString = serviceInfo.substring(indexOfVersion, indexOfVersion + 2);
      int sessionId;
      try {
        // Read as hexadecimal, e.g. "1A" gives 26.
        sessionId = Integer.parseInt(versionString, 16);
      } catch (NumberFormatException ex) {
        Log.w("serviceResolved()", "invalid protocol version: " + versionString);
        return;
      }
      MessageBuilder.setSessionId(sessionId);
      Log.i("serviceResolved()", "protocol version: " + versionString);

      String ipAddress = event.getInfo().getInetAddress().toString();

      // The text after the last slash of InetAddress.toString is the bare IP.
      discoverer.activity.createTcpMessageSender(ipAddress.substring(ipAddress.lastIndexOf('/') +1), event.getInfo().getPort());
      Log.d("IP ADDRESS", ipAddress.substring(ipAddress.lastIndexOf('/') +1));

      int modelKey = serviceInfo.lastIndexOf("selvirex-mfd-model: ");
      String modelString = modelKey < 0 ? "" : serviceInfo.substring(modelKey + 20);
      // Here the same two characters are read as decimal: "01" gives 1 and enables touch, while
      // "0A" fails parseDecimal, gives 0 and leaves touch off.
      if ((modelString.contains("E") || modelString.contains("e")) && parseDecimal(versionString) > 0 && ScreenUtils.isLargeScreen(discoverer.activity.getResources().getDisplayMetrics())) {
        discoverer.activity.setIsTouchEnabled(true);
      }
    }
  }

  private static int parseDecimal(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  final ServiceDiscoverer discoverer;
}
