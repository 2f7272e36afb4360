/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the EMV card key derivation options. */
package com.evvalio.securecrypto;

public enum DerivationOption {
	OPTION_A
}
