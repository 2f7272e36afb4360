/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the certificate signature algorithms. */
package com.evvalio.securecrypto;

public enum SignatureAlgorithm {
	RSA
}
