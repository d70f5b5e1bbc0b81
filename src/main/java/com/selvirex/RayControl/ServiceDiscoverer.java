package com.selvirex.RayControl;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

/**
 * The ServiceDiscoverer class performs Zeroconf RRC service discovery via mDNS.
 * 
 */

public final class ServiceDiscoverer implements Runnable {
	private Thread discoveryThread;
	public JmDNS jmDns = null;
	private ServiceListener serviceListener = null;
	/**
	 * Shared by every stopDiscovery call; it sets jmDns back to null when done.
	 */
	private Runnable closeTask = new RrcJmDnsCloser(this);

	MainActivity activity;

	/**
	 * Initialises a new ServiceDiscoverer
	 * @param activity the main application activity
	 */

	public ServiceDiscoverer(MainActivity activity){
		this.activity = activity;
	}

	/**
	 * Starts the service discovery process and sets a new discover Thread.
	 */

	public final void startDiscovery() {
			// A second call while the thread is alive does nothing.
			if (discoveryThread == null || !discoveryThread.isAlive()) {
				Logger.debug("RRCDiscoverer", "startRRCDiscoveryThread");
				discoveryThread = new Thread(this, "RRC Discovery Thread");
				discoveryThread.start();
			}

	}

	/**
	 * Stops the service discovery process.
	 */

	public final void stopDiscovery() {
		Logger.debug("RRCDiscoverer", "shutdownRRCServiceListener()");
		// Must use the same service type string as run.
		if (jmDns != null && serviceListener != null) {
			jmDns.removeServiceListener("_rym_rrc._tcp.local.", serviceListener);
		}

		serviceListener = null;

		// close jmDNS on its own thread
		new Thread(closeTask, "RRC jmDNS closing thread").start();
	}

	@Override
	public final void run() {

		try {
			// Built only once; later runs reuse it until RrcJmDnsCloser sets it back to null.
			if (jmDns == null) {
				WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();

				// WifiInfo gives the address low byte first, e.g. 0x0A01A8C0 becomes 192.168.1.10.
				byte[] bytes = new byte[] { (byte)(ipAddress & 0xff), (byte)(ipAddress>>8 & 0xff),(byte)(ipAddress>>16 & 0xff),(byte)(ipAddress>>24 & 0xff)};
				jmDns = JmDNS.create(InetAddress.getByAddress(bytes), "_rym_rrc._tcp");
			}
			serviceListener = new DiscoveryListener(this);
			jmDns.addServiceListener("_rym_rrc._tcp.local.", serviceListener);
		} catch (Exception ex) {
			// Any failure ends this thread; a later startDiscovery runs it again.
			ex.printStackTrace();
		} 
	}

}
