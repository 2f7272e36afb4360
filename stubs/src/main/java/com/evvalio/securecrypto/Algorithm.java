/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the key algorithms. */
package com.evvalio.securecrypto;

public enum Algorithm {
	DES, TDES, RSA;

	public static Algorithm getAlgorithm(String name) throws SecureCryptoException {
		return SecureCryptoException.lookup(Algorithm.class, name);
	}
}
