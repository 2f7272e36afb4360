package com.evvalio.sciconcentratorserver;

/**
 * This class contains the response (if any) of the command processing
 * performed by a ConnectableResource.
 *
 */
public class ProcessingResponse {
	
	/** The status of the ConnectableResource after the processing attempt */
	private final ConnectableResourceStatus resourceStatus;
	/** The processing response (if any) */
	private final Object response;
	/** The condition that obtains when actual processing occured */
	private final boolean processed;
	
	/**
	 * Constructs a new ProcessingResponse object which contains the
	 * actual processing response.
	 * 
	 * @param resourceStatus The status of the ConnectableResource after processing
	 * @param processingResponse The processing response.
	 */
	public ProcessingResponse(ConnectableResourceStatus resourceStatus, Object processingResponse) {
		this.resourceStatus = resourceStatus;
		this.response = processingResponse;
		// processed is true even when processingResponse is null. That separates a run with no
		// result from a run that never started.
		this.processed = true;
	}
	
	/**
	 * Constructs a new ProcessingResponse object which does not contain
	 * actual processing response - this object is returned if processing
	 * never started (e.g. if the ConnectableResource was disconnected).
	 * 
	 * @param resourceStatus The status of the ConnectableResource after processing
	 */
	public ProcessingResponse(ConnectableResourceStatus resourceStatus) {
		this.resourceStatus = resourceStatus;
		this.response = null;
		// Used when processing never began; response is always null here.
		this.processed = false;
	}
	
	/**
	 * Returns the status of the ConnectableResource.
	 * 
	 * @return The ConnectableResourceStatus.
	 */
	public ConnectableResourceStatus getResourceStatus() {
		return resourceStatus;
	}

	/**
	 * Returns the processing result if processing occurred.
	 * 
	 * @return  The processing result.
	 */
	public Object getResponse() {
		// Null whenever isProcessed is false, and it may also be null when it is true.
		return response;
	}
	
	/**
	 * Determines if the ProcessingResponse contains a response object.
	 * 
	 * @return  true if the object contains a response object; false otherwise.
	 */
	public boolean isProcessed() {
		return processed;
	}
}
