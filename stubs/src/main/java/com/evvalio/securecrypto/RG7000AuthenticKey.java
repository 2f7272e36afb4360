/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a authentic key made by an RG7000. */
package com.evvalio.securecrypto;

public class RG7000AuthenticKey extends AuthenticKey {

	public RG7000AuthenticKey(String smType, byte[] mkIdentifier, Usage usage, byte[] value) {
		super(smType, mkIdentifier, usage, value);
	}

	/** The same key, made for another usage. */
	public RG7000AuthenticKey(RG7000AuthenticKey key, Usage usage) {
		this(key.getSmType(), key.getMkIdentifier(), usage, key.getValue());
	}
}
