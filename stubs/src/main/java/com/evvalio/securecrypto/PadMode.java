/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the padding modes; the stand-in pads a block cipher with PKCS#5 unless NONE is asked for. */
package com.evvalio.securecrypto;

public enum PadMode {
	NONE, PKCS1;

	public static PadMode getPadMode(String name) {
		return valueOf(name);
	}
}
