/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the PIN block formats the stand-in HSM translates. */
package com.evvalio.securecrypto;

public enum PINBlockFormat {
	ISO0, ISO1
}
