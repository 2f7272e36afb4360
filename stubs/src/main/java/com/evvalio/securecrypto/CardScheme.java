/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the card schemes. */
package com.evvalio.securecrypto;

public enum CardScheme {
	VISA, MASTERCARD
}
