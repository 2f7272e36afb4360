/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto.keycache), which cannot be had here: what the key cache generates its RSA key pairs through. */
package com.evvalio.securecrypto.keycache;

import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

public interface RsaKeyGenerator {

	KeyPair generateKey(RsaKeyGenOptions rsaKeyGenOptions) throws SecureCryptoException;

	/** The cached pair, made for the usage a request asks for. */
	KeyPair adjustKeyUsage(KeyPair keyPair, Usage usage) throws SecureCryptoException;
}
