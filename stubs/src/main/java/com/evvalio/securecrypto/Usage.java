/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the usages a key may be made for. */
package com.evvalio.securecrypto;

public enum Usage {
	ANY, DATA, KEK, MAC, PIN, CVK, PVK, SIGNATURE, VERIFICATION, DERIVATION;

	public static Usage getUsage(String name) throws SecureCryptoException {
		return SecureCryptoException.lookup(Usage.class, name);
	}
}
