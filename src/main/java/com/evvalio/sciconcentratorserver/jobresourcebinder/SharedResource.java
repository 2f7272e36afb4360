/*
 * Base class for one resource that runs jobs, each with its own priority JobQueue and a
 * maintenance thread started in the constructor. Jobs enter through addJobIfCanProcess, which
 * wakes the thread. The thread walks the queue and claims jobs with takeJob, so a job queued on
 * several resources runs on only one. It then runs the job through process and the subclass's
 * processJob. Subclasses supply the availability check, the capability check and the processing
 * itself.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public abstract class SharedResource {

	private static final Logger log = Logger.getLogger(SharedResource.class);

	private final SharedResourcePool pool;
	private final JobQueue jobQueue;
	private final MaintenanceThread maintenanceThread;
	private final Object busySync = new Object();
	private boolean busy;

	public SharedResource(String name, int numOfPriorities, int initCapacity, SharedResourcePool pool) {
		this.pool = pool;
		this.jobQueue = new JobQueue(numOfPriorities, initCapacity);
		this.busy = false;
		this.maintenanceThread = new MaintenanceThread(name);
		maintenanceThread.start();
	}

	/**
	 * Drains the queue from the front. A job that, after this removal, is in no other resource's
	 * queue gets a RETRY response so its waiting caller returns; jobs still queued elsewhere are
	 * left for those resources. The maintenance thread is stopped last.
	 */
	public void shutDown() {
		Job job;
		do {
			job = jobQueue.remove(0);
			if (job != null) {
				if (job.getNumberOfQueues() == 0) {
					job.notifyComplete(new JobResponse(JobResponse.Status.RETRY, "No HSMs can process this command - "
							+ "the one and only HSM left that could do so has been disconnected"));
				}
			}
		} while (job != null);
		maintenanceThread.shutDown();
	}

	/**
	 * The busy flag under busySync lets only one thread into processJob at a time; a second caller
	 * gets RETRY at once. The flag is cleared in finally, so an exception from processJob does not
	 * leave the resource blocked.
	 */
	public final JobResponse process(Job job) throws JobResourceBinderException {
		synchronized (busySync) {
			if (busy) {
				log.info("Resource is busy");
				return new JobResponse(JobResponse.Status.RETRY, "Resource is busy");
			} else {
				busy = true;
			}
		}
		try {
			log.trace("Starting job...");
			JobResponse response = processJob(job);
			log.trace("Job done.");
			return response;
		} finally {
			synchronized (busySync) {
				busy = false;
			}
		}
	}

	public abstract String getName();

	/**
	 * Copy all jobs of this resource that are neither complete nor timed out to the destination SharedResource's queue
	 * 
	 * @param destResource the resource whose queue receives the jobs
	 */
	void copyJobsTo(SharedResource destResource) {
		jobQueue.copyTo(destResource.jobQueue);
	}

	/******************************** template methods ******************************************/

	protected abstract boolean isAvailable();
	protected abstract boolean isCanProcess(Job job) throws JobResourceBinderException;
	protected abstract JobResponse processJob(Job job) throws JobResourceBinderException;

	/******************************** non abstract methods ***************************************/

	public void notifyNewlyAvailable() {
		maintenanceThread.boo();
	}

	void notifyJobAvailable() {
		maintenanceThread.boo();
	}

	/**
	 * The job is queued only if the subclass accepts it. The same Job object may sit in several
	 * resources' queues, and takeJob decides which one processes it.
	 */
	public boolean addJobIfCanProcess(Job job, int priority) throws JobResourceBinderException {
		boolean canProcess = isCanProcess(job);
		if (canProcess) {
			log.trace("Adding job.");
			jobQueue.add(job, priority);
			if (log.isTraceEnabled()) {
				log.trace("Queue after: " + jobQueue);
			}
			maintenanceThread.boo();
		}
		return canProcess;
	}

	public abstract void addNonProcessingExcuses(Job job, NonProcessingExcuses excuses) throws SecureCryptoException;

	/************************ private methods and classes *********************************/

	private void cleanUpQueue() {
		// Holding the queue's monitor across peek and remove keeps positions stable, because
		// JobQueue's methods synchronize on the same object. On removal queuePos stays put, since
		// the next job shifts into it. For example, a queue of [done, waiting, done] loses
		// position 0, keeps the waiting job at 0, then loses position 1.
		synchronized (jobQueue) {
			int queueSize = jobQueue.size();
			int queuePos = 0;
			while (queuePos < queueSize) {
				Job job = jobQueue.peek(queuePos);
				if (job.isCanRemoveFromQueue()) {
					jobQueue.remove(queuePos);
					queueSize--;
				} else {
					queuePos++;
				}
			}
		}
	}

	private enum ServeQueueStatus {
		JOB_REMOVED, JOB_PROCESSED, JOB_BEING_DONE_BY_OTHER_RESOURCE
	};

	/**
	 * booed records a pending wake-up, so a signal sent while the loop is busy is not lost.
	 */
	private class MaintenanceThread extends Thread {

		private boolean shuttingDown;
		private boolean booed;

		public MaintenanceThread(String name) {
			super("Resource-" + name);
			this.shuttingDown = false;
			this.booed = false;
		}

		public void run() {
			while (!shuttingDown) {
				log.trace("Waiting for a signal to start trying to process job...");
				boolean needToServeQueue = waitForBoo(2000); // Will wait until booed or 2 seconds passed
				if (log.isTraceEnabled()) {
					log.trace("Waiting done. Need to serve queue = " + needToServeQueue);
				}
				if (log.isTraceEnabled()) {
					log.trace("Current queue=" + jobQueue);
				}
				// Without a signal the 2-second wait just expired, so only finished jobs are
				// cleaned up. After a processed job the scan restarts at 0, because
				// higher-priority jobs may have arrived. After a removal the position is kept; a
				// job claimed by another resource is skipped.
				if (needToServeQueue) {
					int queuePos = 0;
					while (isAvailable() && queuePos < jobQueue.size()) {
						ServeQueueStatus status = serveQueue(queuePos);
						if (status == ServeQueueStatus.JOB_BEING_DONE_BY_OTHER_RESOURCE) {
							queuePos++;
						} else if (status == ServeQueueStatus.JOB_PROCESSED) {
							queuePos = 0;
						}
					}
				} else {
					cleanUpQueue();
				}
			}
			log.info("Resource shut down.");
		}

		/**
		 * takeJob succeeds only for a WAITING job, so a job another resource is running stays in
		 * place untouched.
		 */
		private ServeQueueStatus serveQueue(int queuePos) {
			log.trace("Attempting to serve queuePos=" + queuePos);
			Job job = jobQueue.peek(queuePos);
			ServeQueueStatus status;
			if (job.isCanRemoveFromQueue()) {
				log.trace("Removing job from queue");
				jobQueue.remove(queuePos);
				status = ServeQueueStatus.JOB_REMOVED;
			} else {
				boolean gotIt = job.takeJob();
				log.trace("Got the job = " + gotIt);
				if (gotIt) {
					processJobNow(job, queuePos);
					status = ServeQueueStatus.JOB_PROCESSED;
				} else {
					status = ServeQueueStatus.JOB_BEING_DONE_BY_OTHER_RESOURCE;
				}
			}
			return status;
		}

		/**
		 * A RETRY response returns the job to WAITING and wakes every resource in the pool. Any
		 * other response completes the job and wakes the caller blocked in Job.waitFor.
		 */
		private void processJobNow(Job job, int pos) {
			try {
				JobResponse response = process(job);
				if (response.getStatus() == JobResponse.Status.RETRY) {
					job.requeueJob();
					pool.notifyJobAvailable(); // I.e. will cause this method to get called in any idle resources, too...
				} else {
					job.notifyComplete(response);
					// Jobs added meanwhile may have moved it from pos; it is then removed later by
					// serveQueue or cleanUpQueue.
					synchronized (jobQueue) {
						if (jobQueue.peek(pos) == job) {
							jobQueue.remove(pos);
						}
					}
				}
			} catch (JobResourceBinderException x) {
				log.warn("Job failed", x);
				if (x.getExcusesStr() != null) {
					log.debug(x.getExcusesStr());
				}
				// A processing exception ends the job as FAILED with no payload. The job stays
				// queued until serveQueue or cleanUpQueue drops it.
				JobResponse failedResp = new JobResponse(JobResponse.Status.FAILED, null);
				job.notifyComplete(failedResp);
			}
		}

		/**
		 * The wait is skipped when a signal is already pending. The flag is read and cleared under
		 * the monitor, so each signal triggers one scan. An interrupt only ends the wait early.
		 */
		private boolean waitForBoo(long timeout) {
			boolean gotBoo;
			synchronized (this) {
				if (!booed) {
					try {
						wait(timeout);
					} catch (InterruptedException x) {
					}
				}
				gotBoo = booed;
				booed = false;
			}
			return gotBoo;
		}

		/**
		 * The flag is checked only at the top of run, so a scan already under way completes; boo
		 * cuts the wait short.
		 */
		void shutDown() {
			shuttingDown = true;
			boo();
		}

		/**
		 * The pending flag is set before notify, so a signal sent while the thread is not waiting
		 * is seen by the next waitForBoo.
		 */
		synchronized void boo() {
			booed = true;
			notify();
		}
	}

	JobQueue getQueue() {
		return jobQueue;
	}
}
