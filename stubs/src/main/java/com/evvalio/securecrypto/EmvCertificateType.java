/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the EMV certificate types. */
package com.evvalio.securecrypto;

public enum EmvCertificateType {
	ISSUER, ICC
}
