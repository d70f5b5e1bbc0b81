package com.selvirex.RayControl;

/**
 * Connection result for sending to dialogs
 */
public enum ConnectResult {
    /**
     * Outcome reported through notifyUser; TimeoutTask reports TIMEOUT.
     */
    SUCCESS,
    FAILURE,
    TIMEOUT
}
