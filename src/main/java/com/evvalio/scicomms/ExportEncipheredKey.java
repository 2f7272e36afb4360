/*
 * Wraps one key-export request as a command. The constructor fixes the enciphering key and the key
 * to export. canExecuteOn and findExcuses judge whether a given SecureCrypto module may run it.
 * executeCommand asks that module for the enciphered bytes, and getExportedEncipheredKey returns
 * them afterwards.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class ExportEncipheredKey extends SCICommand
{
	private static final long serialVersionUID = 6528735056168088976L;
	
	// Input
	private final ProtectedKey keyEncipheringKey;
	private final ProtectedKey keyForEncipherment;
	
	// Output
	private byte[] exportedEncipheredKey;

	public ExportEncipheredKey(ProtectedKey keyEncipheringKey, ProtectedKey keyForEncipherment)
	{
		this.keyEncipheringKey = keyEncipheringKey;
		this.keyForEncipherment = keyForEncipherment;
	}

	@Override
	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
	{
		// The && short-circuits, so isCanUseKeys is never called for a key-caching module.
		return !secureCrypto.isForKeyCaching() &&  // Only secure crypto can export keys
		        secureCrypto.isCanUseKeys(new Key[]{keyEncipheringKey, keyForEncipherment});

	}
    
	@Override
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
	{
		// Mirrors canExecuteOn: a key cacher gets only the key-cacher excuse, and any other module
		// has its key checks record their own reasons.
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
			sc.isCanUseKeys(excuses, new Key[]{keyEncipheringKey, keyForEncipherment});
	}

	@Override
	protected void executeCommand(SecureCrypto sc) throws Throwable
	{
		exportedEncipheredKey = sc.exportEncipheredKey(keyEncipheringKey, keyForEncipherment);
	}

	/**
	 * Return the enciphered key 
	 * 
	 * @return the enciphered key 
	 * @throws SecureCryptoException  failed to execute the command
	 */
	
	public byte[] getExportedEncipheredKey() throws SecureCryptoException
	{
		// checkException runs before the field is read, so a failed run is reported as a
		// SecureCryptoException rather than as a null array.
		checkException();
		return exportedEncipheredKey;
	}

	@Override
	protected String getCommandName()
	{
		return "ExportEncipheredKey";
	}
}
