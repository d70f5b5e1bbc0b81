package com.selvirex.RayControl;

/**
 * Connection result for sending to dialogs
 */
public enum ConnectResult {
    /**
     * Outcome reported through notifyUser and onConnectResult; TimeoutTask reports TIMEOUT.
     */
    SUCCESS,
    FAILURE,
    TIMEOUT
}
