/*
 * Carries one signature check across a stream: the message, hash parameters, pad mode,
 * verification key and signature go in, and the boolean returned by
 * SecureCrypto.verifyMessageSignature comes back in verified. canExecuteOn and findExcuses apply
 * the same two tests: the module must not be a key cacher and must be able to use the verification
 * key. writeExternal and readExternal must use the same field order, since each one reads or
 * writes only what the other expects.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VerifyMessageSignature extends SCICommand implements Externalizable {

	/*
	 * Inputs
	 */
	private byte[] message;
	private HashParams hashParams;
	private PadMode padMode;
	private AuthenticKey verificationKey;
	private byte[] signature;
	
	/*
	 * Outputs
	 */
	private boolean verified;
	
	/**
	 * Externalizable needs a public no-argument constructor, because deserialization creates the
	 * object with it and then calls readExternal to fill the fields.
	 */
	public VerifyMessageSignature() { }

	/**
	 * 
	 * @param message	The message that was signed
	 */
	
	public VerifyMessageSignature(byte[] message, HashParams hashParams, PadMode padMode, AuthenticKey verificationKey, byte[] signature) {
		this.message = message;
		this.hashParams = hashParams;
		this.padMode = padMode;
		this.verificationKey = verificationKey;
		this.signature = signature;
	}

	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// The && short-circuits, so a key-caching module is rejected without isCanUseKeys being
		// asked about the key.
		return !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(new Key[] { verificationKey });
	}
	
	/**
	 * Mirrors canExecuteOn, but records the reason in excuses instead of returning a boolean.
	 */
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		if(sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
			sc.isCanUseKeys(excuses, new Key[] { verificationKey });
	}
	
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		verified = sc.verifyMessageSignature(message, hashParams, padMode, verificationKey, signature);
	}


	/**
	 * checkException runs before the flag is returned, and verified stays false until
	 * executeCommand has assigned it.
	 */
	public boolean verified() throws SecureCryptoException {
		checkException();
		return verified;
	}
	
	/**
	 * The stream starts with a flag: true is followed only by the exception object, false by the
	 * message, hash parameters, pad mode name, key, signature and the verified result.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		if (hasException()) {
			out.writeBoolean(true);
			out.writeObject(getException());
		} else {
			out.writeBoolean(false);
			writeOptionalByteArray(out, message);

			// Hash parameters go out as a HashParamComm holding the algorithm's string form and
			// the key, and readExternal rebuilds them from those two values.
			HashParamComm hashComm = new HashParamComm(hashParams.getHashAlgorithm().toString(), hashParams.getKey());
			out.writeObject(hashComm);
			
			out.writeUTF(padMode.toString());
			out.writeObject(verificationKey);
			writeOptionalByteArray(out, signature);
			out.writeBoolean(verified);
		}
	}

	public void readExternal(ObjectInput in) throws IOException,	ClassNotFoundException {
		if (in.readBoolean()) {
			setException((Throwable)in.readObject());
		} else {
			message = readOptionalByteArray(in);
			
			HashParamComm hashComm = (HashParamComm)in.readObject();
			// A null key means a plain hash built from the algorithm alone, otherwise a keyed hash
			// is built from the algorithm and that key.
			if(hashComm.getKey() == null) {
				// No key
				try {
					hashParams = HashParams.getHashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg));
				} catch (SecureCryptoException e) {
					// readExternal may only throw IOException or ClassNotFoundException, so the
					// SecureCryptoException is replaced by an IOException and its cause is not
					// kept.
					throw new IOException("Unable to recreate HASH");
				}
			} else {
				// Keyed hash
				try {
					hashParams = new HashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg), hashComm.getKey());
				} catch (SecureCryptoException e) {
					throw new IOException("Unable to recreate HASH");
				}
			}
			
			padMode = PadMode.getPadMode(in.readUTF());
			verificationKey = (AuthenticKey)in.readObject();
			signature = readOptionalByteArray(in);
			verified = in.readBoolean();
		}
	}

	protected String getCommandName() {
		return "VerifyMessageSignature";
	}
}
