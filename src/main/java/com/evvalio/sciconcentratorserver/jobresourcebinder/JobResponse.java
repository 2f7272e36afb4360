/*
 * Immutable result of handling a job: a status plus an optional payload, which is null for the
 * FAILED and TIMED_OUT responses built in this package. isCompleted treats FAILED as completed
 * along with COMPLETE, so only RETRY and TIMED_OUT give false.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import org.apache.log4j.Logger;

public class JobResponse {

	private static final Logger log = Logger.getLogger(JobResponse.class);

	public enum Status {
		COMPLETE, RETRY, FAILED, TIMED_OUT
	};

	private final Status status;
	private final Object responseObj;

	public JobResponse(Status status, Object responseObj) {
		this.status = status;
		this.responseObj = responseObj;
	}

	public Status getStatus() {
		return status;
	}

	public Object getResponseObj() {
		return responseObj;
	}

	public boolean isCompleted() {
		return (status == Status.COMPLETE || status == Status.FAILED);
	}
}
