/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a key enciphered under a key-enciphering key, with the check value of the clear key. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class KeyKcv implements Serializable {

	private final byte[] encipheredKey;
	private final byte[] checkValue;

	public KeyKcv(byte[] encipheredKey, byte[] checkValue) {
		this.encipheredKey = encipheredKey;
		this.checkValue = checkValue;
	}

	public byte[] getEncipheredKey() {
		return encipheredKey;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}
}
