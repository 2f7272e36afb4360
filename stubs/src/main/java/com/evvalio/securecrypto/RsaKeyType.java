/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the forms of an RSA private key. */
package com.evvalio.securecrypto;

public enum RsaKeyType {
	STANDARD, CRT
}
