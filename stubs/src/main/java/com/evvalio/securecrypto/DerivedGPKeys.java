/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the GlobalPlatform ENC, MAC and DEK keys derived for a card. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class DerivedGPKeys implements Serializable {

	private final KeyKcv encKey;
	private final KeyKcv macKey;
	private final KeyKcv dekKey;

	public DerivedGPKeys(KeyKcv encKey, KeyKcv macKey, KeyKcv dekKey) {
		this.encKey = encKey;
		this.macKey = macKey;
		this.dekKey = dekKey;
	}

	public KeyKcv getEncKey() {
		return encKey;
	}

	public KeyKcv getMacKey() {
		return macKey;
	}

	public KeyKcv getDekKey() {
		return dekKey;
	}
}
