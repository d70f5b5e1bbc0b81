package com.selvirex.RayControl.wifi;

/**
 * The multicast receiver will notify the listener about incoming multicast
 * UDP packets.
 */
public interface PacketListener {
	/**
	 * Called on the receiver thread with the whole 9-byte buffer, not trimmed to the packet
	 * length.
	 */
	public void onPacketReceived(byte[] data);
}
