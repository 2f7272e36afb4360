package com.evvalio.sciconcentratorserver;

/**
 * Called from the resource's housekeeper thread while it holds the resource's state lock.
 */
public interface ConnectableResourceReportListener {
	/**
	 * The connectable resource has just gone from a non-connected state to a connected state
	 */
	void notifyJustConnected();

	/**
	 * A connection attempt by the connectable resource has just failed after the previous attempt did not fail
	 */
	void notifyJustLostConnection();

	/**
	 * The connectable resource failed to connect and has now connected.
	 */
	void notifyConnectionRestored();
}
