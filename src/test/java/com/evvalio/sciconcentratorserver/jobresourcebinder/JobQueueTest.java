/*
 * Checks JobQueue ordering and copying. peek and remove index from the head: higher priority
 * numbers come first, and equal priorities keep the order they were added in. An index outside the
 * queue gives null. copyTo keeps priorities, skips completed jobs and makes each copied job count
 * both queues.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class JobQueueTest {

	@Test
	void servesHigherPrioritiesFirstAndEachPriorityInOrderOfAddition() {
		JobQueue queue = new JobQueue(2, 4);
		Job low = new Job("low"), normal1 = new Job("normal1"), normal2 = new Job("normal2");
		queue.add(low, 0);
		queue.add(normal1, 1);
		queue.add(normal2, 1);

		assertSame(normal1, queue.peek(0));
		assertSame(normal2, queue.peek(1));
		assertSame(low, queue.peek(2));
		assertNull(queue.peek(3));
		assertNull(queue.peek(-1));

		// remove returns the job at that position and drops that job's queue count to zero.
		assertSame(normal2, queue.remove(1));
		assertSame(low, queue.peek(1), "later positions shift down after a removal");
		assertEquals(2, queue.size());
		assertEquals(0, normal2.getNumberOfQueues());
	}

	@Test
	void copiesOnlyJobsThatAreNotDoneKeepingTheirPriority() {
		JobQueue source = new JobQueue(2, 4), dest = new JobQueue(2, 4);
		Job done = new Job("done"), low = new Job("low"), normal = new Job("normal");
		source.add(done, 1);
		source.add(low, 0);
		source.add(normal, 1);
		// The job is completed after it was queued, so copyTo must check for this when it copies,
		// not when the job was added.
		done.notifyComplete(new JobResponse(JobResponse.Status.COMPLETE, null));

		source.copyTo(dest);

		assertEquals(2, dest.size());
		assertSame(normal, dest.peek(0));
		assertSame(low, dest.peek(1));
		// The copied job still belongs to the source queue as well as the destination, so its
		// count is 2.
		assertEquals(2, normal.getNumberOfQueues(), "a copied job is held by both queues");
	}
}
