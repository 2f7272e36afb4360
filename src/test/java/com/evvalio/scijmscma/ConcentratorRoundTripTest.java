/*
 * Sends commands to a running concentrator through RunningConcentrator and checks what comes back.
 * The cases are status and random bytes, refusals with each module's reasons, an object that is
 * not a command, and recovery after the HSM stops. Most tests share one instance from shared();
 * the tests that close the HSM build their own instance so the shared one is left untouched.
 */
package com.evvalio.scijmscma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.scicomms.CalculateKeyCheckValue;
import com.evvalio.scicomms.GenerateRandom;
import com.evvalio.scicomms.GetStatus;
import com.evvalio.scicomms.SCIExceptionResponse;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureModuleStatus;
import com.evvalio.securecrypto.Usage;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConcentratorRoundTripTest {

	@Test
	void getStatusAndGenerateRandomComeBackExecuted() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		// Counters are read before sending. The first one must grow by at least the three commands
		// sent here; "at least" leaves room for other tests that use the shared instance.
		long okBefore = sci.counters()[0];

		SecureModuleStatus status = sci.send(new GetStatus()).getModuleStatus();
		byte[] first = sci.send(new GenerateRandom(16)).getRandom();
		byte[] second = sci.send(new GenerateRandom(16)).getRandom();

		assertEquals("RG7000", status.getModuleName());
		assertEquals(16, first.length);
		// Two requests for random bytes must not return the same bytes.
		assertFalse(Arrays.equals(first, second));
		assertTrue(sci.counters()[0] >= okBefore + 3);
	}

	@Test
	void aCommandNoModuleCanTakeComesBackWithEachModulesReasons() throws Exception {
		// The key claims SM type RG7000 and MK identifier FF, which the connected module
		// (identifier 01, by the expected message) cannot use.
		ProtectedKey otherHsmsKey = new ProtectedKey("RG7000", new byte[] {(byte) 0xFF}, Usage.DATA, new byte[16]);

		CalculateKeyCheckValue refused = RunningConcentrator.shared().send(new CalculateKeyCheckValue(otherHsmsKey));

		SecureCryptoException x = assertThrows(SecureCryptoException.class, refused::getCV);
		assertTrue(x.getMessage().contains("No HSMs could process the job"), x.getMessage());
		assertTrue(x.getExtendedMessage().contains("MK identifier 01) cannot use this key (key of SM type RG7000, MK identifier FF)"),
				x.getExtendedMessage());
		// The module whose name ends in /KC refuses too, because it serves only key caching.
		assertTrue(x.getExtendedMessage().contains("/KC:\n  This CryptoModule is only for key caching"), x.getExtendedMessage());
		assertTrue(x.retryMightWork());
	}

	@Test
	void aRequestThatIsNotACommandComesBackAsAnExceptionResponse() throws Exception {
		// A plain string is sent where a command belongs; it comes back as an SCIExceptionResponse
		// instead of breaking the connection.
		Object answer = RunningConcentrator.shared().sendObject("not a command");

		SCIExceptionResponse response = assertInstanceOf(SCIExceptionResponse.class, answer);
		assertTrue(response.getSciException().getMessage().contains("Received object is not a SCICommand object"));
	}

	@Test
	void anHsmThatStopsIsReconnectedWhenItIsBack() throws Exception {
		RunningConcentrator sci = new RunningConcentrator("");
		// After the HSM closes, 2500 ms gives the concentrator time to mark its module Inactive in
		// the GUI port's Init answer.
		sci.hsm.close();
		Thread.sleep(2500);
		String statuses = sci.gui("Init");
		assertTrue(statuses.contains("localhost/" + sci.hsmPort + ",Inactive"), statuses);

		// Restarts the HSM on the same port; awaitModules waits until the concentrator has
		// connected to it again.
		sci.startHsm();
		sci.awaitModules();

		assertTrue(sci.gui("Init").contains("localhost/" + sci.hsmPort + ",Active"));
		assertEquals(8, sci.send(new GenerateRandom(8)).getRandom().length);
	}

	@Test
	void aCommandMeetingAnIoErrorIsRetriedOnTheReconnectedHsm() throws Exception {
		// Closing and restarting the HSM at once, with no wait, leaves the command to meet the
		// broken connection; the test passes only if the command is retried and still returns
		// eight bytes.
		RunningConcentrator sci = new RunningConcentrator("HEARTBEAT_PERIOD=600\n");
		sci.hsm.close();
		sci.startHsm();

		assertEquals(8, sci.send(new GenerateRandom(8)).getRandom().length);
	}
}
