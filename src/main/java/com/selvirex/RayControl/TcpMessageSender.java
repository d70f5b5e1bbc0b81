/*
 * Owns the TCP link to the remote side. The constructor resolves the address and starts run on a
 * new thread, which opens the socket, publishes its streams, tells the activity the link is up and
 * enables RRC. A failed connect is counted, and after enough failures a ReconnectTask retries a
 * minute later. sendBytes hands each message to a SendTask on its own thread, and a failed write
 * reruns run to reconnect.
 */
package com.selvirex.RayControl;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;

public final class TcpMessageSender implements Runnable {

	OutputStream outputStream;
	private InputStream inputStream;
	private Socket socket;
	private InetAddress address;
	private MainActivity activity;
	private int port;
	private Timer reconnectTimer;
	private short retryCount = 0;

	public TcpMessageSender(String ipAddress, int port,
			MainActivity activity) throws SocketException, UnknownHostException {
		// InetAddress.getByName may perform a DNS lookup, which blocks the constructing thread.
		this.address = InetAddress.getByName(ipAddress);
		this.port = port;
		this.activity = activity;
		
		new Thread(this, "Tcp connection thread").start();
	}

	public void closeSocket() {

		if (this.socket != null && this.socket.isConnected()) {
			try {

				this.socket.shutdownOutput();
				this.socket.close();
				this.socket = null;

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	public void sendBytes(byte[] message) {
		// find REAL message length - delimiter + header + size of payload
		int length = 1 + 8 + (message[7] & 0xff);
		new Thread(new SendTask(this, message, length)).start();
	}

	/** True once closeSocket has closed the link, or when it never came up. */
	boolean isClosed() {
		Socket socket = this.socket;
		return socket == null || socket.isClosed();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void run() {
		try {
			socket = new Socket(address, port);
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			this.outputStream = socket.getOutputStream();
			this.inputStream = socket.getInputStream();
			Log.d("TcpPacketSender", "Should be connected");

			activity.getLayoutHandler().sendEmptyMessage(0);
			activity.sendBroadcast(new Intent("SOCKET_READY_INTENT_FILTER"));
			
			MainActivity.setRRCEnabled(true);

			// ok, cancel the future connect attempt
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer.purge();
			}
			// reset to zero because it's all going well again
			retryCount = 0;

		} catch (ConnectException e) {
			// RRC unavailable, try again later
			e.printStackTrace();
			// The first five failures only count up; the sixth schedules a retry in 60 s and
			// restarts the count.
			if (retryCount < 5)
				retryCount++;
			else {
				reconnectTimer = new Timer();
				reconnectTimer.schedule(new ReconnectTask(this), 60000); // retry
																			// in
																			// a
																			// minute
				retryCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
