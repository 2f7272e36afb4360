/*
 * Checks how SharedResourcePool hands jobs to SharedResource subclasses. NamedResource always
 * reports itself available and accepts a job only when the command's text starts with its name;
 * when it refuses, it gives one excuse. The tests cover four cases: an empty pool, a job every
 * resource refuses, a job one resource accepts, and a higher-priority job queued while another job
 * is running. The pool's process returns only after the job has a response, so the tests read the
 * outcome from the Job afterwards.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.securecrypto.NonProcessingExcuses;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class SharedResourcePoolTest {

	/** A resource that takes the jobs whose command starts with its name. */
	private static class NamedResource extends SharedResource {
		private final String name;

		NamedResource(String name, SharedResourcePool pool) {
			super(name, 2, 4, pool);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		protected boolean isAvailable() {
			return true;
		}

		protected boolean isCanProcess(Job job) {
			// With names A and B, "B7" goes only to B and "C1" to neither.
			return job.getCommand().toString().startsWith(name);
		}

		protected JobResponse processJob(Job job) {
			return new JobResponse(JobResponse.Status.COMPLETE, name + " did " + job.getCommand());
		}

		/**
		 * The pool collects this excuse under the resource's name, shown as "A:" followed by the
		 * excuse indented on the next line.
		 */
		public void addNonProcessingExcuses(Job job, NonProcessingExcuses excuses) {
			excuses.addExcuse(name + " only takes commands starting with its name");
		}
	}

	@Test
	void aPoolWithNoResourceRefusesWithoutReasons() {
		JobResourceBinderException x = assertThrows(JobResourceBinderException.class,
				() -> new SharedResourcePool().process(new Job("any"), 1, 1000));
		assertEquals("No HSMs are currently available", x.getMessage());
		// With no resources there is no excuse to collect, so the excuse string is null.
		assertNull(x.getExcusesStr());
	}

	@Test
	void aJobNoResourceCanTakeIsRefusedWithEachResourcesReasons() {
		SharedResourcePool pool = new SharedResourcePool();
		pool.addToPool("A", new NamedResource("A", pool));
		pool.addToPool("B", new NamedResource("B", pool));

		JobResourceBinderException x = assertThrows(JobResourceBinderException.class, () -> pool.process(new Job("C1"), 1, 1000));

		assertTrue(x.getExcusesStr().contains("A:\n  A only takes commands starting with its name"), x.getExcusesStr());
		assertTrue(x.getExcusesStr().contains("B:\n  B only takes commands starting with its name"), x.getExcusesStr());
		// Shuts the pool's resources down so they do not carry over into the next test.
		pool.shutDownAllResources();
	}

	@Test
	void aJobGoesToTheResourceThatCanTakeIt() throws Exception {
		SharedResourcePool pool = new SharedResourcePool();
		pool.addToPool("A", new NamedResource("A", pool));
		pool.addToPool("B", new NamedResource("B", pool));
		Job job = new Job("B7");

		pool.process(job, 1, 5000);

		assertEquals(JobResponse.Status.COMPLETE, job.getResponse().getStatus());
		assertEquals("B did B7", job.getResponse().getResponseObj());
		pool.shutDownAllResources();
	}

	private static Thread submit(SharedResourcePool pool, Job job, int priority) {
		// process blocks until the job ends, so it runs on its own thread. A refusal is dropped
		// here, and the test reads the result from the job instead.
		Thread submitter = new Thread(() -> {
			try {
				pool.process(job, priority, 3000);
			} catch (JobResourceBinderException x) {
			}
		});
		submitter.start();
		return submitter;
	}

	@Test
	void aJobQueuedAheadOfTheRunningOneIsDoneToo() throws Exception {
		SharedResourcePool pool = new SharedResourcePool();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		// processJob signals that it has started and then blocks until released, so a second job
		// can be queued while the first is still running.
		NamedResource resource = new NamedResource("A", pool) {
			protected JobResponse processJob(Job job) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException x) {
				}
				return super.processJob(job);
			}
		};
		pool.addToPool("A", resource);
		Job running = new Job("A1"), urgent = new Job("A2");

		Thread first = submit(pool, running, 0);
		started.await();
		Thread second = submit(pool, urgent, 1);
		// Waits until the queue holds two jobs, so the priority 1 job is queued before the running
		// one is released.
		while (resource.getQueue().size() < 2) {
			Thread.sleep(10);
		}
		// Releasing the first job lets both jobs finish; the joins wait for both submitters to
		// return.
		release.countDown();
		first.join();
		second.join();

		assertEquals(JobResponse.Status.COMPLETE, running.getResponse().getStatus());
		// The job queued ahead of the running one is processed too, not lost.
		assertEquals(JobResponse.Status.COMPLETE, urgent.getResponse().getStatus());
		pool.shutDownAllResources();
	}
}
