/*
 * Tests RSA signing, EMV certificates and MULTOS key transfer units on the shared concentrator,
 * checking HSM output with the JDK's KeyFactory, Signature and Cipher. Key pairs are made with
 * exponent 3, so they are not taken from the 1024/65537 key cache that KeyCachingTest fills. An
 * authentic key's value is read as X.509, and a protected key's value, or a deciphered ICC private
 * key, is read as PKCS#8. Each certificate the HSM issues is checked back with VerifyPublicKey
 * under the issuer's public key.
 */
package com.evvalio.scijmscma;

import static com.evvalio.scijmscma.SymmetricCommandsTest.HEX;
import static com.evvalio.scijmscma.SymmetricCommandsTest.IV;
import static com.evvalio.scijmscma.SymmetricCommandsTest.KEY;
import static com.evvalio.scijmscma.SymmetricCommandsTest.KEY2;
import static com.evvalio.scijmscma.SymmetricCommandsTest.jdk;
import static com.evvalio.scijmscma.SymmetricCommandsTest.kcv;
import static com.evvalio.scijmscma.SymmetricCommandsTest.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.scicomms.CreateRealMultosKTU;
import com.evvalio.scicomms.GenerateDdaData;
import com.evvalio.scicomms.GenerateIssuerCert;
import com.evvalio.scicomms.GenerateKeyPair;
import com.evvalio.scicomms.GenerateSdaSignature;
import com.evvalio.scicomms.GetCapability;
import com.evvalio.scicomms.SignMessage;
import com.evvalio.scicomms.TranslateMultosKtu;
import com.evvalio.scicomms.VerifyMessageSignature;
import com.evvalio.scicomms.VerifyPublicKey;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.IssuerCertRequest;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SignatureAlgorithm;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.VerifyAlgorithm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class RsaEmvMultosCommandsTest {

	/**
	 * A one-byte exponent of 3, different from the cached 65537.
	 */
	static final byte[] EXPONENT_3 = {3};
	/**
	 * The data that is signed and certified throughout; 899 changes its last byte to get data that
	 * fails.
	 */
	static final byte[] DATA = HEX.parseHex("5F2403251231");

	/** A key pair of the HSM, of a length and exponent the key cache does not hold. */
	static KeyPair keyPair(Usage usage) throws Exception {
		// Each call makes a new pair on the HSM.
		return RunningConcentrator.shared()
				.send(new GenerateKeyPair(new RsaKeyGenOptions(1024, EXPONENT_3, usage, PrimeStrength.DEFAULT, null, null, false)))
				.getKeyPair();
	}

	static PrivateKey jdkPrivate(byte[] encoded) throws Exception {
		// Parses PKCS#8 bytes, such as a deciphered ICC private key or a card's protected key
		// value, into a JDK private key.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	static boolean jdkVerify(byte[] message, byte[] signature, Key publicKey) throws Exception {
		// SHA256withRSA is PKCS#1 v1.5 with SHA-256. The Key's value is parsed as an X.509 public
		// key.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey.getValue())));
		verifier.update(message);
		return verifier.verify(signature);
	}

	static GenerateDdaData dda(KeyPair issuer, KeyPair icc) {
		// The enciphering inputs here (KEY, IV, CBC) are the ones the test later uses to decipher
		// the ICC private key at 938.
		return new GenerateDdaData(key(KEY), PadMode.PKCS1, IV, CipherMode.CBC, EmvCertificateType.ICC, issuer.getProtectedKey(),
				"5413330089010434", SignatureAlgorithm.RSA, HEX.parseHex("1231"), RsaKeyType.CRT, icc.getProtectedKey(),
				icc.getAuthenticKey(), CardScheme.VISA, HashAlgorithm.SHA256, DATA, HEX.parseHex("000001"));
	}

	@Test
	void aGeneratedKeyPairSignsAndVerifies() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		KeyPair pair = keyPair(Usage.SIGNATURE);
		HashParams sha256 = HashParams.getHashParams(HashAlgorithm.SHA256);

		// Signs DATA on the HSM with the protected half of the pair.
		byte[] signature = sci.send(new SignMessage(DATA, sha256, PadMode.PKCS1, pair.getProtectedKey())).getSignedMessage();

		assertEquals(Usage.SIGNATURE, pair.getAuthenticKey().getUsage());
		// Decoding the public half confirms that the requested exponent 3 was used.
		assertEquals(3, ((RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(pair.getAuthenticKey().getValue()))).getPublicExponent().intValue());
		assertTrue(sci.send(new VerifyMessageSignature(DATA, sha256, PadMode.PKCS1, pair.getAuthenticKey(), signature)).verified());
		// The same signature must fail for data whose last byte differs.
		assertFalse(sci.send(new VerifyMessageSignature(HEX.parseHex("5F2403251230"), sha256, PadMode.PKCS1, pair.getAuthenticKey(),
				signature)).verified());
	}

	@Test
	void anIssuerCertRequestVerifiesUnderTheIssuersPublicKey() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		IssuerCertRequest request = sci.send(new GenerateIssuerCert(HEX.parseHex("A0000000"), CardScheme.MASTERCARD, 1024,
				HEX.parseHex("1230"), SignatureAlgorithm.RSA, "541333", HashAlgorithm.SHA256, HEX.parseHex("01"), EXPONENT_3,
				PrimeStrength.DEFAULT)).getIssuerData();
		Key issuerPublicKey = request.getIssuerKeyPair().getAuthenticKey();
		// Verifying the request under the issuer's own public key must return that same key with
		// the requested usage.
		Key certified = sci.send(new VerifyPublicKey(new Key[] {issuerPublicKey}, Usage.VERIFICATION, VerifyAlgorithm.RSA_SHA256,
				request.getRequest())).getVerifiedPublicKey();

		assertArrayEquals(issuerPublicKey.getValue(), certified.getValue());
		assertEquals(Usage.VERIFICATION, certified.getUsage());
		byte[] tampered = request.getRequest().clone();
		// Flipping the low bit of the last byte is enough to make verification throw.
		tampered[tampered.length - 1] ^= 1;
		VerifyPublicKey refused = sci.send(new VerifyPublicKey(new Key[] {issuerPublicKey}, Usage.VERIFICATION,
				VerifyAlgorithm.RSA_SHA256, tampered));
		assertThrows(SecureCryptoException.class, refused::getVerifiedPublicKey);
	}

	@Test
	void generateDdaDataCertifiesANewOrAGivenIccKeyPair() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		// Two pairs are made: one to certify, and one to be certified as the ICC key.
		KeyPair issuer = keyPair(Usage.SIGNATURE), icc = keyPair(Usage.SIGNATURE);

		EmvDdaData given = sci.send(dda(issuer, icc)).getEmvDdaData();
		// This form passes a length and exponent instead of an ICC pair, so the HSM makes the ICC
		// pair itself.
		EmvDdaData generated = sci.send(new GenerateDdaData(key(KEY), PadMode.PKCS1, IV, CipherMode.CBC, EmvCertificateType.ICC,
				issuer.getProtectedKey(), "5413330089010434", SignatureAlgorithm.RSA, HEX.parseHex("1231"), RsaKeyType.CRT, 1024,
				EXPONENT_3, CardScheme.VISA, HashAlgorithm.SHA256, DATA, HEX.parseHex("000002"), PrimeStrength.DEFAULT)).getEmvDdaData();

		for (EmvDdaData dda : new EmvDdaData[] {given, generated}) {
			// Both certificates must verify under the issuer's public key and return the ICC
			// public key.
			Key certified = sci.send(new VerifyPublicKey(new Key[] {issuer.getAuthenticKey()}, Usage.VERIFICATION,
					VerifyAlgorithm.RSA_SHA256, dda.getIccCertificate())).getVerifiedPublicKey();
			assertArrayEquals(dda.getIccPublicKey().getValue(), certified.getValue());
			// Deciphers the ICC private key under KEY and IV and reads it as an RSA CRT key.
			RSAPrivateCrtKey iccPrivate = (RSAPrivateCrtKey) jdkPrivate(
					jdk(Cipher.DECRYPT_MODE, "CBC/PKCS5Padding", KEY, IV, dda.getEncipheredIccPrivateKey()));
			// A matching modulus shows that the enciphered private key belongs to the certified
			// public key.
			assertEquals(((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(certified.getValue())))
					.getModulus(), iccPrivate.getModulus());
		}
		// In the given form, the certified key is exactly the ICC public key that was passed in.
		assertArrayEquals(icc.getAuthenticKey().getValue(), given.getIccPublicKey().getValue());
	}

	@Test
	void generateSdaSignatureWithAFixedAndADerivedDac() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		KeyPair issuer = keyPair(Usage.SIGNATURE);

		// With a fixed DAC, the HSM signs the DAC followed by DATA, as checked at 955.
		byte[] fixed = sci.send(new GenerateSdaSignature(HEX.parseHex("DAC1"), DATA, issuer.getProtectedKey(), HashAlgorithm.SHA256))
				.getSignature();
		// In the derived form the DAC comes from the PAN, the byte 1 and KEY2.
		byte[] derived = sci.send(new GenerateSdaSignature(DATA, issuer.getProtectedKey(), HashAlgorithm.SHA256, "5413330089010434",
				new byte[] {1}, key(KEY2))).getSignature();

		assertTrue(jdkVerify(HEX.parseHex("DAC15F2403251231"), fixed, issuer.getAuthenticKey()));
		// The derivation data is the PAN's last 14 digits "13330089010434" followed by 01. The DAC
		// is the first two bytes of the derived key's check value, put before DATA.
		byte[] dacKey = SymmetricCommandsTest.optionA(KEY2, "1333008901043401");
		assertTrue(jdkVerify(SymmetricCommandsTest.concat(Arrays.copyOf(kcv(dacKey), 2), DATA), derived, issuer.getAuthenticKey()));

		// The MK identifier FF is one the module cannot use, so the refusal must name it in the
		// extended message.
		ProtectedKey otherHsmsMk = new ProtectedKey("RG7000", new byte[] {(byte) 0xFF}, Usage.DATA, KEY2);
		GenerateSdaSignature refused = sci.send(new GenerateSdaSignature(DATA, issuer.getProtectedKey(), HashAlgorithm.SHA256,
				"5413330089010434", new byte[] {1}, otherHsmsMk));
		SecureCryptoException x = assertThrows(SecureCryptoException.class, refused::getSignature);
		assertTrue(x.getExtendedMessage().contains("MK identifier FF"), x.getExtendedMessage());
	}

	@Test
	void multosKtusDecipherUnderTheCardsPrivateKeyToTheImage() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		// tkck certifies the card's pair; the card's protected key value is parsed below as its
		// JDK private key.
		KeyPair tkck = keyPair(Usage.SIGNATURE), card = keyPair(Usage.DATA);
		byte[] cardCertificate = sci.send(dda(tkck, card)).getEmvDdaData().getIccCertificate();
		byte[] image = HEX.parseHex("0102030405060708090A0B0C0D0E0F10");
		Cipher cardDecipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cardDecipher.init(Cipher.DECRYPT_MODE, jdkPrivate(card.getProtectedKey().getValue()));

		// The real KTU is made from the clear image. The translated one is made from a block
		// enciphered under KEY; both carry the card's certificate.
		byte[] real = sci.send(new CreateRealMultosKTU(image, null, tkck.getAuthenticKey(), cardCertificate,
				MultosVerifyAlgorithm.RSA_SHA256, tkck.getAuthenticKey())).getRealMultosKTU();
		byte[] pseudo = jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, image);
		byte[] translated = sci.send(new TranslateMultosKtu(pseudo, key(KEY), tkck.getAuthenticKey(), cardCertificate,
				MultosVerifyAlgorithm.RSA_SHA256, tkck.getAuthenticKey())).getKTU();

		// Both must decipher to the image under the card's RSA private key with PKCS#1 padding.
		assertArrayEquals(image, cardDecipher.doFinal(real));
		assertArrayEquals(image, cardDecipher.doFinal(translated));
	}

	@Test
	void getCapabilityIsRoutedBySmTypeAndRefusedForOneNoModuleHas() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		// The lower-case type still reaches the RG7000 module, and a null type lets any module
		// answer.
		assertTrue(sci.send(new GetCapability(Function.MULTOS_KTU, "rg7000")).getCapability().isSupported());
		assertEquals(Function.CVV, sci.send(new GetCapability(Function.CVV, null)).getCapability().getFunction());
		// No module has type PS9000, so the refusal quotes the module's own type.
		GetCapability refused = sci.send(new GetCapability(Function.CVV, "PS9000"));

		SecureCryptoException x = assertThrows(SecureCryptoException.class, refused::getCapability);
		assertTrue(x.getExtendedMessage().contains("GetCapability command specified an smType (PS9000), but this CryptoModule's smType is (RG7000)"),
				x.getExtendedMessage());
	}
}
