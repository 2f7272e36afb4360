/*
 * Checks the concentrator's RSA key cache through the GUI port's NewUpdates answer. The fourth
 * '#'-separated part of that answer lists one entry per key length and exponent. The shared
 * instance caches 1024-bit keys with exponent 65537: one test waits for that cache to fill, then
 * compares hit and miss counts around one cached request and one uncached request. Separate
 * instances check a cache that is empty when the request arrives, and an answer with no key cache
 * part.
 */
package com.evvalio.scijmscma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.evvalio.scicomms.GenerateKeyPair;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.RG7000ProtectedKey;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.Usage;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyCachingTest {

	/** The entry for 65537 and this length in the GUI port's key cache part: length/exponent/target/cached/hits/misses. */
	static long[] cacheEntry(RunningConcentrator sci, int length) throws Exception {
		// Takes part 3 of the answer and its comma-separated entries, and returns the first entry
		// for this length with exponent 65537, or null if none is listed.
		for (String entry : sci.gui("NewUpdates").split("#")[3].split(",")) {
			if (entry.startsWith(length + "/65537/")) {
				return Arrays.stream(entry.split("/")).mapToLong(Long::parseLong).toArray();
			}
		}
		return null;
	}

	/**
	 * Polls every 200 ms for up to 30 s until the cached count (index 3) reaches the target (index
	 * 2). It returns the last entry even if the cache is not full, so the caller's assertion
	 * reports the shortfall.
	 */
	static long[] awaitFullCache(RunningConcentrator sci) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		long[] entry = cacheEntry(sci, 1024);
		while (entry[3] < entry[2] && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			entry = cacheEntry(sci, 1024);
		}
		return entry;
	}

	static KeyPair generate(RunningConcentrator sci, int length, Usage usage) throws Exception {
		// The exponent bytes 01 00 01 are 65537, the exponent the cache holds.
		return sci.send(new GenerateKeyPair(new RsaKeyGenOptions(length, new byte[] {1, 0, 1}, usage, PrimeStrength.DEFAULT,
				null, null, false))).getKeyPair();
	}

	@Test
	void aFullCacheServesItsLengthAndTheHsmTheOthers() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		long[] full = awaitFullCache(sci);
		// Three keys are cached when the cache is full.
		assertEquals(3, full[3], "filled to its target");

		KeyPair hit = generate(sci, 1024, Usage.SIGNATURE);
		long[] afterHit = cacheEntry(sci, 1024);
		KeyPair miss = generate(sci, 768, Usage.DATA);
		long[] afterMiss = cacheEntry(sci, 1024);

		// A 1024-bit request adds one to the hits (index 4).
		assertEquals(full[4] + 1, afterHit[4], "a hit");
		assertEquals(Usage.SIGNATURE, hit.getProtectedKey().getUsage());
		assertEquals(Usage.SIGNATURE, hit.getAuthenticKey().getUsage());
		assertInstanceOf(RG7000ProtectedKey.class, hit.getProtectedKey());
		// A 768-bit request leaves the 1024-bit hits unchanged, because that length is not cached.
		assertEquals(afterHit[4], afterMiss[4], "a length not cached is generated on the HSM");
		// It also creates a 768 entry with target, cached and hits all 0 and one miss.
		assertEquals(List.of(768L, 65537L, 0L, 0L, 0L, 1L), Arrays.stream(cacheEntry(sci, 768)).boxed().toList(), "and counted as its miss");
		assertEquals(Usage.DATA, miss.getProtectedKey().getUsage());
	}

	@Test
	void aRequestFindingTheCacheEmptyIsAMiss() throws Exception {
		// With keyCachingThreads=0 the test relies on the 1024/65537 cache being empty when the
		// request arrives, so the key comes from the HSM and counts as a miss.
		RunningConcentrator sci = new RunningConcentrator("keyCaching=1024/65537/2\nkeyCachingThreads=0\n");

		KeyPair generated = generate(sci, 1024, Usage.DATA);

		assertEquals(Usage.DATA, generated.getProtectedKey().getUsage());
		long[] entry = cacheEntry(sci, 1024);
		assertEquals(0, entry[4]);
		assertEquals(1, entry[5]);
	}

	@Test
	void withoutKeyCachingTheGuiAnswerHasNoKeyCachePart() throws Exception {
		RunningConcentrator sci = new RunningConcentrator("");

		// Without key caching the answer has only three '#' parts.
		assertEquals(3, sci.gui("NewUpdates").split("#").length);
	}
}
