/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the direction of a cipher operation. */
package com.evvalio.securecrypto;

public enum EncDec {
	ENCRYPT, DECRYPT;

	public static EncDec getEncDec(String name) {
		return valueOf(name);
	}
}
