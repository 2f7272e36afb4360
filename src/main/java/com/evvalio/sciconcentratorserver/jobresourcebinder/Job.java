package com.evvalio.sciconcentratorserver.jobresourcebinder;

import org.apache.log4j.Logger;

/**
 * A job encapsulates a command to be executed by a shared resource and the response (when ready). It gets removed from the queue only once
 * it is complete or has timed out. The resource maintenance threads and the waiting caller synchronize via the wait and notify mechanism
 * (when waiting for one another) and via mutex (when modifying the job state, so that only one thread can get the job and process it).
 *
 * The necessary state tracking for making sure only one thread processes a job is defined by the JobState values: WAITING, IN_PROGRESS,
 * COMPLETE, TIMED_OUT
 */
public class Job {

	private static final Logger log = Logger.getLogger(Job.class);
	private static final int EXTRA_TIME = 1;

	enum JobState {
		WAITING, IN_PROGRESS, COMPLETE, TIMED_OUT
	};

	private final Object command;
	private JobState state;
	private JobResponse response;
	private Throwable exception;
	private int numOfQueues;
	private int previousAttempts;

	public Job(Object command) {
		this.command = command;
		this.response = null;
		this.exception = null;
		this.previousAttempts = 0;
		this.state = JobState.WAITING;
	}

	public synchronized void incNumOfQueues() {
		numOfQueues++;
	}

	public synchronized void decNumberOfQueues() {
		numOfQueues--;
	}

	public int getNumberOfQueues() {
		return numOfQueues;
	}

	public int getPreviousAttempts() {
		return previousAttempts;
	}

	public synchronized void increasePreviousAttempts() {
		previousAttempts++;
	}

	/**
	 * Blocks the caller until notifyComplete or the timeout. A job already COMPLETE or TIMED_OUT
	 * returns at once with its response unchanged.
	 */
	public synchronized void waitFor(long timeout) {
		try {
			if (state == JobState.WAITING || state == JobState.IN_PROGRESS) {
				wait(timeout);
				if (state == JobState.IN_PROGRESS) {
					wait(EXTRA_TIME); // Give it another millisecond to finish
				}
				// A job still IN_PROGRESS after the extra wait is also marked timed out, so
				// resources drop it from their queues.
				if (state != JobState.COMPLETE) {
					log.trace("Job has now timed out.");
					state = JobState.TIMED_OUT;
					response = new JobResponse(JobResponse.Status.TIMED_OUT, null);
				}
			}
		} catch (InterruptedException x) {
			// Marked timed out as above, and the interrupt is kept for the caller.
			log.debug("Job interrupted");
			state = JobState.TIMED_OUT;
			response = new JobResponse(JobResponse.Status.TIMED_OUT, null);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The WAITING to IN_PROGRESS switch runs under the job's lock, so only one of the resources
	 * queuing this job gets true.
	 */
	public synchronized boolean takeJob() {
		boolean okToStartJob = false;
		if (state == JobState.WAITING) {
			state = JobState.IN_PROGRESS;
			okToStartJob = true;
		}
		return okToStartJob;
	}

	public synchronized void notifyComplete(JobResponse response) {
		this.response = response;
		state = JobState.COMPLETE;
		notify();
	}

	/**
	 * Sends a job a resource answered with RETRY back to WAITING so any resource can take it. It
	 * has no effect once the job is complete or timed out.
	 */
	public synchronized void requeueJob() {
		if (state == JobState.IN_PROGRESS) {
			state = JobState.WAITING;
		}
	}

	public synchronized boolean isCanRemoveFromQueue() {
		return (state == JobState.COMPLETE || state == JobState.TIMED_OUT);
	}

	public Object getCommand() {
		return command;
	}

	public JobResponse getResponse() {
		return response;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public boolean isHasException() {
		return exception != null;
	}

	public Throwable getException() {
		return exception;
	}

	public String toString() {
		return command.toString();
	}
}
