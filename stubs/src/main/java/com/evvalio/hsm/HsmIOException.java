/* Stub standing in for the maker's HSM library (com.evvalio.hsm), which cannot be had here: the connection to the HSM failed. */
package com.evvalio.hsm;

import java.io.IOException;

public class HsmIOException extends IOException {

	public HsmIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
