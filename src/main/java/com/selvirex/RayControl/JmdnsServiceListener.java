/*
 * Handles mDNS events for the owning connection. An added service triggers a resolve request, and
 * a removed one is reported as a SUCCESS notification with its name. A resolved service whose
 * description contains the marker checked below is parsed for its stream path, model and serial,
 * and an rtsp URL is reported to the owner.
 */
package com.selvirex.RayControl;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Listener for mDNS service events.
 */
final class JmdnsServiceListener implements ServiceListener {

    final WifiDeviceConnection owner;


    JmdnsServiceListener (WifiDeviceConnection owner) {
        this.owner = owner;
    }


    @Override
    public final void serviceAdded(ServiceEvent evt) {

        synchronized (owner.lock) {
            // Requests the service details with a 10000 ms timeout. This runs under owner.lock so
            // it cannot overlap JmdnsCloser closing jmDns.
            owner.jmDns.requestServiceInfo(evt.getType(), evt.getName(), true, 10000);
        }
    }

    @Override
    public final void serviceRemoved(ServiceEvent evt) {
        owner.notifyUser(ConnectResult.SUCCESS, "Service removed: "+evt.getName());
    }

    @Override
    public final void serviceResolved(ServiceEvent evt) {

        Logger.debug("streamer-wifi", "[run-ServiceListener] " + evt.getInfo().getInetAddress().toString());

        // Each key below must be present and followed by "\n". A value runs from just past its
        // key, whose length is the added offset (24, 20, 21), up to that newline.
        if (evt.getInfo().toString().contains("RAYMARINEMFD")) {
            String service = evt.getInfo().toString();
            String rtspPath =
                    service.substring(evt.getInfo().toString().lastIndexOf("selvirex-mfd-rtsp-path: ") + 24);
            rtspPath = rtspPath.substring(0, rtspPath.indexOf("\n"));
            owner.serviceModel = service.substring(evt.getInfo().toString().lastIndexOf("selvirex-mfd-model: ") + 20);
            owner.serviceModel = owner.serviceModel.substring(0, owner.serviceModel.indexOf("\n"));
            owner.serviceSerial = service.substring(evt.getInfo().toString().lastIndexOf("selvirex-mfd-serial: ") + 21);
            owner.serviceSerial = owner.serviceSerial.substring(0, owner.serviceSerial.indexOf("\n"));
            owner.notifyUser(ConnectResult.SUCCESS, "rtsp:/" + evt.getInfo().getInetAddress() + ":" + evt.getInfo().getPort() + "/" + rtspPath);
        }
    }

}
