/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a secret or private key. */
package com.evvalio.securecrypto;

public class ProtectedKey extends Key {

	public ProtectedKey(String smType, byte[] mkIdentifier, Usage usage, byte[] value) {
		super(smType, mkIdentifier, usage, value);
	}
}
