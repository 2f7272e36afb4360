/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: an RSA public key, X.509 encoded. */
package com.evvalio.securecrypto;

public class AuthenticKey extends Key {

	public AuthenticKey(String smType, byte[] mkIdentifier, Usage usage, byte[] value) {
		super(smType, mkIdentifier, usage, value);
	}
}
