/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: an RSA key pair. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class KeyPair implements Serializable {

	private final ProtectedKey protectedKey;
	private final AuthenticKey authenticKey;

	public KeyPair(ProtectedKey protectedKey, AuthenticKey authenticKey) {
		this.protectedKey = protectedKey;
		this.authenticKey = authenticKey;
	}

	public ProtectedKey getProtectedKey() {
		return protectedKey;
	}

	public AuthenticKey getAuthenticKey() {
		return authenticKey;
	}
}
