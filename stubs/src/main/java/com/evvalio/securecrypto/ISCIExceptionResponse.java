/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: what a response that carries only an exception offers. */
package com.evvalio.securecrypto;

public interface ISCIExceptionResponse {
	Throwable getSciException();
}
