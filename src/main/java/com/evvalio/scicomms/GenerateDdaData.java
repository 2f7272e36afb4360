package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SignatureAlgorithm;

/**
 * Generates a DDA certificate
 * 
 */
public class GenerateDdaData extends SCICommand {
	private static final long serialVersionUID = -3976377573455592673L;
	
	// Input
	private final ProtectedKey kek;
	private final PadMode padMode;
	private final byte[] iv;
	private final CipherMode mode;
	private final EmvCertificateType emvCertificateType;
	private final ProtectedKey issuerPrivateKey;
	private final String pan;
	private final SignatureAlgorithm signatureAlgorithm;
	private final byte[] certificateExpirationDate;
	private final RsaKeyType rsaKeyType;
	private final CardScheme cardScheme;
	private final HashAlgorithm hashAlgorithm;
	private final byte[] staticAuthenticationData;
	private final byte[] certificateSerialNumber;
	/**
	 * Chooses the executeCommand branch; it is true only from the constructor that takes keyLength
	 * and publicExponent.
	 */
	private final boolean generateNewKeyPair;
	/**
	 * keyLength, publicExponent and primeStrength reach the module only when generateNewKeyPair is
	 * true; iccPrivateKey and iccPublicKey only when it is false.
	 */
	private final int keyLength;
	private final byte[] publicExponent;
	private final ProtectedKey iccPrivateKey;
	private final AuthenticKey iccPublicKey;
	private final PrimeStrength primeStrength;

	// Output
	private EmvDdaData ddaData;

	/**
	 * Generates a DDA certificate Generates the ICC key pair as well as the certificate. Call this method if the card
	 * keys do not yet exist.
	 * 
	 * @param kek
	 *            The key used to encipher the card private key.
	 * @param padMode
	 *            The pad mode which determines the type of pad method which is used.
	 * @param iv
	 *            The IV to use when a pad mode is specified.
	 * @param mode
	 *            The cipher mode.
	 * @param emvCertificateType
	 *            Indicates the type of EMV Certificate required.
	 * @param issuerPrivateKey
	 *            The Issuer Private Key. This is used to sign the EMV Certificate.
	 * @param pan
	 *            The PAN, as required by the EMV Cert
	 * @param signatureAlgorithm
	 *            The signature algorithm configuration to use for the Certificate.
	 * @param certificateExpirationDate
	 *            The expiry date for the certificates.
	 * @param rsaKeyType
	 *            The ICC RSA key type
	 * @param keyLength
	 *            The modulus length.
	 * @param publicExponent
	 *            The public exponent
	 * @param cardScheme
	 *            The Card Scheme.
	 * @param hashAlgorithm
	 *            The ICC hash algorithm
	 * @param staticAuthenticationData
	 *            The Static Authentication Data, to be signed as part of the EMV cert
	 * @param certificateSerialNumber
	 *            The certificate serial number, to be signed as part of the EMV cert
	 * @param primeStrength
	 *            The strength of the prime security of the RSA key to generate
	 */
	public GenerateDdaData(ProtectedKey kek, PadMode padMode, byte[] iv, CipherMode mode, EmvCertificateType emvCertificateType,
			ProtectedKey issuerPrivateKey, String pan, SignatureAlgorithm signatureAlgorithm, byte[] certificateExpirationDate,
			RsaKeyType rsaKeyType, int keyLength, byte[] publicExponent, CardScheme cardScheme, HashAlgorithm hashAlgorithm,
			byte[] staticAuthenticationData, byte[] certificateSerialNumber, PrimeStrength primeStrength) {
		// The module creates the ICC key pair here, so both ICC key fields stay null and the
		// usability checks never see them.
		this.kek = kek;
		this.padMode = padMode;
		this.iv = iv;
		this.mode = mode;
		this.emvCertificateType = emvCertificateType;
		this.issuerPrivateKey = issuerPrivateKey;
		this.pan = pan;
		this.signatureAlgorithm = signatureAlgorithm;
		this.certificateExpirationDate = certificateExpirationDate;
		this.rsaKeyType = rsaKeyType;
		this.cardScheme = cardScheme;
		this.hashAlgorithm = hashAlgorithm;
		this.staticAuthenticationData = staticAuthenticationData;
		this.certificateSerialNumber = certificateSerialNumber;
		this.keyLength = keyLength;
		this.publicExponent = publicExponent;
		this.iccPrivateKey = null;
		this.iccPublicKey = null;
		this.generateNewKeyPair = true;
		this.primeStrength = primeStrength;
	}

