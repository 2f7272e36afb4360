/*
 * Runs a key-derivation request on a SecureCrypto module and can be sent across a stream through
 * Externalizable. The image, deriving key, cipher mode and IV enter through the constructor. Once
 * canExecuteOn approves a module, executeCommand stores the derived ProtectedKey for
 * getDerivedKey. writeExternal and readExternal must stay in lockstep: a leading boolean says
 * whether a single exception follows or the full set of fields.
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

public class GenerateDerivedKey extends SCICommand implements Externalizable
{
	// Input
	private byte[] image;
    private ProtectedKey derivingKey;
    private CipherMode mode;
    private byte[] iv;
    
    // Output
    private ProtectedKey derivedKey;
    
    /**
     * Externalizable needs this public no-argument constructor so readExternal can fill in a fresh
     * instance.
     */
    public GenerateDerivedKey()
    {}

	public GenerateDerivedKey(byte[] image, ProtectedKey derivingKey, CipherMode mode, byte[] iv)
	{
		this.image = image;
		this.derivingKey = derivingKey;
		this.mode = mode;
		this.iv = iv;
	}
    
	@Override
	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
	{
        return !secureCrypto.isForKeyCaching() &&  // Only secure crypto can generate keys
                secureCrypto.isCanUseKeys(new Key[]{derivingKey});
	}

	@Override
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
	{
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
        else
            sc.isCanUseKeys(excuses, new Key[]{derivingKey});
	}

	@Override
	protected void executeCommand(SecureCrypto sc) throws Throwable
	{
		derivedKey = sc.generateDerivedKey(image, derivingKey, mode, iv);
	}

	/**
	 * Return the derived key
	 * 
	 * @return the derived key
	 * @throws SecureCryptoException  failed to execute the command
	 */
	
	public ProtectedKey getDerivedKey() throws SecureCryptoException
	{
		checkException();
		return derivedKey;
	}

	@Override
	protected String getCommandName()
	{
		return "GenerateDerivedKey";
	}

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // In the exception branch only the throwable is written. The reader therefore rebuilds a
        // command that holds just the exception, with no inputs or key.
        if(hasException())
        {
            out.writeBoolean(true);
            out.writeObject(getException());
        }
        else
        {
            out.writeBoolean(false);
            writeOptionalByteArray(out, image);
            out.writeObject(derivingKey);
            // The cipher mode travels as its string form and is rebuilt by
            // CipherMode.getCipherMode, so that lookup must accept whatever toString produces.
            out.writeUTF(mode.toString());
            writeOptionalByteArray(out, iv);
            // derivedKey is written whether or not the command has run. Before execution it is
            // null, which writeObject records as a null reference.
            out.writeObject(derivedKey);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        if(in.readBoolean())
        {
            setException((Throwable)in.readObject());
        }
        else
        {
            image = readOptionalByteArray(in);
            derivingKey = (ProtectedKey)in.readObject();
            mode = CipherMode.getCipherMode(in.readUTF());
            iv = readOptionalByteArray(in);
		    // Fields are read in exactly the order writeExternal wrote them, so reordering either
		    // side corrupts the stream.
		    derivedKey = (ProtectedKey)in.readObject();
        }
    }
}
