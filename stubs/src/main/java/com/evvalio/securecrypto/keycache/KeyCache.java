/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto.keycache), which cannot be had here: a cache of RSA key pairs. Its spec is LENGTH/EXPONENT/COUNT[,...]; startUp() starts the threads
 * that keep each entry filled to COUNT through the RsaKeyGenerator. */
package com.evvalio.securecrypto.keycache;

import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCryptoException;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.Logger;

public class KeyCache {

	private static final Logger log = Logger.getLogger(KeyCache.class);
	private static final long RETRY_AFTER_FAILURE_MS = 2000;

	private final List<Entry> entries = new ArrayList<Entry>();
	private final int threads;
	private final RsaKeyGenerator generator;

	public KeyCache(String spec, int threads, RsaKeyGenerator generator) throws SecureCryptoException {
		for (String entrySpec : spec.split(",")) {
			String[] fields = entrySpec.trim().split("/");
			try {
				entries.add(new Entry(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), Integer.parseInt(fields[2])));
			} catch (RuntimeException x) {
				throw new SecureCryptoException("Key cache entry is not LENGTH/EXPONENT/COUNT: " + entrySpec);
			}
		}
		this.threads = threads;
		this.generator = generator;
	}

	public void startUp() {
		for (int i = 0; i < threads; i++) {
			Thread filler = new Thread(this::fill, "KeyCacheFiller-" + i);
			filler.setDaemon(true);
			filler.start();
		}
	}

	/**
	 * A cached pair of the length and exponent asked for, made for the usage asked for (a hit); null when
	 * there is none (a miss).
	 */
	public KeyPair take(RsaKeyGenOptions options) throws SecureCryptoException {
		byte[] exponent = options.getPublicExponent();
		KeyPair pair;
		synchronized (this) {
			Entry entry = entryFor(options.getLength(), exponent == null ? 65537 : new BigInteger(1, exponent).longValue());
			pair = entry.pairs.pollFirst();
			if (pair == null) {
				entry.misses++;
				return null;
			}
			entry.hits++;
			notifyAll();
		}
		return generator.adjustKeyUsage(pair, options.getUsage());
	}

	/** The entry of that length and exponent; one not cached gets an entry with a target of 0, which counts its misses. */
	private Entry entryFor(int length, long exponent) {
		for (Entry e : entries) {
			if (e.length == length && e.exponent == exponent) {
				return e;
			}
		}
		Entry added = new Entry(length, exponent, 0);
		entries.add(added);
		return added;
	}

	public synchronized KeyCacheReport generateReport() {
		KeyCacheReport report = new KeyCacheReport();
		for (Entry e : entries) {
			report.addEntry(e.length, e.exponent, e.target, e.pairs.size(), e.hits, e.misses);
		}
		return report;
	}

	private void fill() {
		while (true) {
			Entry entry;
			synchronized (this) {
				while ((entry = nextToFill()) == null) {
					try {
						wait();
					} catch (InterruptedException x) {
						return;
					}
				}
				entry.inProgress++;
			}
			KeyPair pair = null;
			try {
				pair = generator.generateKey(new RsaKeyGenOptions(entry.length, BigInteger.valueOf(entry.exponent).toByteArray(),
						null, PrimeStrength.DEFAULT, null, null, true));
			} catch (SecureCryptoException x) {
				log.warn("Failed to generate an RSA key pair for the key cache: " + x.getMessage());
			}
			synchronized (this) {
				entry.inProgress--;
				if (pair != null) {
					entry.pairs.addLast(pair);
					log.info("Key cache RSA " + entry.length + "/" + entry.exponent + ": " + entry.pairs.size() + " of " + entry.target + " cached");
				}
			}
			if (pair == null) {
				try {
					Thread.sleep(RETRY_AFTER_FAILURE_MS);
				} catch (InterruptedException x) {
					return;
				}
			}
		}
	}

	private Entry nextToFill() {
		for (Entry e : entries) {
			if (e.pairs.size() + e.inProgress < e.target) {
				return e;
			}
		}
		return null;
	}

	private static class Entry {
		private final int length;
		private final long exponent;
		private final int target;
		private final Deque<KeyPair> pairs = new ArrayDeque<KeyPair>();
		private int inProgress;
		private long hits;
		private long misses;

		Entry(int length, long exponent, int target) {
			this.length = length;
			this.exponent = exponent;
			this.target = target;
		}
	}
}
