package com.selvirex.RayControl;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

/**
 * Find and signal the availability of multicast DNS devices.
 */
public final class WifiDeviceConnection extends Observable implements Runnable {
	private String statusMessage;
	private Context context;
	private Runnable closeTask = new JmdnsCloser(this);
	private Thread connectionThread;
	private ServiceListener serviceListener = null;
	String serviceModel;

	String serviceSerial;

	/**
	 * Reports FAILURE until notifyUser stores a result.
	 */
	private ConnectResult status = ConnectResult.FAILURE;

	Timer timeoutTimer;
	JmDNS jmDns = null;
	Object lock = new Object();

	public WifiDeviceConnection(Observer streamerActivity, Context context) {
		super();
		Logger.debug("streamer-wifi", "[WiFiDeviceConnection] init");
		// the connection thread reads the context, so set it before starting
		this.context = context;
		// The context must already be set, because connect starts the thread that reads it.
		connect(streamerActivity);
	}

	final void notifyUser(ConnectResult result, String msg) {

		Logger.debug("streamer-wifi", "[notifyUser] msg = " + msg);
		// first, cancel timeout
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		// store
		status = result;
		statusMessage = msg;
		// report back
		setChanged();
		notifyObservers();
	}

	/**
	 * Called by JmdnsCloser under lock once jmDns is closed, so the next run creates a new one.
	 */
	final void tidyUpJmdnsResources() {
		jmDns = null;
	}

	public ConnectResult getStatus() {
		return status;
	}

	public void connect(Observer streamerActivity) {
		Logger.debug("streamer-wifi", "[tryConnecting]");
		addObserver(streamerActivity);
		// A repeat call adds the observer, which Observable ignores if already present, but starts
		// no second thread while one is running.
		if (connectionThread != null && connectionThread.isAlive()) {
			Logger.debug("streamer-wifi", "[startConnectionThread] thread is still alive");
		} else {
			connectionThread = new Thread(this, "Connection Thread");
			connectionThread.start();
			Logger.debug("streamer-wifi", "[startConnectionThread] started");
		}
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getServiceLabel() {
		// Either part may be null and then appears as "null".
		return serviceModel + " " + serviceSerial;
	}

	/**
	 * Closes connections and cancels timers, etc.
	 */
	public void terminate() {

		Logger.debug("streamer-wifi", "[terminate]");

		// stop notifications
		this.deleteObservers();

		Logger.debug("streamer-wifi","[closeConnection]");
		Logger.debug("streamer-wifi","[removeServiceListener]");

		// lock guards jmDns and serviceListener against the connection thread.
		synchronized (lock) {
			if (jmDns != null && serviceListener != null) {
				jmDns.removeServiceListener("_rtsp._tcp.local.", serviceListener);

			}
			serviceListener = null;
		}

		// now, close JmDns on a different thread
		new Thread(closeTask, "closeJmDNS").start();

		if (connectionThread != null) {
			try {
				connectionThread.interrupt();
				// Waits for the connection thread to finish. An interrupted wait is ignored.
				connectionThread.join();
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		// After the join, so a timer that the connection thread has just created is cancelled too.
		if (timeoutTimer != null) {
			// stop
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public void run() {
		Logger.debug("streamer-wifi","[run] thread starting");
		boolean isRunning = true;
		while (isRunning) {
			try {
				synchronized (lock) {

					if (jmDns == null) {

						Logger.debug("streamer-wifi","[run] creating JmDNS ...");

						WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						final WifiInfo wifiInfo = wm.getConnectionInfo();

						// The int holds the address with the first octet in the low byte. Example:
						// 0x0101A8C0 gives 192.168.1.1.
						int ipAddress = wifiInfo.getIpAddress();
						byte[] bytes = new byte[4];
						bytes[0] = (byte) (ipAddress & 0x000000ff);
						bytes[1] = (byte) ((ipAddress >> 8) & 0x000000ff);
						bytes[2] = (byte) ((ipAddress >> 16) & 0x000000ff);
						bytes[3] = (byte) ((ipAddress >> 24) & 0x000000ff);

						InetAddress myAddress;

						myAddress = InetAddress.getByAddress(bytes);
						// Created once and reused. Later runs only add a listener.
						jmDns = JmDNS.create(myAddress, "_rtsp._tcp.");

						Logger.debug("streamer-wifi","[run] JmDNS created");

					}
					Logger.debug("streamer-wifi","[run] try! add service listener");
					// A listener from an earlier run is removed, so events are not delivered twice.
					if (serviceListener != null) {
						jmDns.removeServiceListener("_rtsp._tcp.local.", serviceListener);
					}
					serviceListener = new JmdnsServiceListener(this);
					jmDns.addServiceListener("_rtsp._tcp.local.", serviceListener);
				}

				/**
				 * Start a timer to ensure the user is not stuck here forever
				 */
				timeoutTimer = new Timer();
				// notifyUser cancels this 25 s timer when a result arrives first.
				timeoutTimer.schedule(new TimeoutTask(this), 25000L);

				// The loop always ends after one pass. Any exception reports FAILURE with an empty
				// message.
				isRunning = false;
			} catch (IOException e) {
				// Tell user
				e.printStackTrace();
				Logger.warn("streamer-wifi", "socket IOException: " + e.getMessage());
				notifyUser(ConnectResult.FAILURE, "");
				isRunning = false;
			} catch (Exception e) {
				// Tell user
				e.printStackTrace();
				Logger.warn("streamer-wifi", "socket Exception: " + e.getMessage());
				notifyUser(ConnectResult.FAILURE, "");
				isRunning = false;
			}
		}
	}

}
