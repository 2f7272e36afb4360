/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: a new issuer key pair and its self-signed certificate request. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class IssuerCertRequest implements Serializable {

	private final KeyPair issuerKeyPair;
	private final byte[] request;

	public IssuerCertRequest(KeyPair issuerKeyPair, byte[] request) {
		this.issuerKeyPair = issuerKeyPair;
		this.request = request;
	}

	public KeyPair getIssuerKeyPair() {
		return issuerKeyPair;
	}

	public byte[] getRequest() {
		return request;
	}
}
