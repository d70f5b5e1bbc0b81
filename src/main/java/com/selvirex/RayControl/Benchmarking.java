package com.selvirex.RayControl;

public class Benchmarking {
	private static final boolean slowDevice;

	static {
		final int tries = 10;
		long result = Long.MAX_VALUE;
		// Keeps the fastest of ten native runs, so one delayed run cannot mark the device slow.
		for (int i = 0; i < tries; i++) {
			result = Math.min(result, benchmark());
		}
		Logger.info("Benchmarking", "time=" + result + " ms");
		// A device whose fastest run takes more than 70 ms counts as slow
		slowDevice = result > 70;
	}

	public static boolean isSlowDevice() {
		return slowDevice;
	}

	public static native long benchmark();
}
