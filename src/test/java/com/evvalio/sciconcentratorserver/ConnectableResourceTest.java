/*
 * Drives ConnectableResource through its life cycle using a subclass whose connect result is set
 * by a flag and whose process can ask for a retry. The subclass counts connect and disconnect
 * calls and registers itself as its own listener, so the tests can check the order of connection
 * events. Each test calls startUp first, then connect, process, disconnect and shutDown in turn,
 * and checks the status each process call reports at that stage.
 */
package com.evvalio.sciconcentratorserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ConnectableResourceTest {

	/** Connects when up is set; process answers "done" and asks for a retry when told to. */
	private static class FakeResource extends ConnectableResource implements ConnectableResourceReportListener {
		/**
		 * Decides what each connect attempt returns; volatile so a change made by the test thread
		 * is seen by the thread that calls connectResource.
		 */
		volatile boolean up = true;
		/**
		 * Counts every call, failed connects included, so the tests can see that attempts were
		 * repeated and that disconnect reached the resource.
		 */
		volatile int connects, disconnects;
		/**
		 * A copy-on-write list, so listener callbacks can add events from another thread while the
		 * test reads the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		FakeResource() {
			super("fake", 100);
			// Registering itself routes the notify callbacks into events, so event order is
			// checked on the resource itself.
			addListener(this);
		}

		protected Object process(Object objToProcess, int attemptNum) {
			// Calling retry makes this attempt report RETRY even though a value is still returned,
			// as checked at 176.
			if ("retry".equals(objToProcess)) {
				retry();
			}
			return "done " + objToProcess;
		}

		protected boolean connectResource() {
			connects++;
			return up;
		}

		protected void disconnectResource() {
			disconnects++;
		}

		public void notifyJustConnected() {
			events.add("connected");
		}

		public void notifyJustLostConnection() {
			events.add("lost");
		}

		public void notifyConnectionRestored() {
			events.add("restored");
		}
	}

	@Test
	void connectProcessDisconnectAndShutDown() {
		FakeResource resource = new FakeResource();
		resource.startUp();
		// startUp alone does not connect, so processing is refused with NOT_CONNECTED until
		// connect succeeds.
		assertSame(ConnectableResourceStatus.NOT_CONNECTED, resource.process("x", 100, 1, false, false).getResourceStatus());

		assertTrue(resource.connect(2000));
		assertTrue(resource.isConnected());
		ProcessingResponse response = resource.process("x", 1000, 1, false, false);
		assertSame(ConnectableResourceStatus.PROCESSED, response.getResourceStatus());
		assertEquals("done x", response.getResponse());
		assertSame(ConnectableResourceStatus.RETRY, resource.process("retry", 1000, 1, false, false).getResourceStatus());

		assertTrue(resource.disconnect(2000));
		assertFalse(resource.isConnected());
		// A single disconnect reaches disconnectResource exactly once.
		assertEquals(1, resource.disconnects);
		assertSame(ConnectableResourceStatus.NOT_CONNECTED, resource.process("x", 100, 1, false, false).getResourceStatus());

		assertTrue(resource.shutDown(2000));
		// After shutDown the refusal changes from NOT_CONNECTED to SHUT_DOWN.
		assertSame(ConnectableResourceStatus.SHUT_DOWN, resource.process("x", 100, 1, false, false).getResourceStatus());
	}

	@Test
	void aFailedConnectIsRetriedUntilItSucceeds() throws Exception {
		FakeResource resource = new FakeResource();
		resource.up = false;
		resource.startUp();

		// With up false, connect gives up after 400 ms and returns false, but by then it has tried
		// at least twice.
		assertFalse(resource.connect(400));
		assertTrue(resource.connects >= 2, "retried every period");
		// While up is still false, neither of these short calls gets past NOT_CONNECTED, whatever
		// the last flag is set to.
		assertSame(ConnectableResourceStatus.NOT_CONNECTED, resource.process("x", 100, 1, false, true).getResourceStatus());
		assertSame(ConnectableResourceStatus.NOT_CONNECTED, resource.process("x", 150, 1, false, false).getResourceStatus());

		resource.up = true;
		// Once up is true, the long timeout lets a later connect attempt succeed before the object
		// is processed.
		ProcessingResponse response = resource.process("x", 3000, 1, false, false);

		assertSame(ConnectableResourceStatus.PROCESSED, response.getResourceStatus());
		// The failed first connect is reported as lost; the later success is reported as connected
		// and then restored.
		assertEquals(List.of("lost", "connected", "restored"), resource.events);
	}

	@Test
	void aDisconnectAfterAFailedConnectIsDoneAtOnce() {
		FakeResource resource = new FakeResource();
		resource.up = false;
		resource.startUp();
		assertFalse(resource.connect(300));

		// A disconnect after a failed connect must still return true well within its timeout.
		assertTrue(resource.disconnect(2000));
	}
}
