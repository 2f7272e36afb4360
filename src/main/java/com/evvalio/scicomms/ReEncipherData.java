/*
 * Carries one request to move data enciphered under one protected key, mode and IV over to another
 * key, mode and IV through SecureCrypto.reEncipherData, and keeps the result for the caller.
 * canExecuteOn says whether a given SecureCrypto can take the job, and findExcuses records why it
 * cannot. execute in SCICommand runs executeCommand and stores any failure, which
 * getReEncipheredData then rethrows. writeExternal and readExternal send either that stored
 * exception or every input plus the result, in one fixed order.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReEncipherData extends SCICommand implements Externalizable 
{
	private ProtectedKey    keyFrom;
	private ProtectedKey    keyTo;
	private CipherMode      modeFrom; 
	private CipherMode      modeTo; 
	private byte[]          ivFrom; 
	private byte[]          ivTo;
	private byte[]          encipheredData;
	private byte[]          reEncipheredData;
	
	
	public ReEncipherData()
    {}
	
	public ReEncipherData(ProtectedKey    keyFrom, 
						   ProtectedKey    keyTo,
						   CipherMode      modeFrom, 
						   CipherMode      modeTo, 
						   byte[]          ivFrom, 
						   byte[]          ivTo,
						   byte[]          encipheredData) throws SecureCryptoException
    {
		this.keyFrom            = keyFrom;
		this.keyTo              = keyTo;
		this.modeFrom           = modeFrom; 
		this.modeTo             = modeTo; 
		this.ivFrom             = ivFrom; 
		this.ivTo               = ivTo;
		this.encipheredData     = encipheredData;
    }
	
    /**
     * If the call throws, execute in SCICommand catches it and reEncipheredData keeps its old
     * value, which is null for a new command.
     */
    protected void executeCommand(SecureCrypto sc) throws Throwable
    {
      reEncipheredData = sc.reEncipherData(keyFrom,
                                           keyTo,
                                           modeFrom, 
                                           modeTo, 
                                           ivFrom, 
                                           ivTo,
                                           encipheredData);
    }
    
    /**
     * Throws any stored failure first; without one it returns the last result, or null if
     * executeCommand has not run.
     */
    public byte[] getReEncipheredData() throws SecureCryptoException
    {
      checkException();
      return reEncipheredData;
    }
    
    protected String getCommandName()
    {
      return "ReEncipherData";
    }
    
    /**
     * The && chain stops at the first false, so a key-caching instance is refused before the keys
     * are looked at, and isThisHsmCanReEncipherData is asked only when both keys are usable.
     */
    public boolean canExecuteOn(SecureCrypto sc) throws SecureCryptoException
    {
      return (!sc.isForKeyCaching()) && 
               sc.isCanUseKeys(new Key[] {keyFrom, keyTo}) &&
               sc.isThisHsmCanReEncipherData(keyFrom);
    }

    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
    {
      if (sc.isForKeyCaching())
      {
        excuses.addCmIsKeyCacherExcuse();
      }
      else
      {
        sc.isCanUseKeys(excuses, new Key[] {keyTo, keyFrom});  // keyTo is checked before keyFrom here
        // Unlike canExecuteOn, this check runs even when the key check above failed, so all
        // reasons are recorded together.
        if (!sc.isThisHsmCanReEncipherData(keyFrom))
        {
          excuses.addKeyExcuse(keyFrom, "This CM can not re-encipher data using this 'keyFrom'");
        }
      }
    }
	
	public void writeExternal(ObjectOutput out) throws IOException 
    {
		// The leading boolean tells readExternal which layout follows: true means the exception
		// alone, false means the inputs and the result, so a failed command sends none of its
		// inputs.
		if (hasException())
		{
			out.writeBoolean(true);
			out.writeObject(getException());
		}
		else
		{
			out.writeBoolean(false);
			out.writeObject(keyFrom);
			out.writeObject(keyTo);
			// Modes are sent as their toString text and rebuilt with CipherMode.getCipherMode, so
			// that method must accept the same text.
			out.writeUTF(modeFrom.toString());
			out.writeUTF(modeTo.toString());

			writeOptionalByteArray(out, ivFrom);
			writeOptionalByteArray(out, ivTo);
			writeOptionalByteArray(out, encipheredData);
			writeOptionalByteArray(out, reEncipheredData);
        }
    }
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
		if (in.readBoolean())
		{
			setException((Throwable)in.readObject());
		}
		else
		{
			keyFrom = (ProtectedKey) in.readObject();
			keyTo = (ProtectedKey) in.readObject();

        	modeFrom = CipherMode.getCipherMode(in.readUTF());
        	modeTo = CipherMode.getCipherMode(in.readUTF());

        	ivFrom = readOptionalByteArray(in);
        	ivTo = readOptionalByteArray(in);
        	encipheredData = readOptionalByteArray(in);
        	reEncipheredData = readOptionalByteArray(in);
        }
    }
}
