/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a protected key made by an RG7000. */
package com.evvalio.securecrypto;

public class RG7000ProtectedKey extends ProtectedKey {

	public RG7000ProtectedKey(String smType, byte[] mkIdentifier, Usage usage, byte[] value) {
		super(smType, mkIdentifier, usage, value);
	}

	/** The same key, made for another usage. */
	public RG7000ProtectedKey(RG7000ProtectedKey key, Usage usage) {
		this(key.getSmType(), key.getMkIdentifier(), usage, key.getValue());
	}
}
