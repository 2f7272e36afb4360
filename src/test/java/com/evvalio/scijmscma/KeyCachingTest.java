package com.evvalio.scijmscma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.evvalio.scicomms.GenerateKeyPair;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.RG7000ProtectedKey;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.Usage;

import org.junit.jupiter.api.Test;

class KeyCachingTest {

	/** The GUI port's key cache part: length/exponent/target/cached/hits/misses. */
	static long[] cacheEntry(RunningConcentrator sci) throws Exception {
		String[] fields = sci.gui("NewUpdates").split("#")[3].split("/");
		long[] values = new long[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = Long.parseLong(fields[i]);
		}
		return values;
	}

	static long[] awaitFullCache(RunningConcentrator sci) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		long[] entry = cacheEntry(sci);
		while (entry[3] < entry[2] && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			entry = cacheEntry(sci);
		}
		return entry;
	}

	static KeyPair generate(RunningConcentrator sci, int length, Usage usage) throws Exception {
		return sci.send(new GenerateKeyPair(new RsaKeyGenOptions(length, new byte[] {1, 0, 1}, usage, PrimeStrength.DEFAULT,
				null, null, false))).getKeyPair();
	}

	@Test
	void aFullCacheServesItsLengthAndTheHsmTheOthers() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		long[] full = awaitFullCache(sci);
		assertEquals(3, full[3], "filled to its target");

		KeyPair hit = generate(sci, 1024, Usage.SIGNATURE);
		long[] afterHit = cacheEntry(sci);
		KeyPair miss = generate(sci, 768, Usage.DATA);
		long[] afterMiss = cacheEntry(sci);

		assertEquals(full[4] + 1, afterHit[4], "a hit");
		assertEquals(Usage.SIGNATURE, hit.getProtectedKey().getUsage());
		assertEquals(Usage.SIGNATURE, hit.getAuthenticKey().getUsage());
		assertInstanceOf(RG7000ProtectedKey.class, hit.getProtectedKey());
		assertEquals(afterHit[4], afterMiss[4], "a length not cached is generated on the HSM");
		assertEquals(Usage.DATA, miss.getProtectedKey().getUsage());
	}

	@Test
	void aRequestFindingTheCacheEmptyIsAMiss() throws Exception {
		RunningConcentrator sci = new RunningConcentrator("keyCaching=1024/65537/2\nkeyCachingThreads=0\n");

		KeyPair generated = generate(sci, 1024, Usage.DATA);

		assertEquals(Usage.DATA, generated.getProtectedKey().getUsage());
		long[] entry = cacheEntry(sci);
		assertEquals(0, entry[4]);
		assertEquals(1, entry[5]);
	}

	@Test
	void withoutKeyCachingTheGuiAnswerHasNoKeyCachePart() throws Exception {
		RunningConcentrator sci = new RunningConcentrator("");

		assertEquals(3, sci.gui("NewUpdates").split("#").length);
	}
}
