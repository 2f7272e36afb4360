/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the ICC key pair for dynamic data authentication: its public key, the certificate the issuer key gives it, and its private key enciphered under the KEK. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class EmvDdaData implements Serializable {

	private final AuthenticKey iccPublicKey;
	private final byte[] iccCertificate;
	private final byte[] encipheredIccPrivateKey;

	public EmvDdaData(AuthenticKey iccPublicKey, byte[] iccCertificate, byte[] encipheredIccPrivateKey) {
		this.iccPublicKey = iccPublicKey;
		this.iccCertificate = iccCertificate;
		this.encipheredIccPrivateKey = encipheredIccPrivateKey;
	}

	public AuthenticKey getIccPublicKey() {
		return iccPublicKey;
	}

	public byte[] getIccCertificate() {
		return iccCertificate;
	}

	public byte[] getEncipheredIccPrivateKey() {
		return encipheredIccPrivateKey;
	}
}
