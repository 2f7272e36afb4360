/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the key a MAC is made with. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class MacParams implements Serializable {

	private final Key macKey;

	public MacParams(Key macKey) {
		this.macKey = macKey;
	}

	public Key getMacKey() {
		return macKey;
	}
}
