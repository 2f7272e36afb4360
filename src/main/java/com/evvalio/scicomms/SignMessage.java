/*
 * Carries a request to sign a message with a protected key under given hash parameters and pad
 * mode, runs it through SecureCrypto.signMessage and keeps the signed result. canExecuteOn and
 * findExcuses test the key-caching state and the signature key. execute stores any failure, which
 * getSignedMessage rethrows. The Externalizable methods send either the exception or every field.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SignMessage extends SCICommand implements Externalizable
{
	private byte[]        message;
	private HashParams    hashParams;
	private PadMode       padMode;
	private ProtectedKey  signatureKey;
	private byte[]        signedMessage;
	
	public SignMessage()
	{
		
	}
	
	public SignMessage(byte[]       message, 
						   HashParams   hashParams,
						   PadMode      padMode,
						   ProtectedKey signatureKey)
	{
		this.message      = message;
		this.hashParams   = hashParams;
		this.padMode      = padMode;
		this.signatureKey = signatureKey;
	}
	
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
    {
      return (!secureCrypto.isForKeyCaching()) && 
               secureCrypto.isCanUseKeys(new Key[]{signatureKey});
    }
    
    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
    {
      if (sc.isForKeyCaching())
      {
        excuses.addCmIsKeyCacherExcuse();
      }
      else
      {
        sc.isCanUseKeys(excuses, new Key[]{signatureKey});
      }
    }

    protected void executeCommand(SecureCrypto sc) throws Throwable
    {
      signedMessage = sc.signMessage(message, 
                                     hashParams,
                                     padMode,
                                     signatureKey);
    }

    /**
     * Throws any stored failure first; without one the value is null until executeCommand has run.
     */
    public byte[] getSignedMessage() throws SecureCryptoException
    {
      checkException();
      return signedMessage;
    }
	
	
	 public void writeExternal( ObjectOutput out ) throws IOException 
     {
		if (hasException())
		{
		  out.writeBoolean(true);
		  out.writeObject(getException());
		}
		else
		{
			out.writeBoolean(false);
			writeOptionalByteArray(out, message);
			// HashParams is not written directly: only its algorithm text and its key go into a
			// HashParamComm, and readExternal rebuilds HashParams from those two parts.
			HashParamComm hashComm = new HashParamComm(hashParams.getHashAlgorithm().toString(),
                                                     hashParams.getKey());
			out.writeObject(hashComm);
			out.writeUTF(padMode.toString());
			out.writeObject(signatureKey);
			writeOptionalByteArray(out, signedMessage);
		 }
     }
     
     public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException 
     {
		if(in.readBoolean())
		{
		  setException((Throwable)in.readObject());
		}
		else
		{
			message = readOptionalByteArray(in);
			HashParamComm hashComm = (HashParamComm) in.readObject();
			// A null key selects the stock parameters for the algorithm through
			// HashParams.getHashParams; otherwise a new HashParams binds the algorithm and the
			// key. In both cases a SecureCryptoException becomes an IOException with a fixed
			// message and no cause.
			if(hashComm.getKey() == null)
			{
				try
				{
					hashParams = HashParams.getHashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg));
				}
				catch (SecureCryptoException sceex)
				{
    				throw new IOException("Unable to recreate HASH");
				}
			}
			else
			{
				try
				{
				    hashParams = new HashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg),
	                        hashComm.getKey());
				}
				catch (SecureCryptoException sceex)
				{
    				throw new IOException("Unable to recreate HASH");
				}
			}
			// These reads mirror writeExternal field for field, so changing the order on one side
			// breaks every stream written by the other.
			padMode = PadMode.getPadMode(in.readUTF());
			signatureKey = (ProtectedKey) in.readObject();
			signedMessage = readOptionalByteArray(in);
		 }
     }

    protected String getCommandName()
    {
      return "SignMessage";
    }

 
}
