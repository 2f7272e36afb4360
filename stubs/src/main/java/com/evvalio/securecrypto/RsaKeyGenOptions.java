/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the options of an RSA key pair generation. It writes itself field by field. */
package com.evvalio.securecrypto;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RsaKeyGenOptions implements Externalizable {

	private int length;
	private byte[] publicExponent;
	private Usage usage;
	private PrimeStrength primeStrength;
	private String smType;
	private byte[] mkIdentifier;
	private boolean forKeyCache;

	public RsaKeyGenOptions() {
	}

	public RsaKeyGenOptions(int length, byte[] publicExponent, Usage usage, PrimeStrength primeStrength,
			String smType, byte[] mkIdentifier, boolean forKeyCache) {
		this.length = length;
		this.publicExponent = publicExponent;
		this.usage = usage;
		this.primeStrength = primeStrength;
		this.smType = smType;
		this.mkIdentifier = mkIdentifier;
		this.forKeyCache = forKeyCache;
	}

	public int getLength() {
		return length;
	}

	public byte[] getPublicExponent() {
		return publicExponent;
	}

	public Usage getUsage() {
		return usage;
	}

	public String getSmType() {
		return smType;
	}

	public byte[] getMkIdentifier() {
		return mkIdentifier;
	}

	public boolean isForKeyCache() {
		return forKeyCache;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(length);
		out.writeObject(publicExponent);
		out.writeObject(usage);
		out.writeObject(primeStrength);
		out.writeObject(smType);
		out.writeObject(mkIdentifier);
		out.writeBoolean(forKeyCache);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		length = in.readInt();
		publicExponent = (byte[]) in.readObject();
		usage = (Usage) in.readObject();
		primeStrength = (PrimeStrength) in.readObject();
		smType = (String) in.readObject();
		mkIdentifier = (byte[]) in.readObject();
		forKeyCache = in.readBoolean();
	}
}
