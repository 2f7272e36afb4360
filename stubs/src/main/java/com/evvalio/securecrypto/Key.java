/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a key, with the SM type and MK identifier of the HSM that made it (null: any HSM) and its usage. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public abstract class Key implements Serializable {

	private final String smType;
	private final byte[] mkIdentifier;
	private final Usage usage;
	private final byte[] value;

	protected Key(String smType, byte[] mkIdentifier, Usage usage, byte[] value) {
		this.smType = smType;
		this.mkIdentifier = mkIdentifier;
		this.usage = usage;
		this.value = value;
	}

	public String getSmType() {
		return smType;
	}

	public byte[] getMkIdentifier() {
		return mkIdentifier;
	}

	public Usage getUsage() {
		return usage;
	}

	/** The key value: DES-family key bytes, or an encoded RSA key. The stand-in holds no master key. */
	public byte[] getValue() {
		return value;
	}
}
