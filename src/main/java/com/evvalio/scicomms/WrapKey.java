/*
 * Asks SecureCrypto to wrap one protected key under a key-enciphering key with the given padding,
 * cipher mode and IV, keeping the wrapped bytes. It runs only on a module that is not a key cacher
 * and can use both keys. Unlike its sibling commands, it has no readExternal or writeExternal, so
 * its inputs are final and set once in the constructor.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class WrapKey extends SCICommand  {

	/**
	 * Fixes the serialized form's identity so both ends of the stream accept the same class
	 * layout.
	 */
	private static final long serialVersionUID = -3603289449212756215L;
	
	/*
	 * Input data
	 */
	private final ProtectedKey keyEncipheringKey;
	private final PadMode padding;
	private final CipherMode mode;
	private final byte[] iv;
	private final ProtectedKey keyToBeWrapped;
	
	/*
	 * Output data
	 */
	private byte[] wrappedKey;
	
	public WrapKey(ProtectedKey keyEncipheringKey, PadMode padding, CipherMode mode, byte[] iv, ProtectedKey keyToBeWrapped) {
		this.keyEncipheringKey = keyEncipheringKey;
		this.padding = padding;
		this.mode = mode;
		this.iv = iv;
		this.keyToBeWrapped = keyToBeWrapped;
	}

	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// Both the enciphering key and the key being wrapped must be usable on the module.
		return !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(new Key[] { keyEncipheringKey, keyToBeWrapped });
	}

	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
			sc.isCanUseKeys(excuses, new Key[] { keyEncipheringKey, keyToBeWrapped });
	}
	
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		wrappedKey = sc.wrapKey(keyEncipheringKey, padding, mode, iv, keyToBeWrapped);
	}

	/**
	 * checkException runs first, and the bytes are returned as stored, not copied.
	 */
	public byte[] getWrappedKeyBytes() throws SecureCryptoException {
		checkException();
		return wrappedKey;
	}

	protected String getCommandName() {
		return "WrapKey";
	}
}
