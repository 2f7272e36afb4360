/*
 * Keeps named resources in a map and offers each new job to every resource. The caller then blocks
 * in Job.waitFor until some resource completes the job or the timeout passes. A resource added
 * later receives the unfinished jobs of the existing ones. Failed scheduling is repeated once to
 * collect per-resource reasons for the exception.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCryptoException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A pool of named shared resources. New jobs are added to the queue of every resource that can process them, and the caller then waits
 * for the job's response until the given timeout.
 */
public class SharedResourcePool {

	private static final Logger log = Logger.getLogger(SharedResourcePool.class);

	private final Map<String, SharedResource> resourceMap;
	/**
	 * A sorted copy of the map keys, replaced rather than modified on each change, so an array
	 * already returned by getResourceNames does not change afterwards.
	 */
	private String[] resourceNames;

	public SharedResourcePool() {
		this.resourceMap = new HashMap<String, SharedResource>();
		// Starts resourceNames as an empty array, so toString works before any resource is added.
		updateNamesList();
	}

	/**
	 * Jobs are copied before the new resource enters the map, so it never copies from itself. A
	 * job queued on several existing resources is added once per source; takeJob still lets only
	 * one resource run it.
	 */
	public synchronized void addToPool(String name, SharedResource resource) {
		for (SharedResource src : resourceMap.values()) {
			src.copyJobsTo(resource);
		}
		resourceMap.put(name, resource);
		updateNamesList();
	}

	/**
	 * Only the map entry goes; the resource's queue and maintenance thread are left as they are.
	 */
	public synchronized void removeFromPool(String name) {
		resourceMap.remove(name);
		updateNamesList();
	}

	public synchronized int size() {
		return resourceMap.size();
	}

	public synchronized boolean contains(String name) {
		return resourceMap.containsKey(name);
	}

	public synchronized SharedResource getResource(String name) {
		return resourceMap.get(name);
	}

	public synchronized String[] getResourceNames() {
		return resourceNames;
	}

	/**
	 * Not synchronized, so the wait does not hold the pool's lock. It throws before waiting when
	 * no resource accepts the job; afterwards the result is read from the Job.
	 */
	public void process(Job job, int priority, long timeout) throws JobResourceBinderException {
		addJob(job, priority);
		job.waitFor(timeout);
	}

	public synchronized void shutDownAllResources() {
		for (SharedResource res : resourceMap.values()) {
			res.shutDown();
		}
	}

	/****************************** private methods *************************************/

	private synchronized void addJob(Job job, int priority) throws JobResourceBinderException {
		// The first pass builds no excuses. Only when no resource takes the job does the second
		// pass repeat scheduling to gather reasons, and its exception reaches the caller.
		try {
			addJob(job, priority, false);
		} catch(JobResourceBinderException x) {
			// Try again, this time collecting the reasons why no resource could take the job
			addJob(job, priority, true);
		}
	}

	private synchronized void addJob(Job job, int priority, boolean findExcuses) throws JobResourceBinderException {

		// excuses exists only when findExcuses is true, and every use below checks that flag
		// first.
		NonProcessingExcuses excuses = findExcuses ? new NonProcessingExcuses() : null;
		boolean jobScheduled = false;

		if (resourceMap.size() == 0) {
			throw new JobResourceBinderException("No HSMs are currently available");
		} else {
			// Every resource is offered the job, not just the first that accepts it, so the job
			// can sit in several queues.
			for (SharedResource res : resourceMap.values()) {
				try {
					if (!jobScheduled && findExcuses) {
						excuses.newCryptoModule(res.getName());
					}
					boolean scheduled = res.addJobIfCanProcess(job, priority);
					jobScheduled |= scheduled;
					if (!jobScheduled && findExcuses) {
						res.addNonProcessingExcuses(job, excuses);
					}
				} catch (JobResourceBinderException x) {
					log.warn("Failed to determine whether or not this CryptoModule can process the command", x);
					if (!jobScheduled && findExcuses) {
						excuses.addExcuse(x, "Failed to determine whether or not this CryptoModule can process the command");
					}
				} catch (SecureCryptoException x) {
					log.warn("Failed to get reason for why this CryptoModule cannot process the command", x);
					if (!jobScheduled && findExcuses) {
						excuses.addExcuse("Failed to get reason for why this CryptoModule cannot process the command: " + x.getMessage());
					}
				}
			}
		}

		if (!jobScheduled) {
			if (findExcuses) {
				throw new JobResourceBinderException("No HSMs could process the job: " + job, excuses);
			} else {
				throw new JobResourceBinderException("No HSMs could process the job: " + job);
			}
		}
	}

	/**
	 * Called by a resource's maintenance thread after a RETRY; it wakes every resource, including
	 * that one.
	 */
	public synchronized void notifyJobAvailable() {
		for (SharedResource res : resourceMap.values()) {
			res.notifyJobAvailable();
		}
	}

	private void updateNamesList() {
		// For keys b and a this gives [a, b].
		String[] names = resourceMap.keySet().toArray(new String[resourceMap.size()]);
		Arrays.sort(names);
		resourceNames = names;
	}

	public synchronized String describeQueue() {
		StringBuffer buff = new StringBuffer("Queues=");
		for (SharedResource res : resourceMap.values()) {
			buff.append(res.getQueue()).append(" ; ");
		}
		return buff.toString();
	}

	/************************ Overridden Object methods ********************************/

	public synchronized String toString() {
		// Joins the sorted names with commas, so resources a and b give "a, b".
		StringBuffer buff = new StringBuffer();
		String[] resourceNames = getResourceNames();
		for (int i = 0; i < resourceNames.length; i++) {
			if (i != 0) {
				buff.append(", ");
			}
			buff.append(resourceNames[i]);
		}
		return buff.toString();
	}
}
