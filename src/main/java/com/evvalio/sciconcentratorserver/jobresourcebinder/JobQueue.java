package com.evvalio.sciconcentratorserver.jobresourcebinder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A queue of jobs which have different priorities. This is done via having the queue be made of several queues, each with a different
 * priority. Jobs of a higher priority are served before jobs of a lower priority. Jobs of the same priority are served in the order of
 * their addition. In order to use the queue as a single queue, it is traversed by ascending positions, starting with the highest
 * priority queue. All public methods of the queue are synchronized.
 */
public class JobQueue {

	private static final Logger log = Logger.getLogger(JobQueue.class);

	/**
	 * Index is the priority. The highest index is served first, because locate walks from the last
	 * list down.
	 */
	private final List<Job>[] singlePriorityQueues;

	public JobQueue(int numOfPriorities, int initCapacityPerPriority) {
		singlePriorityQueues = new List[numOfPriorities];
		for (int i = 0; i < numOfPriorities; i++) {
			singlePriorityQueues[i] = new ArrayList<Job>(initCapacityPerPriority);
		}
	}

	/**
	 * Priority must be within 0 to numOfPriorities-1, or the array index throws. Each add raises
	 * the job's queue count.
	 */
	public synchronized void add(Job job, int priority) {
		singlePriorityQueues[priority].add(job);
		job.incNumOfQueues();
	}

	public synchronized Job peek(int queuePos) {
		return locate(queuePos, false);
	}

	/**
	 * Later positions shift down by one after a removal.
	 */
	public synchronized Job remove(int queuePos) {
		Job job = locate(queuePos, true);
		if (job != null) {
			job.decNumberOfQueues();
		}
		return job;
	}

	public synchronized int size() {
		int size = 0;
		for (List<Job> list : singlePriorityQueues) {
			size += list.size();
		}
		return size;
	}

	/**
	 * Done jobs are skipped. Copied jobs keep their priority and are then held by both queues.
	 */
	public synchronized void copyTo(JobQueue destQueue) {
		for (int priority = 0; priority < singlePriorityQueues.length; priority++) {
			List<Job> srcJobList = singlePriorityQueues[priority];
			for (Job job : srcJobList) {
				if (!job.isCanRemoveFromQueue()) {
					destQueue.add(job, priority);
				}
			}
		}
	}

	/******************************* private methods ****************************/

	private Job locate(int queuePos, boolean remove) {
		// queuePos counts across all lists, highest priority first, e.g. sizes 1, 3, 2 for
		// priorities 2, 1, 0. Position 2 is offset 1 in priority 1. A negative position or one of
		// size or more gives null.
		int toGoForward = queuePos;
		if (toGoForward >= 0) {
			// Walk from the highest priority queue down to the lowest
			for (int i = singlePriorityQueues.length - 1; i >= 0; i--) {
				int singleQueueLength = singlePriorityQueues[i].size();
				if (singleQueueLength > toGoForward) {
					List<Job> foundList = singlePriorityQueues[i];
					int foundOffset = toGoForward;
					Job retVal = foundList.get(foundOffset);
					if (remove) {
						foundList.remove(foundOffset);
					}
					return retVal;
				}
				toGoForward -= singleQueueLength;
			}
		}
		return null;
	}

	public synchronized String toString() {
		int size = size();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < size; i++) {
			Job job = peek(i);
			buff.append(job.getCommand()).append(",");
		}
		return buff.toString();
	}
}