	/**
	 * Generates a DDA certificate
	 * 
	 * @param kek
	 *            The key used to encipher the card private key.
	 * @param padMode
	 *            The pad mode which determines the type of pad method which is used.
	 * @param iv
	 *            The IV to use when a pad mode is specified.
	 * @param mode
	 *            The cipher mode.
	 * @param emvCertificateType
	 *            Indicates the type of EMV Certificate required.
	 * @param issuerPrivateKey
	 *            The Issuer Private Key. This is used to sign the EMV Certificate.
	 * @param pan
	 *            The PAN, as required by the EMV Cert
	 * @param signatureAlgorithm
	 *            The signature algorithm configuration to use for the Certificate.
	 * @param certificateExpirationDate
	 *            The expiry date for the certificates.
	 * @param rsaKeyType
	 *            The ICC RSA key type
	 * @param iccPrivateKey
	 *            The ICC private key. This must be created before this method is called.
	 * @param iccPublicKey
	 *            The ICC public key. This must be created before this method is called.
	 * @param cardScheme
	 *            The Card Scheme.
	 * @param hashAlgorithm
	 *            The ICC hash algorithm
	 * @param staticAuthenticationData
	 *            The Static Authentication Data, to be signed as part of the EMV cert
	 * @param certificateSerialNumber
	 *            The certificate serial number, to be signed as part of the EMV cert
	 */
	public GenerateDdaData(ProtectedKey kek, PadMode padMode, byte[] iv, CipherMode mode, EmvCertificateType emvCertificateType,
			ProtectedKey issuerPrivateKey, String pan, SignatureAlgorithm signatureAlgorithm, byte[] certificateExpirationDate,
			RsaKeyType rsaKeyType, ProtectedKey iccPrivateKey, AuthenticKey iccPublicKey, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm, byte[] staticAuthenticationData, byte[] certificateSerialNumber) {
		// Certifies an ICC key pair the caller already holds; both ICC keys are checked for
		// usability and passed to the module as given.
		this.kek = kek;
		this.padMode = padMode;
		this.iv = iv;
		this.mode = mode;
		this.emvCertificateType = emvCertificateType;
		this.issuerPrivateKey = issuerPrivateKey;
		this.pan = pan;
		this.signatureAlgorithm = signatureAlgorithm;
		this.certificateExpirationDate = certificateExpirationDate;
		this.rsaKeyType = rsaKeyType;
		this.cardScheme = cardScheme;
		this.hashAlgorithm = hashAlgorithm;
		this.staticAuthenticationData = staticAuthenticationData;
		this.certificateSerialNumber = certificateSerialNumber;
		// -1, a null exponent and PrimeStrength.DEFAULT fill the final fields; the existing-key
		// branch of executeCommand does not pass them on.
		this.keyLength = -1;
		this.publicExponent = null;
		this.iccPrivateKey = iccPrivateKey;
		this.iccPublicKey = iccPublicKey;
		this.generateNewKeyPair = false;
		this.primeStrength = PrimeStrength.DEFAULT;
	}

	@Override
	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// &= does not short-circuit, so isCanUseKeys is still called on a key-caching module,
		// though the result is false either way.
		boolean canExecute = !secureCrypto.isForKeyCaching(); // Only secure crypto can generate keys
		// kek and issuerPrivateKey are needed in both modes: one enciphers the card private key,
		// the other signs the certificate.
		canExecute &= secureCrypto.isCanUseKeys(new Key[]{kek, issuerPrivateKey});

		// The ICC keys are null in generate mode, so they are only checked when the caller
		// supplied them.
		if (!generateNewKeyPair) {
			canExecute &= secureCrypto.isCanUseKeys(new Key[]{iccPrivateKey, iccPublicKey});
		}
		return canExecute;
	}

	@Override
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		// Same conditions as canExecuteOn, but a key cacher skips the key checks entirely.
		if (sc.isForKeyCaching()) {
			excuses.addCmIsKeyCacherExcuse();
		} else {
			sc.isCanUseKeys(excuses, new Key[]{kek, issuerPrivateKey});
			if (!generateNewKeyPair) {
				sc.isCanUseKeys(excuses, new Key[]{iccPrivateKey, iccPublicKey});
			}
		}
	}

	@Override
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		if (generateNewKeyPair) {
			// Generate mode: the module creates an ICC RSA pair from keyLength, publicExponent and
			// primeStrength and certifies it with issuerPrivateKey.
			ddaData = sc.generateEmvDdaData(rsaKeyType, keyLength, publicExponent, kek, primeStrength, padMode, mode, iv,
					emvCertificateType, cardScheme, hashAlgorithm, signatureAlgorithm, pan, certificateExpirationDate,
					certificateSerialNumber, staticAuthenticationData, issuerPrivateKey);
		} else {
			// Existing-key mode: same certificate inputs, with the caller's ICC keys in place of
			// the size, exponent and prime strength.
			ddaData = sc.generateEmvDdaData(rsaKeyType, iccPrivateKey, iccPublicKey, kek, padMode, mode, iv, emvCertificateType,
					cardScheme, hashAlgorithm, signatureAlgorithm, pan, certificateExpirationDate, certificateSerialNumber,
					staticAuthenticationData, issuerPrivateKey);
		}
	}

	/**
	 * Get the EMV DDA data.
	 * 
	 * @return The generated DDA data
	 * @throws SecureCryptoException
	 *             failed to execute the command
	 */
	public EmvDdaData getEmvDdaData() throws SecureCryptoException {
		// Throws the recorded failure; ddaData stays unassigned when generateEmvDdaData threw.
		checkException();
		return ddaData;
	}

	@Override
	protected String getCommandName() {
		return "GenerateDdaData";
	}
}
