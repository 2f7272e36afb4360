/* Stand-in for the HSM, a device that cannot be had here: a plain TCP server that answers the requests of
 * com.evvalio.securecrypto.SecureCrypto, one connection at a time per thread, computing every answer from its
 * inputs with the JDK. It holds no master key: key values travel as they are.
 * Start: java -cp target/security.jar com.evvalio.hsm.HsmStandIn PORT [SMTYPE [MKID_HEX]] */
package com.evvalio.hsm;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Capability;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.CvvType;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.DerivedGPKeys;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.IssuerCertRequest;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.MacParams;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RG7000AuthenticKey;
import com.evvalio.securecrypto.RG7000ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureModuleStatus;
import com.evvalio.securecrypto.SignatureAlgorithm;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.VerifyAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class HsmStandIn {

	private static final Logger log = Logger.getLogger(HsmStandIn.class);
	private static final String MODULE_NAME = "RG7000";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final ServerSocket serverSocket;
	private final String smType;
	private final byte[] mkIdentifier;
	private final SecureRandom random = new SecureRandom();
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	public HsmStandIn(int port, String smType, byte[] mkIdentifier) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.smType = smType;
		this.mkIdentifier = mkIdentifier;
	}

	public static void main(String[] args) throws IOException {
		HsmStandIn hsm = new HsmStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : MODULE_NAME,
				HEX.parseHex(args.length > 2 ? args[2] : "01"));
		log.info("Stand-in HSM " + MODULE_NAME + " (SM type " + hsm.smType + ", MK identifier " + HEX.formatHex(hsm.mkIdentifier)
				+ ") listening on port " + hsm.serverSocket.getLocalPort());
		hsm.serve();
	}

	/** Accepts connections until close(); each one is answered on a thread of its own. */
	public void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread connection = new Thread(() -> answer(socket), "HSM-" + socket.getRemoteSocketAddress());
				connection.setDaemon(true);
				connection.start();
			} catch (IOException x) {
				log.info("Stand-in HSM stopped accepting: " + x.getMessage());
			}
		}
	}

	/** Stops listening and drops every connection, as an HSM that is switched off. */
	public void close() throws IOException {
		serverSocket.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private void answer(Socket socket) {
		try (ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				String operation = (String) in.readObject();
				Object[] args = (Object[]) in.readObject();
				log.info("Request: " + operation);
				Object[] answer;
				try {
					answer = new Object[] {Boolean.TRUE, perform(operation, args)};
				} catch (Exception x) {
					log.info("Refused " + operation + ": " + x.getMessage());
					answer = new Object[] {Boolean.FALSE, x.getMessage()};
				}
				out.reset();
				out.writeObject(answer);
				out.flush();
			}
		} catch (EOFException x) {
			log.info("Connection closed by " + socket.getRemoteSocketAddress());
		} catch (IOException | ClassNotFoundException x) {
			log.info("Connection to " + socket.getRemoteSocketAddress() + " ended: " + x.getMessage());
		} finally {
			connections.remove(socket);
		}
	}

	/** Runs the operation of that name and number of arguments; what it throws is the HSM's error answer. */
	private Object perform(String operation, Object[] args) throws Exception {
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(operation) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(this, args);
				} catch (InvocationTargetException x) {
					Throwable cause = x.getCause();
					throw cause instanceof Refusal ? (Refusal) cause : new Refusal(cause.toString());
				} catch (IllegalArgumentException x) {
					throw new Refusal("wrong kind of argument for " + operation + ": " + x.getMessage());
				}
			}
		}
		throw new Refusal("unknown operation " + operation + " with " + args.length + " arguments");
	}

	/** The error an HSM answers with. */
	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	// ---------------------------------------------------------------- operations

	public SecureModuleStatus getStatus() {
		return new SecureModuleStatus(MODULE_NAME, smType, mkIdentifier);
	}

	public byte[] generateRandom(int size) throws Refusal {
		if (size < 0) {
			throw new Refusal("negative size " + size);
		}
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return bytes;
	}

	public ProtectedKey generateKey(KeyUsage[] keyUsage, int keySize) throws Refusal {
		if (keySize != 8 && keySize != 16 && keySize != 24) {
			throw new Refusal("DES key size must be 8, 16 or 24 bytes, not " + keySize);
		}
		return protectedKey(newDesKey(keySize), keyUsage[0].getUsage());
	}

	public ProtectedKey generateKey(KeyUsage[] keyUsage, RefinedKeyUsage rku, String smType, byte[] mkIdentifier) {
		return protectedKey(newDesKey(16), keyUsage[0].getUsage());
	}

	public KeyPair generateKey(RsaKeyGenOptions options) throws GeneralSecurityException {
		return keyPair(newRsaPair(options.getLength(), options.getPublicExponent()), options.getUsage());
	}

	public byte[] calculateKeyCheckValue(ProtectedKey key) throws Exception {
		return checkValue(desValue(key));
	}

	/** DESede CBC-MAC over the image padded with zeros to whole blocks. */
	public byte[] mac(byte[] image, MacParams macParams) throws Exception {
		byte[] padded = Arrays.copyOf(image, Math.max(8, (image.length + 7) / 8 * 8));
		byte[] enciphered = des(macParams.getMacKey(), Cipher.ENCRYPT_MODE, CipherMode.CBC, null, padded);
		return Arrays.copyOfRange(enciphered, enciphered.length - 8, enciphered.length);
	}

	public byte[] cipherImage(byte[] image, EncDec encDec, ProtectedKey key, CipherMode mode, byte[] iv) throws Exception {
		return des(key, cipherMode(encDec), mode, iv, image);
	}

	/** Under an authentic key or an RSA private key: RSA; under a DES-family key: ECB. */
	public byte[] cipherImage(byte[] image, EncDec encDec, Key key) throws Exception {
		if (key instanceof AuthenticKey || key.getValue().length > 24) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(cipherMode(encDec), key instanceof AuthenticKey ? publicKey(key) : privateKey(key));
			return rsa.doFinal(image);
		}
		return des(key, cipherMode(encDec), CipherMode.ECB, null, image);
	}

	public byte[] buildEncipher(byte[] image, ProtectedKey key, CipherMode mode, byte[] iv, FragmentSetArray fragments)
			throws Exception {
		return des(key, Cipher.ENCRYPT_MODE, mode, iv, image);
	}

	public byte[] buildEncipher(byte[] image, AuthenticKey key, FragmentSetArray fragments) throws Exception {
		return rsaEncipher(publicKey(key), image);
	}

	/** MessageDigest; with a key, HMAC. */
	public byte[] buildHash(byte[] image, FragmentSetArray fragments, HashParams hashParams) throws GeneralSecurityException {
		HashAlgorithm algorithm = hashParams.getHashAlgorithm();
		if (hashParams.getKey() == null) {
			return MessageDigest.getInstance(algorithm.getDigestName()).digest(image);
		}
		Mac hmac = Mac.getInstance("Hmac" + algorithm.name());
		hmac.init(new SecretKeySpec(hashParams.getKey().getValue(), hmac.getAlgorithm()));
		return hmac.doFinal(image);
	}

	public byte[] wrapKey(ProtectedKey kek, PadMode padding, CipherMode mode, byte[] iv, ProtectedKey keyToBeWrapped)
			throws Exception {
		return des(kek, Cipher.ENCRYPT_MODE, mode, iv, keyToBeWrapped.getValue(), padding != PadMode.NONE);
	}

	public byte[] exportEncipheredKey(ProtectedKey kek, ProtectedKey key) throws Exception {
		return des(kek, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, desValue(key));
	}

	public ProtectedKey importEncipheredKey(byte[] data, ProtectedKey kek) throws Exception {
		return protectedKey(des(kek, Cipher.DECRYPT_MODE, CipherMode.ECB, null, data), kek.getUsage());
	}

	public byte[] reEncipherData(ProtectedKey keyFrom, ProtectedKey keyTo, CipherMode modeFrom, CipherMode modeTo,
			byte[] ivFrom, byte[] ivTo, byte[] data) throws Exception {
		return des(keyTo, Cipher.ENCRYPT_MODE, modeTo, ivTo, des(keyFrom, Cipher.DECRYPT_MODE, modeFrom, ivFrom, data));
	}

	public ProtectedKey generateDerivedKey(byte[] image, ProtectedKey derivingKey, CipherMode mode, byte[] iv) throws Exception {
		if (image.length != 8 && image.length != 16 && image.length != 24) {
			throw new Refusal("derivation data must be 8, 16 or 24 bytes, not " + image.length);
		}
		return protectedKey(oddParity(des(derivingKey, Cipher.ENCRYPT_MODE, mode, iv, image)), derivingKey.getUsage());
	}

	public KeyKcv deriveEmvCardKey(ProtectedKey masterKey, DerivationOption option, String pan, byte[] psn, ProtectedKey kek,
			CipherMode mode, byte[] iv) throws Exception {
		byte[] cardKey = optionA(masterKey, pan, psn);
		return new KeyKcv(des(kek, Cipher.ENCRYPT_MODE, mode, iv, cardKey), checkValue(cardKey));
	}

	/** ENC, MAC and DEK: the master key enciphers d || F0 || 0n || d || 0F || 0n, d the last 6 bytes of the derivation data. */
	public DerivedGPKeys deriveGlobalPlatformKeys(ProtectedKey masterKey, byte[] derivationData, ProtectedKey kek) throws Exception {
		if (derivationData.length < 6) {
			throw new Refusal("derivation data must have at least 6 bytes");
		}
		byte[] d = Arrays.copyOfRange(derivationData, derivationData.length - 6, derivationData.length);
		KeyKcv[] keys = new KeyKcv[3];
		for (int n = 1; n <= 3; n++) {
			byte[] block = concat(d, new byte[] {(byte) 0xF0, (byte) n}, d, new byte[] {0x0F, (byte) n});
			byte[] key = oddParity(des(masterKey, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, block));
			keys[n - 1] = new KeyKcv(des(kek, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, key), checkValue(key));
		}
		return new DerivedGPKeys(keys[0], keys[1], keys[2]);
	}

	/** The Visa method; CVV2 takes service code 000 and iCVV 999. */
	public String generateCVV(CvvType cvvType, ProtectedKey cvk, String pan, String expiryDateMMYY, String serviceCode)
			throws Exception {
		String code = cvvType == CvvType.CVV2 ? "000" : cvvType == CvvType.ICVV ? "999" : serviceCode;
		String data = digits(pan + expiryDateMMYY.substring(2, 4) + expiryDateMMYY.substring(0, 2) + code, "card data");
		if (data.length() > 32) {
			throw new Refusal("PAN too long for a CVV");
		}
		data = (data + "0".repeat(32)).substring(0, 32);
		byte[] keyA = Arrays.copyOf(desValue(cvk), 8);
		byte[] first = des(new ProtectedKey(null, null, null, keyA), Cipher.ENCRYPT_MODE, CipherMode.ECB, null,
				HEX.parseHex(data.substring(0, 16)));
		byte[] second = des(cvk, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, xor(first, HEX.parseHex(data.substring(16))));
		return decimalize(HEX.formatHex(second), 3);
	}

	/** The Visa method: the 11 PAN digits left of the check digit, the PVKI and the first 4 PIN digits, under the PVK. */
	public byte[] generatePVV(ProtectedKey zpk, ProtectedKey pvk, byte[] pinBlock, PINBlockFormat format, String accountNumber,
			int pvki) throws Exception {
		String pin = decodePin(des(zpk, Cipher.DECRYPT_MODE, CipherMode.ECB, null, pinBlock), format, accountNumber);
		String pan = digits(accountNumber, "account number");
		String tsp = pan.substring(pan.length() - 12, pan.length() - 1) + (pvki % 10) + pin.substring(0, 4);
		byte[] result = des(pvk, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, HEX.parseHex(tsp));
		return decimalize(HEX.formatHex(result), 4).getBytes(StandardCharsets.US_ASCII);
	}

	public byte[] translatePin(ProtectedKey sourceKey, ProtectedKey destKey, byte[] sourcePinBlock, PINBlockFormat sourceFormat,
			String accountNumber, PINBlockFormat destFormat) throws Exception {
		String pin = decodePin(des(sourceKey, Cipher.DECRYPT_MODE, CipherMode.ECB, null, sourcePinBlock), sourceFormat, accountNumber);
		return des(destKey, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, encodePin(pin, destFormat, accountNumber));
	}

	public byte[] translatePINFormat(ProtectedKey zpk, byte[] pinBlock, PINBlockFormat inputFormat, String accountNumber,
			PINBlockFormat outputFormat, OutputEncMode outputEncMode) throws Exception {
		String pin = decodePin(des(zpk, Cipher.DECRYPT_MODE, CipherMode.ECB, null, pinBlock), inputFormat, accountNumber);
		byte[] clear = encodePin(pin, outputFormat, accountNumber);
		return outputEncMode == OutputEncMode.CLEAR ? clear : des(zpk, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, clear);
	}

	public byte[] signMessage(byte[] message, HashParams hashParams, PadMode padMode, ProtectedKey key) throws Exception {
		return sign(message, hashParams.getHashAlgorithm(), privateKey(key));
	}

	public boolean verifyMessageSignature(byte[] message, HashParams hashParams, PadMode padMode, AuthenticKey key,
			byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(hashParams.getHashAlgorithm().getSignatureName());
		verifier.initVerify(publicKey(key));
		verifier.update(message);
		return verifier.verify(signature);
	}

	/** The certified key of a certificate that verifies under the first authentic key given. */
	public AuthenticKey verifyPublicKey(Key[] keys, Usage usage, VerifyAlgorithm verifyAlgorithm, byte[] keyCertificate)
			throws Exception {
		for (Key key : keys) {
			if (key instanceof AuthenticKey) {
				byte[] certified = certifiedKey(keyCertificate, publicKey(key), verifyAlgorithm.getHashAlgorithm());
				return new RG7000AuthenticKey(smType, mkIdentifier, usage, certified);
			}
		}
		throw new Refusal("no authentic key to verify the certificate with");
	}

	public byte[] generateSdaSignature(byte[] dac, byte[] staticData, HashAlgorithm hashAlgorithm, ProtectedKey signingKey)
			throws Exception {
		return sign(concat(dac, staticData), hashAlgorithm, privateKey(signingKey));
	}

	/** The DAC is the first 2 bytes of the check value of the option A key derived from the DAC master key. */
	public byte[] generateSdaSignature(ProtectedKey mkDac, String pan, byte[] psn, byte[] staticData, HashAlgorithm hashAlgorithm,
			ProtectedKey signingKey) throws Exception {
		byte[] dac = Arrays.copyOf(checkValue(optionA(mkDac, pan, psn)), 2);
		return generateSdaSignature(dac, staticData, hashAlgorithm, signingKey);
	}

	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, int keyLength, byte[] publicExponent,
			ProtectedKey kek, PrimeStrength primeStrength, PadMode padMode, CipherMode mode, byte[] iv,
			EmvCertificateType certificateType, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan,
			byte[] expirationDate, byte[] serialNumber, byte[] staticData, ProtectedKey issuerPrivateKey) throws Exception {
		KeyPair icc = keyPair(newRsaPair(keyLength, publicExponent), Usage.SIGNATURE);
		return generateEmvDdaData(rsaKeyType, icc.getProtectedKey(), icc.getAuthenticKey(), kek, padMode, mode, iv, certificateType,
				cardScheme, hashAlgorithm, signatureAlgorithm, pan, expirationDate, serialNumber, staticData, issuerPrivateKey);
	}

	/** The ICC public key certified by the issuer key over PAN, expiry, serial number and static data; the ICC private key under the KEK. */
	public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, ProtectedKey iccPrivateKey,
			AuthenticKey iccPublicKey, ProtectedKey kek, PadMode padMode, CipherMode mode, byte[] iv,
			EmvCertificateType certificateType, CardScheme cardScheme,
			HashAlgorithm hashAlgorithm, SignatureAlgorithm signatureAlgorithm, String pan,
			byte[] expirationDate, byte[] serialNumber, byte[] staticData, ProtectedKey issuerPrivateKey) throws Exception {
		byte[] data = concat(pan == null ? null : pan.getBytes(StandardCharsets.US_ASCII), expirationDate, serialNumber, staticData);
		byte[] certificate = certificate(publicKey(iccPublicKey).getEncoded(), data, privateKey(issuerPrivateKey), hashAlgorithm);
		return new EmvDdaData(iccPublicKey, certificate, des(kek, Cipher.ENCRYPT_MODE, mode, iv, iccPrivateKey.getValue(), true));
	}

	public IssuerCertRequest generateIssuerCertRequest(int modulusLength, byte[] publicExponent,
			CardScheme cardScheme, HashAlgorithm hashAlgorithm,
			SignatureAlgorithm signatureAlgorithm, String bin, byte[] expirationDate,
			byte[] serviceIdentifier, byte[] trackingNumber, PrimeStrength primeStrength) throws Exception {
		java.security.KeyPair issuer = newRsaPair(modulusLength, publicExponent);
		byte[] data = concat(bin == null ? null : bin.getBytes(StandardCharsets.US_ASCII), expirationDate, serviceIdentifier, trackingNumber);
		return new IssuerCertRequest(keyPair(issuer, Usage.SIGNATURE),
				certificate(issuer.getPublic().getEncoded(), data, issuer.getPrivate(), hashAlgorithm));
	}

	/** The image enciphered under the card public key that the card certificate carries. */
	public byte[] createRealMultosKTU(byte[] image, FragmentSetArray fragments, AuthenticKey tkckPk, byte[] cardCertificate,
			MultosVerifyAlgorithm verifyAlgorithm, AuthenticKey authenticKey) throws Exception {
		byte[] cardKey = certifiedKey(cardCertificate, publicKey(tkckPk), verifyAlgorithm.getHashAlgorithm());
		return rsaEncipher(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cardKey)), image);
	}

	public byte[] translateMultosKtu(byte[] pseudoKtu, ProtectedKey pseudoKtuKey, AuthenticKey tkckPk, byte[] cardCertificate,
			MultosVerifyAlgorithm verifyAlgorithm, AuthenticKey hashModulus) throws Exception {
		byte[] image = des(pseudoKtuKey, Cipher.DECRYPT_MODE, CipherMode.ECB, null, pseudoKtu);
		return createRealMultosKTU(image, null, tkckPk, cardCertificate, verifyAlgorithm, hashModulus);
	}

	/** The stand-in performs every function it can be asked about. */
	public Capability getCapability(Function function) {
		return new Capability(function, true);
	}

	// ---------------------------------------------------------------- DES-family keys

	private ProtectedKey protectedKey(byte[] value, Usage usage) {
		return new RG7000ProtectedKey(smType, mkIdentifier, usage, value);
	}

	private byte[] newDesKey(int length) {
		byte[] key = new byte[length];
		random.nextBytes(key);
		return oddParity(key);
	}

	private static byte[] oddParity(byte[] key) {
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) ((key[i] & 0xFE) | ((Integer.bitCount(key[i] & 0xFE) + 1) & 1));
		}
		return key;
	}

	private static byte[] desValue(Key key) throws Refusal {
		byte[] value = key == null ? null : key.getValue();
		if (!(key instanceof ProtectedKey) || (value.length != 8 && value.length != 16 && value.length != 24)) {
			throw new Refusal("not a DES-family key");
		}
		return value;
	}

	private static byte[] des(Key key, int cipherMode, CipherMode mode, byte[] iv, byte[] data) throws Exception {
		return des(key, cipherMode, mode, iv, data, false);
	}

	/** DESede with a key of 8, 16 or 24 bytes; without padding the data must be a multiple of 8 bytes. */
	private static byte[] des(Key key, int cipherMode, CipherMode mode, byte[] iv, byte[] data, boolean pad) throws Exception {
		byte[] value = desValue(key);
		if ((!pad || cipherMode == Cipher.DECRYPT_MODE) && data.length % 8 != 0) {
			throw new Refusal("data is not a multiple of 8 bytes");
		}
		byte[] tripleKey = value.length == 24 ? value : concat(value, Arrays.copyOf(value, 8), value.length == 8 ? value : null);
		boolean cbc = mode == CipherMode.CBC;
		Cipher cipher = Cipher.getInstance("DESede/" + (cbc ? "CBC" : "ECB") + (pad ? "/PKCS5Padding" : "/NoPadding"));
		SecretKeySpec spec = new SecretKeySpec(tripleKey, "DESede");
		if (cbc) {
			cipher.init(cipherMode, spec, new IvParameterSpec(iv == null ? new byte[8] : iv));
		} else {
			cipher.init(cipherMode, spec);
		}
		return cipher.doFinal(data);
	}

	private static int cipherMode(EncDec encDec) {
		return encDec == EncDec.DECRYPT ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
	}

	private static byte[] checkValue(byte[] keyValue) throws Exception {
		byte[] zeros = des(new ProtectedKey(null, null, null, keyValue), Cipher.ENCRYPT_MODE, CipherMode.ECB, null, new byte[8]);
		return Arrays.copyOf(zeros, 3);
	}

	/** EMV option A: the rightmost 16 digits of PAN || PSN enciphered, and again inverted, under the master key. */
	private static byte[] optionA(ProtectedKey masterKey, String pan, byte[] psn) throws Exception {
		String data = "0".repeat(16) + digits(pan, "PAN") + (psn == null ? "00" : HEX.formatHex(psn));
		byte[] y = HEX.parseHex(data.substring(data.length() - 16));
		byte[] yInverted = xor(y, HEX.parseHex("FFFFFFFFFFFFFFFF"));
		return oddParity(concat(des(masterKey, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, y),
				des(masterKey, Cipher.ENCRYPT_MODE, CipherMode.ECB, null, yInverted)));
	}

	// ---------------------------------------------------------------- PIN blocks

	/** The 12 rightmost PAN digits left of the check digit, behind 4 zeros. */
	private static byte[] panField(String accountNumber) throws Refusal {
		String pan = digits(accountNumber, "account number");
		if (pan.length() < 13) {
			throw new Refusal("account number too short for a PIN block");
		}
		return HEX.parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
	}

	private byte[] encodePin(String pin, PINBlockFormat format, String accountNumber) throws Refusal {
		StringBuilder field = new StringBuilder(format == PINBlockFormat.ISO1 ? "1" : "0").append(Integer.toHexString(pin.length())).append(pin);
		while (field.length() < 16) {
			field.append(format == PINBlockFormat.ISO1 ? Integer.toHexString(random.nextInt(16)) : "F");
		}
		byte[] block = HEX.parseHex(field);
		return format == PINBlockFormat.ISO1 ? block : xor(block, panField(accountNumber));
	}

	private static String decodePin(byte[] block, PINBlockFormat format, String accountNumber) throws Refusal {
		String field = HEX.formatHex(format == PINBlockFormat.ISO1 ? block : xor(block, panField(accountNumber)));
		int length = Character.digit(field.charAt(1), 16);
		boolean decodes = block.length == 8 && field.charAt(0) == (format == PINBlockFormat.ISO1 ? '1' : '0')
				&& length >= 4 && length <= 12 && field.substring(2, 2 + length).matches("[0-9]+")
				&& (format == PINBlockFormat.ISO1 || field.substring(2 + length).matches("F*"));
		if (!decodes) {
			throw new Refusal("PIN block does not decode as " + format);
		}
		return field.substring(2, 2 + length);
	}

	/** The decimal digits of the hex string in order, then its letters A to F as 0 to 5. */
	private static String decimalize(String hex, int count) {
		StringBuilder digits = new StringBuilder(hex.replaceAll("[A-F]", ""));
		for (char c : hex.replaceAll("[0-9]", "").toCharArray()) {
			digits.append((char) ('0' + c - 'A'));
		}
		return digits.substring(0, count);
	}

	private static String digits(String value, String what) throws Refusal {
		if (value == null || !value.matches("[0-9]+")) {
			throw new Refusal(what + " is not all digits");
		}
		return value;
	}

	// ---------------------------------------------------------------- RSA

	private java.security.KeyPair newRsaPair(int length, byte[] publicExponent) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		BigInteger exponent = publicExponent == null ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, publicExponent);
		generator.initialize(new RSAKeyGenParameterSpec(length, exponent), random);
		return generator.generateKeyPair();
	}

	private KeyPair keyPair(java.security.KeyPair pair, Usage usage) {
		return new KeyPair(new RG7000ProtectedKey(smType, mkIdentifier, usage, pair.getPrivate().getEncoded()),
				new RG7000AuthenticKey(smType, mkIdentifier, usage, pair.getPublic().getEncoded()));
	}

	private static PrivateKey privateKey(Key key) throws Exception {
		if (!(key instanceof ProtectedKey)) {
			throw new Refusal("not an RSA private key");
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getValue()));
	}

	private static PublicKey publicKey(Key key) throws Exception {
		if (!(key instanceof AuthenticKey)) {
			throw new Refusal("not an RSA public key");
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getValue()));
	}

	private static byte[] rsaEncipher(PublicKey key, byte[] image) throws GeneralSecurityException {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return rsa.doFinal(image);
	}

	private static byte[] sign(byte[] message, HashAlgorithm hashAlgorithm, PrivateKey key) throws GeneralSecurityException {
		Signature signer = Signature.getInstance(hashAlgorithm.getSignatureName());
		signer.initSign(key);
		signer.update(message);
		return signer.sign();
	}

	/** The stand-in's certificate: length and X.509 encoding of the certified key, length and data, then the signer's signature over them. */
	private static byte[] certificate(byte[] certifiedKey, byte[] data, PrivateKey signer, HashAlgorithm hashAlgorithm)
			throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(certifiedKey.length);
		out.write(certifiedKey);
		out.writeShort(data.length);
		out.write(data);
		return concat(body.toByteArray(), sign(body.toByteArray(), hashAlgorithm, signer));
	}

	/** The certified key of a certificate whose signature verifies under the signer's key. */
	private static byte[] certifiedKey(byte[] certificate, PublicKey signer, HashAlgorithm hashAlgorithm) throws Exception {
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(certificate));
			byte[] certifiedKey = new byte[in.readUnsignedShort()];
			in.readFully(certifiedKey);
			in.skipNBytes(in.readUnsignedShort());
			int bodyLength = certificate.length - in.available();
			Signature verifier = Signature.getInstance(hashAlgorithm.getSignatureName());
			verifier.initVerify(signer);
			verifier.update(certificate, 0, bodyLength);
			if (verifier.verify(Arrays.copyOfRange(certificate, bodyLength, certificate.length))) {
				return certifiedKey;
			}
		} catch (IOException | GeneralSecurityException x) {
			// a certificate that does not parse does not verify
		}
		throw new Refusal("certificate does not verify");
	}

	// ---------------------------------------------------------------- bytes

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i % b.length]);
		}
		return result;
	}

	/** The arrays one after the other; null counts as empty. */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part != null) {
				all.writeBytes(part);
			}
		}
		return all.toByteArray();
	}
}
