/*
 * Writes one prepared message to the sender's output stream on the running thread; any failure,
 * including a stream not yet opened, starts a new connection attempt through TcpMessageSender.run.
 */
package com.selvirex.RayControl;

import android.util.Log;

final class SendTask implements Runnable {
	final TcpMessageSender sender;
	final byte[] message;
	final int length;
	
	SendTask( TcpMessageSender sender, byte[] message, int length) {
		this.sender = sender;
		this.message = message;
		this.length = length;
	}

	public void run() {

		try {

			sender.outputStream.write(message, 0, length);
			Log.i("TcpPacketSender", "Event passed, message sent");
		} catch (Exception e) {
			Log.e("TcpPacketSender", "Could not send info");
			Log.e("TcpPacketSender", Log.getStackTraceString(e));
			new Thread(sender, "Tcp connection thread").start();
		}
	}
}
