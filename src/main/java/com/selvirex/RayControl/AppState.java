/*
 * Names the app's lifecycle states, from startup and discovery through streaming to exit.
 */
package com.selvirex.RayControl;

public enum AppState {
  APP_START,
  DISCOVERY,
  DISC_ERROR,
  CONNECTING,
  STREAMING,
  STREAMING_ENDED,
  CONNECTION_ERROR,
  SHUTTING_DOWN,
  READY_TO_EXIT,
  PAUSED
}
