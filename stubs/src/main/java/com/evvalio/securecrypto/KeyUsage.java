/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: an algorithm and the usage a key is made for. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class KeyUsage implements Serializable {

	private final Algorithm algorithm;
	private final Usage usage;

	public KeyUsage(Algorithm algorithm, Usage usage) {
		this.algorithm = algorithm;
		this.usage = usage;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public Usage getUsage() {
		return usage;
	}
}
