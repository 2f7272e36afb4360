/*
 * Asks a SecureCrypto module for a fresh key, given a list of algorithm/usage pairs and a key
 * size. Only a non-caching module whose MK identifier and SM type match the key-generation
 * defaults qualifies, and findExcuses reports which of those tests failed. executeCommand stores
 * the new ProtectedKey for getNewKey. writeExternal and readExternal carry either a stored
 * exception, or the inputs plus an optional result, across a stream.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GenerateKey extends SCICommand implements Externalizable {
	
	// Input
	private KeyUsage[] keyUsage;
	private int keySize;
	
	// Output
	private ProtectedKey pKey;

	public GenerateKey() {
		super();
	}

	public GenerateKey(KeyUsage[] keyUsage, int keySize) {
		this.keyUsage = keyUsage;
		this.keySize = keySize;
	}

	@Override
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		pKey = sc.generateKey(keyUsage, keySize);
	}

	/**
	 * Return the newly generated key
	 * 
	 * @return the newly generated key
	 * @throws SecureCryptoException
	 *             failed to execute the command
	 */
	public ProtectedKey getNewKey() throws SecureCryptoException {
		checkException();
		return pKey;
	}

	@Override
	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// Uses &= rather than &&, so all three checks always run even after one of them fails.
		boolean canExecute = !secureCrypto.isForKeyCaching();  // Only secure crypto can generate keys
		canExecute &= secureCrypto.isMkIdentifierOkForDefaultGenKeys();
		canExecute &= secureCrypto.hasDefaultKeyGenSmType();

		return canExecute;
	}

	@Override
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
		{
			// The two checks are independent, so a module that fails both gets two excuses.
			if(!sc.isMkIdentifierOkForDefaultGenKeys())
				excuses.addExcuse("GenerateKey command did not contain an mkIdentifier, but this CryptoModule's mkIdentifier does not match the default MkIdentifier for key generation");
			// The two %s placeholders are filled in order from the object array: first the
			// module's SM type, then the default key-generation SM type.
			if(!sc.hasDefaultKeyGenSmType())
				excuses.addExcuse( "GenerateKey command did not contain an smType, but this CryptoModule's smType (%s) does not match the default smType for key generation (%s)",
			                    new Object[] {sc.getSmType(), sc.getDefaultKeyGenSmType()});
		}
	}

	@Override
	protected String getCommandName() {
		return "GenerateKey";
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		if (hasException()) {
			out.writeBoolean(true);
			out.writeObject(getException());
		} else {
			out.writeBoolean(false);
			// Each KeyUsage is flattened to a count followed by two UTF strings per entry. For
			// example, two usages write the int 2, then algorithm, usage, algorithm, usage.
			out.writeInt(keyUsage.length);
			for (KeyUsage ku : keyUsage) {
				out.writeUTF(ku.getAlgorithm().toString());
				out.writeUTF(ku.getUsage().toString());
			}
			out.writeInt(keySize);
			// A presence flag comes before pKey, so a command that has not run yet (pKey null)
			// round-trips without an object being written.
			boolean hasResult = (pKey != null);
			out.writeBoolean(hasResult);
			if (hasResult) {
				out.writeObject(pKey);
			}
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if (in.readBoolean()) {
			setException((Throwable) in.readObject());
		} else {
			// Any SecureCryptoException raised while rebuilding the fields is rethrown as an
			// IOException, which readExternal declares.
			try {
				int keyUsageCount = in.readInt();
				keyUsage = new KeyUsage[keyUsageCount];
				for (int i = 0; i < keyUsageCount; i++) {
					// Each pair is rebuilt from the toString forms written above, read back in the
					// same algorithm-then-usage order.
					Algorithm alg = Algorithm.getAlgorithm(in.readUTF());
					Usage usage = Usage.getUsage(in.readUTF());
					keyUsage[i] = new KeyUsage(alg, usage);
				}
				keySize = in.readInt();
				boolean hasResult = in.readBoolean();
				if (hasResult) {
					pKey = (ProtectedKey) in.readObject();
				}
			} catch (SecureCryptoException ex) {
				throw new IOException("Cannot read externalized GenerateKey data");
			}
		}
	}
}
