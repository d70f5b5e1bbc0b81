/*
 * Receives moving-averaged heading and tilt angles, in radians within [-π, π].
 */
package com.selvirex.RayControl.wifi;

public interface SlewListener {
	public void onSlewAngles(float heading, float tilt);
}
