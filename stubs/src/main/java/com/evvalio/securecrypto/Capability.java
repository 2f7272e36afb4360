/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: whether an HSM can perform a function. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class Capability implements Serializable {

	private final Function function;
	private final boolean supported;

	public Capability(Function function, boolean supported) {
		this.function = function;
		this.supported = supported;
	}

	public Function getFunction() {
		return function;
	}

	public boolean isSupported() {
		return supported;
	}
}
