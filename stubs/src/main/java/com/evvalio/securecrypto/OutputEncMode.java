/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: how a translated PIN block is returned. */
package com.evvalio.securecrypto;

public enum OutputEncMode {
	ENCIPHERED, CLEAR
}
