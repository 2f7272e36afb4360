/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the prime strength asked for in RSA key generation. */
package com.evvalio.securecrypto;

public enum PrimeStrength {
	DEFAULT, STRONG
}
