package com.selvirex.RayControl.wifi;

import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.widget.CompoundButton;

import com.selvirex.RayControl.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Orchestrates all slew-related operations.
 */
public final class SlewController implements CompoundButton.OnCheckedChangeListener, SlewListener, PacketListener {
	/**
	 * The scheduler has a single thread, so camera timeouts run one at a time, off the caller's
	 * thread.
	 */
	public SlewController(WifiManager wifiManager, SensorManager sensorManager, Display display) {
		this.wifiManager = wifiManager;
		this.orientation = new OrientationSensor(sensorManager, display, this);
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
     * Lock for managing timeout scheduled task.
     */
	private Object lock = new Object();

	/**
	 * The task that disables the UI on the event that the camera hasn't sent
     * a status update for too long.
	 */
	private ScheduledFuture<?> timeoutTask;

	/**
	 * WiFi connection manager.
	 */
	private WifiManager wifiManager;
	
	/**
	 * Tells if we're streaming data to the camera.
	 */
	private boolean streaming;
	
    private ScheduledExecutorService scheduler;

	/**
	 * Tells if the PT camera is listening and connected.
	 */
	boolean cameraOn;
	
	/**
	 * Camera stream is enabled (checked).
	 */
	private boolean enabled;
	
	/**
	 * Protocol message sender. 
	 */
	private UdpSender udpSender;
	
	/**
	 * Multicast listener.
	 */
	private MulticastReceiver multicastReceiver;
	
	/**
	 * Discovers PT service in the network.
	 */
	private ServiceDiscoverer discovery;
	
	/**
	 * Orientation sensor.
	 */
	private OrientationSensor orientation;
	
	/**
	 * The listener that implements the camera status GUI.
	 */
	private CameraStatusListener listener;
	
	/**
     * Sets whether the slew controller is listening to sensor events and
     * transmitting their values to the PT camera or not.
     * 
     * @param streaming
     *            If true we'll be listening to sensor events and notifying the
     *            camera. If false, we'll unregister the appropriate listeners
     *            and stop sending updates.
	 */
	private void setStreaming(boolean streaming) {
		// The requested value only holds while the camera is on and enabled; updateCameraStatus
		// clears it otherwise.
		this.streaming = streaming;
		this.updateCameraStatus();
	}

	/**
	 * Logs that slew management has resumed.
	 */
	public static void resume() {
    	Logger.info("SlewDebug", "SlewMgr - resume");
	}
	
	/**
	 * Starts or stops the orientation sensor and notifies the status
	 * listener of the current camera status.
	 */
	final void updateCameraStatus() {
		// All three must hold for the sensor to run. When any drops, streaming is reset, so after
		// the camera returns the toggle has to be checked again.
		if (streaming && cameraOn && enabled) {
			orientation.start();
		} else {
			orientation.stop();
			// resets the streaming flag
			streaming = false;
		}
		
		// The listener sees cameraOn && enabled, independent of the streaming toggle.
		if (listener != null) {
			listener.onCameraStatus(cameraOn && enabled);
		}
	}

	/**
	 * Starts PT service discovery in the network.
	 */
	public final void startDiscovery() {
		// Runs only once until shutdownDiscovery() clears discovery.
		if (discovery == null) {
			discovery = new ServiceDiscoverer(wifiManager, this);
			discovery.startDiscovery();
		}
	}

	@Override
	public final void onSlewAngles(float heading, float tilt) {
		byte[] message;
		// Angles are dropped until the service is resolved and a sender exists.
		if (udpSender != null) {
			// The angle message rejects negatives, so [-π, π] is shifted into [0, 2π]: -π/2
			// becomes 3π/2 ≈ 4.712.
			if (heading < 0) {
				heading += 2.0f * (float) Math.PI;
			}
			if (tilt < 0) {
				tilt += 2.0f * (float) Math.PI;
			}
			message = PacketBuilder.createAngleMessage(heading, tilt);
			if (message != null) {
				udpSender.send(message);
			} else {
				Logger.error("SlewDebug", "Message not sent");
			}
		}
	}
	
	/**
	 * Sets the camera status listener.
	 * 
	 * @param listener	The listener.
	 */
	public final void setStatusListener(CameraStatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Creates the UDP sender.
	 * 
	 * @param	server	Server IP address.
	 * @param	port		Server port number.
	 */
	public final void createUdpMessenger(String server, int port) {
    	try {
    		Logger.debug("SlewDebug", "[createUdpMessenger] @ " + server + ":" + port);
    		// If the constructor throws, any previous sender is kept; else its socket is closed. A
    		// ping goes out as soon as the new sender exists.
    		UdpSender previous = udpSender;
    		udpSender = new UdpSender(server, port);
    		if (previous != null) {
    			previous.close();
    		}
    		byte[] pingMessage = PacketBuilder.createPingMessage();
    		udpSender.send(pingMessage);
    	} catch (SocketException e) {
    		Logger.error("SlewDebug", "SocketException");
    	} catch (UnknownHostException e) {
    		Logger.error("SlewDebug", "UnknownHostException");
    	}
    }
    
    @Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.setStreaming(isChecked);
	}

	/**
	 * Enables or disables the streaming functionality.
	 * 
	 * @param	enable	<code>true</code> to enable streaming.
	 */
	public final void setEnabled(boolean enable) {
		this.enabled = enable;
		this.updateCameraStatus();
	}
    
	/**
	 * Must be called upon receiving a packet from the multicast receiver.
	 * 
	 * @param	data	The received message data.
	 */
	@Override
	public final void onPacketReceived(byte[] data) {
		// Byte 6 is the command; 0x03 is a status message whose byte 8 is 0x01 when the camera is
		// on. MulticastReceiver's buffer is 9 bytes, so index 8 always exists.
		int command = data[6];
		if (command == 0x03) {
			int status = data[8];
			boolean newStatus = (status == 0x01);

			// schedules a timeout to disable camera control
			synchronized (lock) {
				// Every status message restarts a 10 s timer; if none arrives within it,
				// CameraTimeout marks the camera off. The lock keeps this in step with pause().
				if (timeoutTask != null) {
					timeoutTask.cancel(true);
					timeoutTask = null;
				}
				timeoutTask = scheduler.schedule(new CameraTimeout(this), 10000, TimeUnit.MILLISECONDS);
			}
			
			// updates disabled buttons, if necessary
			if (newStatus != cameraOn) {
				cameraOn = newStatus;
				Logger.debug("SlewDebug", "STATUS_EVENT CameraStatus = " + cameraOn);
				updateCameraStatus();
			}
		}
	}
	/**
     * Closes the sockets opened during slew operation, if any.
     */
    public final void closeSockets() {
    	if (udpSender != null) {
    		udpSender.close();
    		udpSender = null;
    	}
    	if (multicastReceiver != null) {
    		multicastReceiver.stop();
    		multicastReceiver = null;
    	}
    }
    
    /**
     * Searches for WiFi network interface.
     * 
     * @param	wifiManager	The WiFi manager.
     * @return the Wifi network interface, or null
     */
    private static NetworkInterface findWifiInterface(WifiManager wifiManager) {
    	NetworkInterface result = null; 
    	
        Enumeration<NetworkInterface> faces;
		try {
			faces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return result;
		}
		
		int intAddress = wifiManager.getConnectionInfo().getIpAddress();		
		int reversed = Integer.reverseBytes(intAddress);
        while (faces.hasMoreElements()) {
            NetworkInterface face = faces.nextElement();
            Enumeration<InetAddress> addrs = face.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();
                byte[] address = addr.getAddress();
                int ipInt = bytesToInt(address, 0);
                if((ipInt == intAddress) || (ipInt == reversed)) {
                	return face;
                }
            }
        }
        
        return result;
    }

