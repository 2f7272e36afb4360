/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: one connection to an HSM. Each HSM operation sends its name and arguments as Java objects to the
 * HSM (here the stand-in HSM, com.evvalio.hsm.HsmStandIn) and returns its answer; what a connection can
 * take is answered locally, also once it is closed. */
package com.evvalio.securecrypto;

import com.evvalio.hsm.HsmErrorException;
import com.evvalio.hsm.HsmIOException;
import com.evvalio.securecrypto.keycache.KeyCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class SecureCrypto {

	private final HsmConnectionParams params;
	private final KeyCache keyCache;
	private final SecureModuleStatus status;
	private final byte[] mkIdentifier;
	private Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	SecureCrypto(Socket socket, HsmConnectionParams params, KeyCache keyCache) throws IOException, SecureCryptoException {
		this.socket = socket;
		this.params = params;
		this.keyCache = keyCache;
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
		status = getStatus();
		String forced = params.getForcedThalesLmkCheckValue();
		mkIdentifier = forced == null ? status.getMkIdentifier() : HexFormat.of().parseHex(forced);
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T call(String operation, Object... args) throws SecureCryptoException {
		Object[] answer;
		try {
			if (socket == null) {
				throw new IOException("the connection is closed");
			}
			out.reset();
			out.writeObject(operation);
			out.writeObject(args);
			out.flush();
			answer = (Object[]) in.readObject();
		} catch (IOException | ClassNotFoundException x) {
			throw new SecureCryptoException("I/O error with HSM " + params + " during " + operation + ": " + x.getMessage(),
					new HsmIOException(x.getMessage(), x), true);
		}
		if (!(Boolean) answer[0]) {
			throw new SecureCryptoException("HSM " + params + " refused " + operation + ": " + answer[1],
					new HsmErrorException((String) answer[1]));
		}
		return (T) answer[1];
	}

	public synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException x) {
			// closed either way
		}
		socket = null;
	}

	// ---- answered locally ----

	public boolean isForKeyCaching() throws SecureCryptoException {
		return params.isKeyCaching();
	}

	public String getModuleName() throws SecureCryptoException {
		return status.getModuleName();
	}

	public String getSmType() throws SecureCryptoException {
		return status.getSmType();
	}

	public boolean isCanHandleSmType(String smType) throws SecureCryptoException {
		return smType.equalsIgnoreCase(getSmType());
	}

	public boolean isCanHandleMkId(byte[] mkId) throws SecureCryptoException {
		return Arrays.equals(mkId, mkIdentifier);
	}

	public String getDefaultKeyGenSmType() throws SecureCryptoException {
		return params.getDefaultKeygenSmType();
	}

	public boolean hasDefaultKeyGenSmType() throws SecureCryptoException {
		return getDefaultKeyGenSmType() == null || isCanHandleSmType(getDefaultKeyGenSmType());
	}

	public boolean isMkIdentifierOkForDefaultGenKeys() throws SecureCryptoException {
		String defaultMkId = params.getDefaultKeygenMkId();
		return defaultMkId == null || isCanHandleMkId(HexFormat.of().parseHex(defaultMkId));
	}

	public boolean isCanUseKeys(Key[] keys) throws SecureCryptoException {
		return isCanUseKeys(null, keys);
	}

	/** As isCanUseKeys(keys), adding a key excuse for each key refused when excuses is not null. */
	public boolean isCanUseKeys(NonProcessingExcuses excuses, Key[] keys) throws SecureCryptoException {
		boolean canUse = true;
		for (Key key : keys) {
			if (key != null && !((key.getSmType() == null || isCanHandleSmType(key.getSmType()))
					&& (key.getMkIdentifier() == null || isCanHandleMkId(key.getMkIdentifier())))) {
				canUse = false;
				if (excuses != null) {
					excuses.addKeyExcuse(key, "This CryptoModule (SM type " + getSmType() + ", MK identifier "
							+ HexFormat.of().withUpperCase().formatHex(mkIdentifier) + ") cannot use this key");
				}
			}
		}
		return canUse;
	}

	public boolean isThisHsmCanBuildEncipher(FragmentSetArray fragmentSetArray) throws SecureCryptoException {
		return true;
	}

	public boolean isThisHsmCanReEncipherData(ProtectedKey keyFrom) throws SecureCryptoException {
		return true;
	}

	// ---- sent to the HSM ----

	public SecureModuleStatus getStatus() throws SecureCryptoException {
		return call("getStatus");
	}

	public byte[] generateRandom(int size) throws SecureCryptoException {
		return call("generateRandom", size);
	}

	public ProtectedKey generateKey(KeyUsage[] keyUsage, int keySize) throws SecureCryptoException {
		return call("generateKey", keyUsage, keySize);
	}

	public ProtectedKey generateKey(KeyUsage[] keyUsage, RefinedKeyUsage rku, String smType, byte[] mkIdentifier)
			throws SecureCryptoException {
		return call("generateKey", keyUsage, rku, smType, mkIdentifier);
	}

	/** On a connection not for key caching, a matching pair from the key cache is taken first, when there is one. */
	public KeyPair generateKey(RsaKeyGenOptions options) throws SecureCryptoException {
		KeyPair cached = (keyCache == null || isForKeyCaching()) ? null : keyCache.take(options);
		return cached != null ? cached : call("generateKey", options);
	}

	public byte[] calculateKeyCheckValue(ProtectedKey key) throws SecureCryptoException {
		return call("calculateKeyCheckValue", key);
	}

	public byte[] mac(byte[] image, MacParams macParams) throws SecureCryptoException {
		return call("mac", image, macParams);
	}

	public byte[] cipherImage(byte[] image, EncDec encDec, ProtectedKey key, CipherMode mode, byte[] iv)
			throws SecureCryptoException {
		return call("cipherImage", image, encDec, key, mode, iv);
	}

	public byte[] cipherImage(byte[] image, EncDec encDec, Key key) throws SecureCryptoException {
		return call("cipherImage", image, encDec, key);
	}

	public byte[] buildEncipher(byte[] image, ProtectedKey key, CipherMode mode, byte[] iv, FragmentSetArray fragmentSetArray)
			throws SecureCryptoException {
		return call("buildEncipher", image, key, mode, iv, fragmentSetArray);
	}

	public byte[] buildEncipher(byte[] image, AuthenticKey key, FragmentSetArray fragmentSetArray) throws SecureCryptoException {
		return call("buildEncipher", image, key, fragmentSetArray);
	}

	public byte[] buildHash(byte[] image, FragmentSetArray fragmentSetArray, HashParams hashParams) throws SecureCryptoException {
		return call("buildHash", image, fragmentSetArray, hashParams);
	}

	public byte[] wrapKey(ProtectedKey kek, PadMode padding, CipherMode mode, byte[] iv, ProtectedKey keyToBeWrapped)
			throws SecureCryptoException {
		return call("wrapKey", kek, padding, mode, iv, keyToBeWrapped);
	}

	public byte[] exportEncipheredKey(ProtectedKey kek, ProtectedKey key) throws SecureCryptoException {
		return call("exportEncipheredKey", kek, key);
	}

	public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey kek) throws SecureCryptoException {
		return call("importEncipheredKey", data, kek);
	}

	public byte[] reEncipherData(ProtectedKey keyFrom, ProtectedKey keyTo, CipherMode modeFrom, CipherMode modeTo,
			byte[] ivFrom, byte[] ivTo, byte[] data) throws SecureCryptoException {
		return call("reEncipherData", keyFrom, keyTo, modeFrom, modeTo, ivFrom, ivTo, data);
	}

	public ProtectedKey generateDerivedKey(byte[] image, ProtectedKey derivingKey, CipherMode mode, byte[] iv)
			throws SecureCryptoException {
		return call("generateDerivedKey", image, derivingKey, mode, iv);
	}

	public KeyKcv deriveEmvCardKey(ProtectedKey masterKey, DerivationOption option, String pan, byte[] psn, ProtectedKey kek,
			CipherMode mode, byte[] iv) throws SecureCryptoException {
		return call("deriveEmvCardKey", masterKey, option, pan, psn, kek, mode, iv);
	}

	public DerivedGPKeys deriveGlobalPlatformKeys(ProtectedKey masterKey, byte[] derivationData, ProtectedKey kek)
			throws SecureCryptoException {
		return call("deriveGlobalPlatformKeys", masterKey, derivationData, kek);
	}

	public String generateCVV(CvvType cvvType, ProtectedKey cvk, String pan, String expiryDateMMYY, String serviceCode)
			throws SecureCryptoException {
		return call("generateCVV", cvvType, cvk, pan, expiryDateMMYY, serviceCode);
	}

	public byte[] generatePVV(ProtectedKey zpk, ProtectedKey pvk, byte[] pinBlock, PINBlockFormat format, String accountNumber,
			int pvki) throws SecureCryptoException {
		return call("generatePVV", zpk, pvk, pinBlock, format, accountNumber, pvki);
	}

	public byte[] translatePin(ProtectedKey sourceKey, ProtectedKey destKey, byte[] sourcePinBlock, PINBlockFormat sourceFormat,
			String accountNumber, PINBlockFormat destFormat) throws SecureCryptoException {
		return call("translatePin", sourceKey, destKey, sourcePinBlock, sourceFormat, accountNumber, destFormat);
	}

	public byte[] translatePINFormat(ProtectedKey zpk, byte[] pinBlock, PINBlockFormat inputFormat, String accountNumber,
			PINBlockFormat outputFormat, OutputEncMode outputEncMode) throws SecureCryptoException {
		return call("translatePINFormat", zpk, pinBlock, inputFormat, accountNumber, outputFormat, outputEncMode);
	}

	public byte[] signMessage(byte[] message, HashParams hashParams, PadMode padMode, ProtectedKey key) throws SecureCryptoException {
		return call("signMessage", message, hashParams, padMode, key);
	}

	public boolean verifyMessageSignature(byte[] message, HashParams hashParams, PadMode padMode, AuthenticKey key,
			byte[] signature) throws SecureCryptoException {
		return call("verifyMessageSignature", message, hashParams, padMode, key, signature);
	}

	public AuthenticKey verifyPublicKey(Key[] keys, Usage usage, VerifyAlgorithm verifyAlgorithm, byte[] keyCertificate)
			throws SecureCryptoException {
		return call("verifyPublicKey", keys, usage, verifyAlgorithm, keyCertificate);
	}

	public byte[] generateSdaSignature(byte[] dac, byte[] staticData, HashAlgorithm hashAlgorithm, ProtectedKey signingKey)
			throws SecureCryptoException {
		return call("generateSdaSignature", dac, staticData, hashAlgorithm, signingKey);
	}

	public byte[] generateSdaSignature(ProtectedKey mkDac, String pan, byte[] psn, byte[] staticData, HashAlgorithm hashAlgorithm,
			ProtectedKey signingKey) throws SecureCryptoException {
		return call("generateSdaSignature", mkDac, pan, psn, staticData, hashAlgorithm, signingKey);
	}

	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, int keyLength, byte[] publicExponent, ProtectedKey kek,
			PrimeStrength primeStrength, PadMode padMode, CipherMode mode, byte[] iv, EmvCertificateType certificateType,
			CardScheme cardScheme, HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan,
			byte[] expirationDate, byte[] serialNumber, byte[] staticData, ProtectedKey issuerPrivateKey) throws SecureCryptoException {
		return call("generateEmvDdaData", rsaKeyType, keyLength, publicExponent, kek, primeStrength, padMode, mode, iv,
				certificateType, cardScheme, hashAlgorithm, signatureAlgorithm, pan, expirationDate, serialNumber, staticData,
				issuerPrivateKey);
	}

	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, ProtectedKey iccPrivateKey, AuthenticKey iccPublicKey,
			ProtectedKey kek, PadMode padMode, CipherMode mode, byte[] iv, EmvCertificateType certificateType, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan, byte[] expirationDate,
			byte[] serialNumber, byte[] staticData, ProtectedKey issuerPrivateKey) throws SecureCryptoException {
		return call("generateEmvDdaData", rsaKeyType, iccPrivateKey, iccPublicKey, kek, padMode, mode, iv, certificateType,
				cardScheme, hashAlgorithm, signatureAlgorithm, pan, expirationDate, serialNumber, staticData, issuerPrivateKey);
	}

	public IssuerCertRequest generateIssuerCertRequest(int modulusLength, byte[] publicExponent, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String bin, byte[] expirationDate,
			byte[] serviceIdentifier, byte[] trackingNumber, PrimeStrength primeStrength) throws SecureCryptoException {
		return call("generateIssuerCertRequest", modulusLength, publicExponent, cardScheme, hashAlgorithm, signatureAlgorithm, bin,
				expirationDate, serviceIdentifier, trackingNumber, primeStrength);
	}

	public byte[] createRealMultosKTU(byte[] image, FragmentSetArray fragmentSetArray, AuthenticKey tkckPk, byte[] cardCertificate,
			MultosVerifyAlgorithm verifyAlgorithm, AuthenticKey authenticKey) throws SecureCryptoException {
		return call("createRealMultosKTU", image, fragmentSetArray, tkckPk, cardCertificate, verifyAlgorithm, authenticKey);
	}

	public byte[] translateMultosKtu(byte[] pseudoKtu, ProtectedKey pseudoKtuKey, AuthenticKey tkckPk, byte[] cardCertificate,
			MultosVerifyAlgorithm verifyAlgorithm, AuthenticKey hashModulus) throws SecureCryptoException {
		return call("translateMultosKtu", pseudoKtu, pseudoKtuKey, tkckPk, cardCertificate, verifyAlgorithm, hashModulus);
	}

	public Capability getCapability(Function function) throws SecureCryptoException {
		return call("getCapability", function);
	}
}
