/* Stub standing in for the maker's HSM library (com.evvalio.hsm), which cannot be had here: the HSM answered a request with an error. */
package com.evvalio.hsm;

public class HsmErrorException extends Exception {

	public HsmErrorException(String message) {
		super(message);
	}
}
