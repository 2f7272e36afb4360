/*
 * Carries a public-key verification: the keys, usage, verify algorithm and certificate bytes go to
 * SecureCrypto.verifyPublicKey, and the AuthenticKey it returns is held in verifiedKey. It runs
 * only on a module that is not a key cacher and can use every given key, and findExcuses records
 * which of those tests failed. Serialization writes either the exception or the inputs together
 * with the result, and reading follows the same order.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.VerifyAlgorithm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class VerifyPublicKey extends SCICommand implements Externalizable {
	private static final Logger log = Logger.getLogger(VerifyPublicKey.class);
	
	/*
	 * Inputs
	 */
	private Key[] keys;
	private Usage usage;
	private VerifyAlgorithm verifyAlg;
	private byte[] keyCertificate;

	/*
	 * Outputs
	 */
	private AuthenticKey verifiedKey;
	
	public VerifyPublicKey() { }
	
	public VerifyPublicKey(Key[] keys, Usage usage, VerifyAlgorithm verifyAlg, byte[] keyCertificate) {
		this.keys = keys;
		this.usage = usage;
		this.verifyAlg = verifyAlg;
		this.keyCertificate = keyCertificate;
	}

	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// The whole keys array is checked as given, and findExcuses passes the same array.
		return !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(keys);
	}
	
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
			sc.isCanUseKeys(excuses, keys);
	}
	
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		verifiedKey = sc.verifyPublicKey(keys, usage, verifyAlg, keyCertificate);
	}

	/**
	 * Returns null if the command has not yet been executed and no exception was set.
	 */
	public AuthenticKey getVerifiedPublicKey() throws SecureCryptoException {
		checkException();
		return verifiedKey;
	}
	
	/**
	 * After the false flag the order is: the keys array as one object, usage and algorithm as UTF
	 * names, the optional certificate, then verifiedKey.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		if (hasException()) {
			out.writeBoolean(true);
			out.writeObject(getException());
		} else {
			out.writeBoolean(false);
			out.writeObject(keys);
			out.writeUTF(usage.toString());
			out.writeUTF(verifyAlg.toString());
			writeOptionalByteArray(out, keyCertificate);
			out.writeObject(verifiedKey);
		}
	}

	public void readExternal(ObjectInput in) throws IOException,	ClassNotFoundException {
		if (in.readBoolean()) {
			setException((Throwable)in.readObject());
		} else {
			keys = (Key[])in.readObject();
			// A failed usage lookup is logged, not thrown, so usage keeps its prior value (null on
			// a fresh instance) and reading goes on with the algorithm string, keeping the stream
			// aligned.
			try {
				usage = Usage.getUsage(in.readUTF());
			} catch (SecureCryptoException x) {
				log.error("Failed to get usage", x);
			}
			verifyAlg = VerifyAlgorithm.getVerifyAlgorithm(in.readUTF());
			keyCertificate = readOptionalByteArray(in);
			verifiedKey = (AuthenticKey)in.readObject();
		}
	}

	protected String getCommandName() {
		return "VerifyPublicKey";
	}
}
