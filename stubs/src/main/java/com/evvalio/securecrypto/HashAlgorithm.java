/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the hash algorithms, with the JDK names the stand-in HSM uses. */
package com.evvalio.securecrypto;

public enum HashAlgorithm {
	SHA1("SHA-1"), SHA256("SHA-256");

	private final String digestName;

	HashAlgorithm(String digestName) {
		this.digestName = digestName;
	}

	public String getDigestName() {
		return digestName;
	}

	public String getSignatureName() {
		return name() + "withRSA";
	}

	public static HashAlgorithm getHashAlgorithm(String name) throws SecureCryptoException {
		return SecureCryptoException.lookup(HashAlgorithm.class, name);
	}
}
