/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the block cipher modes. */
package com.evvalio.securecrypto;

public enum CipherMode {
	ECB, CBC;

	public static CipherMode getCipherMode(String name) {
		return valueOf(name);
	}
}
