/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto.keycache), which cannot be had here: the state of each key cache entry. Its data line holds no '#', so that it can travel as the
 * last '#' part of a GUI line. */
package com.evvalio.securecrypto.keycache;

import java.util.ArrayList;
import java.util.List;

public class KeyCacheReport {

	private final List<long[]> entries = new ArrayList<long[]>();

	/** An empty report. */
	public KeyCacheReport() {
	}

	/** Reads back what toData() wrote. */
	public KeyCacheReport(String data) {
		for (String entry : data.trim().split(",")) {
			if (entry.length() > 0) {
				String[] fields = entry.split("/");
				long[] values = new long[fields.length];
				for (int i = 0; i < fields.length; i++) {
					values[i] = Long.parseLong(fields[i]);
				}
				entries.add(values);
			}
		}
	}

	void addEntry(int length, long exponent, int target, int cached, long hits, long misses) {
		entries.add(new long[] {length, exponent, target, cached, hits, misses});
	}

	/** length/exponent/target/cached/hits/misses for each entry, comma separated; empty for an empty report. */
	public String toData() {
		StringBuilder sb = new StringBuilder();
		for (long[] e : entries) {
			sb.append(sb.length() == 0 ? "" : ",").append(String.format("%d/%d/%d/%d/%d/%d", e[0], e[1], e[2], e[3], e[4], e[5]));
		}
		return sb.toString();
	}

	public String toShortReport() {
		StringBuilder sb = new StringBuilder();
		for (long[] e : entries) {
			sb.append(sb.length() == 0 ? "" : "; ").append(String.format("RSA %d/%d %d of %d cached, %d hits, %d misses", e[0], e[1], e[3], e[2], e[4], e[5]));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%8s %9s %7s %7s %7s %7s%n", "Length", "Exponent", "Target", "Cached", "Hits", "Misses"));
		for (long[] e : entries) {
			sb.append(String.format("%8d %9d %7d %7d %7d %7d%n", e[0], e[1], e[2], e[3], e[4], e[5]));
		}
		return sb.toString();
	}
}