	/**
	 * Reads four bytes as a big-endian integer, or returns -1 if there are
	 * not enough bytes.
	 */
	private static int bytesToInt(byte[] address, int offset)
	{
		if (address == null || address.length - offset < 4) {
			return -1;
		}
		// Masking with 0xff stops sign extension: byte 0xC0 would otherwise become -64.
		return ((address[offset+0] & 0xff) << 24) +
                ((address[offset+1] & 0xff) << 16) +
                ((address[offset+2] & 0xff) << 8) +
                (address[offset+3] & 0xff);
	}

	/**
     * Creates the UDP Receiver.
     * 
     * @param	addr	Server network address.
     * @param	port		Server port number.
     */
    public final void createUdpReceiver(String addr, int port) {
    	try {
    		Logger.debug("SlewDebug", "[createUdpReceiver] @ " + addr + ":" + port);
    		// Without a matching WiFi interface no receiver exists, so no status arrives and
    		// cameraOn stays false.
    		NetworkInterface face = findWifiInterface(wifiManager);
    		if (face != null) {
    			multicastReceiver = new MulticastReceiver(addr, port, face, this);
    		} else {
    			Logger.error("SlewDebug", "Network interface for WiFi not found!");
    		}
    	} catch (UnknownHostException e) {
    		Logger.error("SlewDebug", "UnknownHostException");
    	} catch (IOException e) {
    		Logger.error("SlewDebug", "IOException");
    	}
    }

	/**
	 * Closes the sockets and stops PT service discovery.
	 */
	public final void shutdownDiscovery() {
		// Sockets are closed before discovery is stopped.
		this.closeSockets();
		if (discovery != null) {
			discovery.stopDiscovery();
			discovery = null;
		}
	}

	/**
	 * Calls {@link ServiceDiscoverer#registerService()} if discovery is running.
	 */
	public final void registerService() {
		if (discovery != null) {
			discovery.registerService();
		}
	}

	public final void pause() {
		Logger.info("SlewDebug", "SlewMgr - pause");
		// cameraOn is cleared first so setStreaming(false) reports the camera off; the pending
		// timeout is then cancelled so it cannot fire after pausing.
		cameraOn = false;
		this.setStreaming(false);
		synchronized (lock) {
			if (timeoutTask != null) {
				timeoutTask.cancel(true);
				timeoutTask = null;
			}
		}
	}

	public final boolean isCameraOn() {
		// Same condition that is passed to the status listener.
		return cameraOn && enabled;
	}
}
