/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the RSA algorithms a certificate is checked with. */
package com.evvalio.securecrypto;

public enum VerifyAlgorithm {
	RSA_SHA1(HashAlgorithm.SHA1), RSA_SHA256(HashAlgorithm.SHA256);

	private final HashAlgorithm hashAlgorithm;

	VerifyAlgorithm(HashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public static VerifyAlgorithm getVerifyAlgorithm(String name) {
		return valueOf(name);
	}
}
