/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: what an HSM reports of itself. */
package com.evvalio.securecrypto;

import java.io.Serializable;

public class SecureModuleStatus implements Serializable {

	private final String moduleName;
	private final String smType;
	private final byte[] mkIdentifier;

	public SecureModuleStatus(String moduleName, String smType, byte[] mkIdentifier) {
		this.moduleName = moduleName;
		this.smType = smType;
		this.mkIdentifier = mkIdentifier;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getSmType() {
		return smType;
	}

	public byte[] getMkIdentifier() {
		return mkIdentifier;
	}
}
