/*
 * Fixed set of outcome codes returned by ConnectableResource.process; the private constructor
 * means only these six instances exist, so callers compare them by reference, and each carries a
 * text returned by both getDescription and toString.
 */
package com.evvalio.sciconcentratorserver;

/**
 * Used by ConnectableResource to report the processing results
 */
public class ConnectableResourceStatus {
	public static final ConnectableResourceStatus PROCESSED = new ConnectableResourceStatus("Processed");
	/**
	 * Chosen when the subclass calls retry() during processing; a result is still returned.
	 */
	public static final ConnectableResourceStatus RETRY = new ConnectableResourceStatus("Processed but need to retry");
	public static final ConnectableResourceStatus BUSY = new ConnectableResourceStatus("HSM Busy");
	public static final ConnectableResourceStatus NOT_CONNECTED = new ConnectableResourceStatus("Not connected to HSM");
	public static final ConnectableResourceStatus SHUT_DOWN = new ConnectableResourceStatus("Shut down");
	public static final ConnectableResourceStatus INTERNAL_ERROR = new ConnectableResourceStatus("Internal Error");
	
	private final String description;
	
	private ConnectableResourceStatus(String description) {
		this.description = description;
	}
	
	public String getDescription() {return description;}
	@Override
	public String toString() {return description;}
}
