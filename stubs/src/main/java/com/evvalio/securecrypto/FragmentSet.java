/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a set of image fragments and its key; it takes part in routing only. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class FragmentSet implements Serializable {

	private final Key key;

	public FragmentSet(Key key) {
		this.key = key;
	}

	public Key getKey() {
		return key;
	}
}
