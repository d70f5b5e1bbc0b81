package com.selvirex.RayControl.wifi;

import com.selvirex.RayControl.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Listens for incoming multicast packets over a configurable UDP port, and
 * notifies multicast listeners.
 */
public final class MulticastReceiver implements Runnable {
	/**
	 * The listener that will be notified of received packets.
	 */
	private PacketListener listener;
	
	/**
	 * Multicast group address.
	 */
	private Inet4Address group;
	
	/**
	 * Multicast UDP port.
	 */
	private int port;
	
	/**
	 * Multicast socket.
	 */
	private MulticastSocket socket;

	/**
	 * Network interface to use for multicast reception.
	 */
	private NetworkInterface iface;

	/**
	 * Tells the receiver thread whether it should be running or not.
	 */
	private volatile boolean running;

	/**
	 * Instantiates a new MulticastReceiver.
	 * 
	 * @param	addr		Multicast group address.
	 * @param	port		Multicast UDP port.
	 * @param	iface	Network interface to use for reception.
	 * @param	listener	Packet listener associated with the receiver.
	 * @throws UnknownHostException if the address in {@code addr} is invalid.
	 */
	public MulticastReceiver(String addr, int port, NetworkInterface iface, PacketListener listener) throws UnknownHostException {
		Logger.info("SlewDebug", "Creating new multicast receiver for " + addr + ":" + port);
		this.listener = listener;
		group = (Inet4Address) Inet4Address.getByName(addr);
		this.port = port;
		this.iface = iface;
		if (this.iface != null) {
			Logger.debug("SlewDebug", "Net interface: " + this.iface.getDisplayName());
		}
		try {
			socket = new MulticastSocket(this.port);
	    	if (this.iface != null) {
	    		socket.setNetworkInterface(this.iface);
	    	}
	    	// receive() returns at least every 5 s, so the loop notices running=false within about
	    	// that time after stop().
	    	socket.setSoTimeout(5000); // timeout has to be a positive number
	    	// TTL only affects packets sent from this socket.
	    	socket.setTimeToLive(255);
	    	Logger.info("SlewDebug", "Joining group " + group.getHostAddress());
	    	socket.joinGroup(group);
	    	Logger.info("SlewDebug", "Starting receiver thread");
	    	// On an IOException above, running stays false and no thread is started.
	    	running = true;
	    	new Thread(this, "UDP Receiver").start();
		} catch (IOException e) {
			Logger.error("SlewDebug", "I/O exception while joining group");
			if (socket != null) {
				socket.close();
			}
		}
	}
	
	/**
	 * Stops listening to multicast packets.
	 */
	public final void stop() {
		try {
			Logger.info("SlewDebug", "Stopping...");
			running = false;
			
			// A socket that could not be created is null. Closing it ends the current receive, so
			// the thread exits and the port is released.
			if (socket != null) {
				socket.leaveGroup(group);
			}
		} catch (IOException e) {
			Logger.error("SlewDebug", "I/O exception while leaving group");
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	@Override	
	public final void run() {
		while (running) {
			// A fresh buffer each pass, since the listener gets the array itself and reuse would
			// overwrite data it may still hold. Packets longer than 9 bytes are truncated.
			byte[] bufferedMessage = PacketBuilder.createStatusRequest();
			DatagramPacket packet = new DatagramPacket(bufferedMessage, bufferedMessage.length);
			
			try {
				Logger.info("SlewDebug", "Waiting for packet...");
				this.socket.receive(packet);				
				Logger.warn("SlewDebug", "Received packet!");
				byte[] data = packet.getData();
				this.listener.onPacketReceived(data);
				continue;
			} catch (SocketTimeoutException e) {
				// Timeouts are expected; they just let the loop recheck running.
				continue;
			} catch (IOException e) {
				Logger.error("SlewDebug", "I/O exception while waiting for multicast");
				continue;
			}
		}
		Logger.warn("SlewDebug", "Leaving loop");
	}
}
