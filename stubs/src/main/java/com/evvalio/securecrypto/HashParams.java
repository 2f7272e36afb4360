/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a hash algorithm and, for an HMAC, its key. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class HashParams implements Serializable {

	private final HashAlgorithm hashAlgorithm;
	private final Key key;

	public HashParams(HashAlgorithm hashAlgorithm, Key key) {
		this.hashAlgorithm = hashAlgorithm;
		this.key = key;
	}

	public static HashParams getHashParams(HashAlgorithm hashAlgorithm) {
		return new HashParams(hashAlgorithm, null);
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public Key getKey() {
		return key;
	}
}
