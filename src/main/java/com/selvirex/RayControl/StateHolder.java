/*
 * Holds the current AppState, starting at APP_START, and notifies the observer given at
 * construction whenever a change is published.
 */
package com.selvirex.RayControl;

import java.util.Observable;
import java.util.Observer;

public final class StateHolder extends Observable {

	private AppState state;	
	
	public StateHolder(Observer streamerActivity) {
		super();
		this.addObserver(streamerActivity);
		state = AppState.APP_START;
	}

	public AppState getState() {
		return state;
	}

	public void setState(AppState state) {
		setState(state, true);
	}

	public void setState(AppState state, boolean notifyObservers) {
		Logger.debug("streamer-state", "setState = " + state
				+ ", notifyObservers = " + notifyObservers);
		this.state = state;
		if (notifyObservers) {
			// Observable ignores notifyObservers unless setChanged was called first.
			setChanged();
			notifyObservers();
		}
	}
	
	public boolean setStateIfNot(AppState state, AppState ifNotState){
		// The new state is set and published only when the current state differs from ifNotState.
		if (!this.state.equals(ifNotState)){
			setState(state, true);
			return true;
		}
		else{
			Logger.debug("streamer-state", "setState hold by ifNotState = " + ifNotState);
			return false;
		}
	}

	/**
	 * Returns true when the current state is one of the given states.
	 */
	public boolean matches(AppState... states) {
		// An empty argument list yields false.
		for (AppState candidate : states) {
			if (state == candidate) {
				return true;
			}
		}
		return false;
	}

}
