package com.selvirex.RayControl;

import android.os.Looper;

import java.util.TimerTask;

final class ReconnectTask extends TimerTask {
	final TcpMessageSender sender;

	ReconnectTask(final TcpMessageSender sender) {
		this.sender = sender;
	}

	@Override
	public void run() {
		// need to add a Looper because we're in a background thread
		Looper.prepare();
		new Thread(sender).start();
		// Ensures the timer never runs this task again.
		cancel();
	}
}
