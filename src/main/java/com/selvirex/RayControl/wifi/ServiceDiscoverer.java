package com.selvirex.RayControl.wifi;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.selvirex.RayControl.Logger;

import java.net.InetAddress;

/**
 * Performs discovery of PT Control Service through mDNS.
 */
public final class ServiceDiscoverer implements javax.jmdns.ServiceListener, Runnable {
    /**
     * Asynchronous task to shutdown jmDNS.
     */
    private Runnable closer = new JmdnsCloser(this);
    
    /**
     * The jmDNS server.
     */
    javax.jmdns.JmDNS jmdns = null;
    
    /**
     * The thread used for discovery.
     */
    private Thread discoveryThread;
    
    /**
     * WiFi manager.
     */
    private WifiManager wifiManager;
    
    /**
     * The PT controller to send stream data to.
     */
    private SlewController controller;
    
    /**
     * Instantiates a new Service Discovery.
     * 
     * @param manager	WiFi manager.
     * @param controller Controller.
     */
    public ServiceDiscoverer(WifiManager manager, SlewController controller) {
    	wifiManager = manager;
    	this.controller = controller;
	}
    
    /**
     * Forwards the PT service type and name to the mDNS instance.
     */
    public final void registerService() {
    	// Precondition: run() has already set jmdns. The service type string must stay identical
    	// to the one used in run() and stopDiscovery().
    	jmdns.unregisterAllServices();
    	jmdns.requestServiceInfo("_rym_pt._udp.local.", "PT");
    }
    
    /**
     * PT service has been added.
     * 
     * @param event The event.
     */
    @Override
    public final void serviceAdded(javax.jmdns.ServiceEvent event) {
    	Log.d("SlewDebug", "serviceAdded");
    	jmdns.requestServiceInfo(event.getType(), event.getName());
    }

    /**
     * PT service has been removed.
     * 
     * @param event The event.
     */
    @Override
    public final void serviceRemoved(javax.jmdns.ServiceEvent event) {
    	Logger.debug("SlewDebug", "serviceRemoved");
    }

    /**
     * PT service has been resolved.
     * 
     * @param event The event.
     */
    @Override
    public final void serviceResolved(javax.jmdns.ServiceEvent event) {
    	Logger.debug("SlewDebug", "serviceResolved");
    	String addr = event.getInfo().getInetAddress().toString();
    	String multicastAddr = event.getInfo().getPropertyString("selvirex-status-multicast");
    	int port = event.getInfo().getPort();
    	// The status receiver is created before the messenger; both use the same resolved port.
    	controller.createUdpReceiver(multicastAddr, port);
    	controller.createUdpMessenger(addr.substring(addr.lastIndexOf('/') + 1), event.getInfo().getPort());
    }
    
    /** 
     * Method associated with the discovery thread.
     * 
     * @see		Runnable#run()
     */
    @Override
    public final void run() {
    	try {
	    	// An existing jmdns is reused; only JmdnsCloser clears it.
	    	if (jmdns == null) {
	            int intAddress = wifiManager.getConnectionInfo().getIpAddress();
	
	            // The lowest byte of the integer holds the first octet
	            byte[] byteAddress = new byte[]{(byte) (intAddress & 0xff),
	                    (byte) (intAddress >> 8 & 0xff), (byte) (intAddress >> 16 & 0xff),
	                    (byte) (intAddress >> 24 & 0xff)};
	            InetAddress address = InetAddress.getByAddress(byteAddress);
	                        
	    		jmdns = javax.jmdns.JmDNS.create(address, "_rym_pt._udp");
	    	}
    		jmdns.addServiceListener("_rym_pt._udp.local.", this);
    	} catch (Exception e) {
    		// On a failure the controller drops this discovery, so its next startDiscovery() starts
    		// a new one.
    		e.printStackTrace();
    		controller.shutdownDiscovery();
    	}
    }
    
    /**
     * Starts the discovery thread.
     */
    public final void startDiscovery() {
    	// A new thread starts only when none is alive; run() returns right after registering, so
    	// the thread normally ends quickly.
    	if (discoveryThread == null || !discoveryThread.isAlive()) {
    		Logger.debug("SlewDebug", "startDiscoveryThread");
    		discoveryThread = new Thread(this, "PT Discovery Thread");
    		discoveryThread.start();
    	}
    }
    
    /**
     * Shuts down the discovery process.
     */
    public final void stopDiscovery() {
    	Logger.debug("SlewDebug", "shutdownServiceListener");
    	if (jmdns != null) {
    		jmdns.removeServiceListener("_rym_pt._udp.local.", this);
    	}
    	// Closing runs on its own thread so the caller does not wait; it is started even when
    	// jmdns is null.
    	new Thread(closer, "JmDNS closing thread").start();
    }
}
