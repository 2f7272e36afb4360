/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the refined usages of a generated key. */
package com.evvalio.securecrypto;

public enum RefinedKeyUsage {
	ENCRYPT_ONLY, DECRYPT_ONLY, GENERATE_ONLY, VERIFY_ONLY
}
