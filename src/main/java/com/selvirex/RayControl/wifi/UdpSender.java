package com.selvirex.RayControl.wifi;

import com.selvirex.RayControl.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends UDP packets.
 */
public final class UdpSender {
	/**
	 * Server address.
	 */
    private InetAddress address;
    
    /**
     * Port number.
     */
    private int port;
    
    /**
     * UDP socket.
     */
    private DatagramSocket socket;
    
    /**
     * Creates a new UDP sender.
     * 
     * @param	addr			Remote server address.
     * @param	port			Remote server port.
     * @throws SocketException	Thrown when sender was not able to bind to a port.
     */
    public UdpSender(String addr, int port) throws SocketException, UnknownHostException {
        super();
        // getByName may do a name lookup; a numeric address string is parsed without one.
        this.address = InetAddress.getByName(addr);
        this.port = port;
        // Bound to any free local port; the remote address is given per packet.
        socket = new DatagramSocket();
    }
    
    /**
     * Closes the underlying UDP socket.
     */
    public final void close() {
    	socket.close();
    }
    
    /**
     * Sends a UDP packet.
     * 
     * @param	message	A protocol message encoded in an array of bytes.
     */
    public final void send(byte[] message) {
        // A null message is logged and ignored, so a rejected angle message never throws here.
        if (message == null) {
        	Logger.error("streamer-udp", "Null message!");
            return;
        }
        
        DatagramPacket packet = new DatagramPacket(message, message.length, this.address, this.port);
        // Send failures are logged, not rethrown to the caller.
        try {
            socket.send(packet);
            Logger.info("streamer-udp", "Bytes sent: " + message.length);
        } catch (IOException e) {
        	Logger.error("streamer-udp", "Sending Message Failed");
            e.printStackTrace();
        }
    }
}
