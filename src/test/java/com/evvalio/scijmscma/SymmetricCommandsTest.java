/*
 * Sends each command to the shared concentrator and checks the answer against the same operation
 * done with JDK ciphers, digests and MACs on the same clear key bytes. The helpers key, jdk, kcv,
 * oddParity, optionA and concat build the inputs and the expected values. jdk turns a 16-byte key
 * into the three-key DESede form the JDK needs. oddParity adjusts expected key values the way the
 * results come back. Two tests also check refusals: the exception is thrown when the result is
 * read from the answered command, not when it is sent.
 */
package com.evvalio.scijmscma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.hsm.HsmErrorException;
import com.evvalio.scicomms.BuildEncipher;
import com.evvalio.scicomms.BuildHash;
import com.evvalio.scicomms.CalculateKeyCheckValue;
import com.evvalio.scicomms.CalculateMac;
import com.evvalio.scicomms.CipherImage;
import com.evvalio.scicomms.DeriveEmvCardKey;
import com.evvalio.scicomms.DeriveGlobalPlatformKeys;
import com.evvalio.scicomms.ExportEncipheredKey;
import com.evvalio.scicomms.GenerateDerivedKey;
import com.evvalio.scicomms.GenerateKey;
import com.evvalio.scicomms.GenerateRkuKey;
import com.evvalio.scicomms.ImportEncipheredKey;
import com.evvalio.scicomms.ReEncipherData;
import com.evvalio.scicomms.WrapKey;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.DerivedGPKeys;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.FragmentSet;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.MacParams;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Each command through the concentrator, its result checked against the JDK. */
class SymmetricCommandsTest {

	/**
	 * Upper-case formatter, but only its parsing is used here, and parsing accepts either case.
	 */
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final byte[] KEY = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] KEY2 = HEX.parseHex("89ABCDEF0123456776543210FEDCBA98");
	static final byte[] IV = HEX.parseHex("1122334455667788");
	static final byte[] IMAGE = HEX.parseHex("00112233445566778899AABBCCDDEEFF");

	/**
	 * Wraps clear bytes as a DATA key with the first two constructor arguments null; the tests
	 * then use the same bytes directly as the JDK key.
	 */
	static ProtectedKey key(byte[] value) {
		return new ProtectedKey(null, null, Usage.DATA, value);
	}

	/** DESede in the JDK with a double-length key. */
	static byte[] jdk(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/" + transformation);
		// The JDK's DESede takes 24 bytes, so a 16-byte key K1|K2 becomes K1|K2|K1: 16 bytes
		// copied, then the first 8 again.
		byte[] triple = new byte[24];
		System.arraycopy(key, 0, triple, 0, 16);
		System.arraycopy(key, 0, triple, 16, 8);
		SecretKeySpec spec = new SecretKeySpec(triple, "DESede");
		// A null IV selects the one-argument init, as ECB needs.
		if (iv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	static byte[] kcv(byte[] key) throws Exception {
		// Check value: eight zero bytes enciphered in ECB, first three bytes kept.
		return Arrays.copyOf(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", key, null, new byte[8]), 3);
	}

	static byte[] oddParity(byte[] key) {
		byte[] adjusted = key.clone();
		for (int i = 0; i < adjusted.length; i++) {
			// Keeps the top seven bits and sets the low bit so each byte has an odd count of ones;
			// 0x00 becomes 0x01, 0x03 becomes 0x02, 0x01 stays 0x01.
			adjusted[i] = (byte) ((adjusted[i] & 0xFE) | ((Integer.bitCount(adjusted[i] & 0xFE) + 1) & 1));
		}
		return adjusted;
	}

	@Test
	void generateKeyAndGenerateRkuKeyMakeKeysOfThisHsm() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		KeyUsage[] usage = {new KeyUsage(Algorithm.TDES, Usage.KEK)};

		// Both usage arrays ask for a TDES KEK; the plain key asks for 24 bytes, while the RKU key
		// is expected to come back with 16.
		ProtectedKey key = sci.send(new GenerateKey(usage, 24)).getNewKey();
		ProtectedKey rkuKey = sci.send(new GenerateRkuKey(usage, RefinedKeyUsage.ENCRYPT_ONLY, "RG7000", new byte[] {1})).getNewKey();

		assertEquals(24, key.getValue().length);
		assertArrayEquals(oddParity(key.getValue()), key.getValue());
		assertEquals(Usage.KEK, key.getUsage());
		assertEquals("RG7000", key.getSmType());
		assertArrayEquals(new byte[] {1}, key.getMkIdentifier());
		assertEquals(16, rkuKey.getValue().length);
		// A second generated key must differ from the first.
		assertFalse(Arrays.equals(key.getValue(), sci.send(new GenerateKey(usage, 24)).getNewKey().getValue()));
	}

	@Test
	void calculateKeyCheckValue() throws Exception {
		byte[] cv = RunningConcentrator.shared().send(new CalculateKeyCheckValue(key(KEY))).getCV();

		// The first key's check value is pinned as a literal; the second is computed with kcv.
		assertArrayEquals(HEX.parseHex("08D7B4"), cv);
		assertArrayEquals(kcv(KEY2), RunningConcentrator.shared().send(new CalculateKeyCheckValue(key(KEY2))).getCV());
	}

	@Test
	void calculateMacIsTheLastBlockOfACbcEncipherment() throws Exception {
		// 13 bytes, so not a whole number of DES blocks.
		byte[] image = Arrays.copyOf(IMAGE, 13);

		byte[] mac = RunningConcentrator.shared().send(new CalculateMac(image, new MacParams(key(KEY)))).getMac();

		// The expected MAC zero-pads the 13 bytes to 16, runs CBC with a zero IV and keeps bytes 8
		// to 15, the last block.
		byte[] cbc = jdk(Cipher.ENCRYPT_MODE, "CBC/NoPadding", KEY, new byte[8], Arrays.copyOf(image, 16));
		assertArrayEquals(Arrays.copyOfRange(cbc, 8, 16), mac);
	}

	@Test
	void cipherImageEnciphersAndDeciphersInBothForms() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		byte[] cbc = sci.send(new CipherImage(IMAGE, EncDec.ENCRYPT, key(KEY), CipherMode.CBC, IV)).getTransformedImage();
		byte[] clear = sci.send(new CipherImage(cbc, EncDec.DECRYPT, key(KEY), CipherMode.CBC, IV)).getTransformedImage();
		// The short form, without a mode or IV, is checked below against ECB.
		byte[] ecb = sci.send(new CipherImage(IMAGE, EncDec.ENCRYPT, key(KEY2))).getTransformedImage();

		assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, "CBC/NoPadding", KEY, IV, IMAGE), cbc);
		assertArrayEquals(IMAGE, clear);
		assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY2, null, IMAGE), ecb);
	}

	@Test
	void buildEncipherUnderAProtectedAndAnAuthenticKey() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		FragmentSetArray fragments = new FragmentSetArray(List.of(new FragmentSet(key(KEY))));
		// Default RSA key pair; the public key goes over as its encoded bytes.
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		AuthenticKey publicKey = new AuthenticKey(null, null, Usage.DATA, rsa.getPublic().getEncoded());

		byte[] underDes = sci.send(new BuildEncipher(IMAGE, key(KEY), CipherMode.CBC, IV, fragments)).getEncipheredImage();
		byte[] underRsa = sci.send(new BuildEncipher(IMAGE, publicKey, fragments)).getEncipheredImage();

		assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, "CBC/NoPadding", KEY, IV, IMAGE), underDes);
		// Deciphering with PKCS#1 v1.5 padding under the private key must give back the image.
		Cipher decipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		decipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertArrayEquals(IMAGE, decipher.doFinal(underRsa));
	}

	@Test
	void buildHashWithAndWithoutAKey() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		// Without a key the result must equal a plain SHA-256 digest of the image.
		byte[] hash = sci.send(new BuildHash(IMAGE, null, HashParams.getHashParams(HashAlgorithm.SHA256))).getHash();
		// With a key the result must equal HMAC-SHA1 keyed with the 16 bytes of KEY.
		byte[] hmac = sci.send(new BuildHash(IMAGE, null, new HashParams(HashAlgorithm.SHA1, key(KEY)))).getHash();

		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(IMAGE), hash);
		Mac jdkHmac = Mac.getInstance("HmacSHA1");
		jdkHmac.init(new SecretKeySpec(KEY, "HmacSHA1"));
		assertArrayEquals(jdkHmac.doFinal(IMAGE), hmac);
	}

	@Test
	void wrapKeyEnciphersTheKeyUnderTheKek() throws Exception {
		// KEY is the wrapping key and KEY2 the wrapped one, so deciphering under KEY in CBC with
		// the IV must give KEY2.
		byte[] wrapped = RunningConcentrator.shared().send(new WrapKey(key(KEY), PadMode.NONE, CipherMode.CBC, IV, key(KEY2)))
				.getWrappedKeyBytes();

		assertArrayEquals(KEY2, jdk(Cipher.DECRYPT_MODE, "CBC/NoPadding", KEY, IV, wrapped));
	}

	@Test
	void anExportedKeyImportsWithTheSameCheckValue() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		// Export enciphers KEY2 under KEY in ECB; importing that under KEY must give a key with
		// KEY2's check value.
		byte[] exported = sci.send(new ExportEncipheredKey(key(KEY), key(KEY2))).getExportedEncipheredKey();
		ProtectedKey imported = sci.send(new ImportEncipheredKey(exported, key(KEY))).getImportedKey();

		assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, KEY2), exported);
		assertArrayEquals(kcv(KEY2), sci.send(new CalculateKeyCheckValue(imported)).getCV());
	}

	@Test
	void reEncipherDataMovesDataFromOneKeyToAnother() throws Exception {
		// The input is the image under KEY in ECB; the result must be the image under KEY2 in CBC
		// with IV.
		byte[] underKey = jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, IMAGE);

		byte[] underKey2 = RunningConcentrator.shared()
				.send(new ReEncipherData(key(KEY), key(KEY2), CipherMode.ECB, CipherMode.CBC, null, IV, underKey)).getReEncipheredData();

		assertArrayEquals(IMAGE, jdk(Cipher.DECRYPT_MODE, "CBC/NoPadding", KEY2, IV, underKey2));
	}

	@Test
	void generateDerivedKeyEnciphersTheDataUnderTheDerivingKey() throws Exception {
		// The derived value must be the 16-byte image enciphered under KEY in ECB, with parity
		// adjusted.
		ProtectedKey derived = RunningConcentrator.shared().send(new GenerateDerivedKey(IMAGE, key(KEY), CipherMode.ECB, null))
				.getDerivedKey();

		assertArrayEquals(oddParity(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, IMAGE)), derived.getValue());
	}

	@Test
	void deriveEmvCardKeyByOptionA() throws Exception {
		KeyKcv cardKey = RunningConcentrator.shared()
				.send(new DeriveEmvCardKey(key(KEY), key(KEY2), null, "5413330089010434", DerivationOption.OPTION_A, CipherMode.ECB,
						new byte[] {0x01})).getDerivedCardKey();

		// PAN and PSN joined give 541333008901043401, whose rightmost 16 digits are
		// 1333008901043401; the card key comes back under KEY2 in ECB.
		byte[] expected = optionA(KEY, "1333008901043401");
		assertArrayEquals(expected, jdk(Cipher.DECRYPT_MODE, "ECB/NoPadding", KEY2, null, cardKey.getEncipheredKey()));
		assertArrayEquals(kcv(expected), cardKey.getCheckValue());
	}

	@Test
	void deriveGlobalPlatformKeysGivesEncMacAndDek() throws Exception {
		// Ten bytes; the expected blocks below use only the last six, CCDDEEFF0011.
		byte[] data = HEX.parseHex("0000AABBCCDDEEFF0011");

		DerivedGPKeys keys = RunningConcentrator.shared().send(new DeriveGlobalPlatformKeys(key(KEY), data, key(KEY2))).getDerivedGPKeys();

		// Index n-1 holds the key derived with constant n: 1 for ENC, 2 for MAC, 3 for DEK.
		KeyKcv[] derived = {keys.getEncKey(), keys.getMacKey(), keys.getDekKey()};
		for (int n = 1; n <= 3; n++) {
			// For n=2 the block is CCDDEEFF0011F002CCDDEEFF00110F02, enciphered under KEY in ECB
			// and parity adjusted.
			byte[] block = HEX.parseHex("CCDDEEFF0011F00" + n + "CCDDEEFF00110F0" + n);
			byte[] expected = oddParity(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, block));
			assertArrayEquals(expected, jdk(Cipher.DECRYPT_MODE, "ECB/NoPadding", KEY2, null, derived[n - 1].getEncipheredKey()));
			assertArrayEquals(kcv(expected), derived[n - 1].getCheckValue());
		}
		// Five bytes of data is refused, and the failure surfaces only when the keys are read.
		DeriveGlobalPlatformKeys refused = RunningConcentrator.shared().send(new DeriveGlobalPlatformKeys(key(KEY), new byte[5], key(KEY2)));
		assertThrows(SecureCryptoException.class, refused::getDerivedGPKeys);
	}

	@Test
	void dataTheHsmRefusesComesBackAsAnHsmErrorResponse() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();
		// Index 1 of counters() is the HSM error response count.
		long errorsBefore = sci.counters()[1];

		// Seven bytes is not a multiple of 8, so the HSM refuses it.
		CipherImage refused = sci.send(new CipherImage(new byte[7], EncDec.ENCRYPT, key(KEY), CipherMode.ECB, null));

		SecureCryptoException x = assertThrows(SecureCryptoException.class, refused::getTransformedImage);
		// The exception names the HSM's exception class and keeps its message, and the error
		// counter rises by exactly one.
		assertEquals(HsmErrorException.class.getName(), x.getCausingExceptionClass());
		assertTrue(x.getMessage().contains("data is not a multiple of 8 bytes"), x.getMessage());
		assertEquals(errorsBefore + 1, sci.counters()[1]);
	}

	/** EMV option A: y, the rightmost 16 digits of PAN and PSN, and y inverted, enciphered under the master key. */
	static byte[] optionA(byte[] masterKey, String y) throws Exception {
		byte[] data = HEX.parseHex(y);
		byte[] inverted = data.clone();
		// The inverted half flips every bit of the 8-byte y.
		for (int i = 0; i < 8; i++) {
			inverted[i] ^= (byte) 0xFF;
		}
		// The left half comes from y and the right half from inverted y, each under the master key
		// in ECB.
		return oddParity(concat(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", masterKey, null, data),
				jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", masterKey, null, inverted)));
	}

	static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads with zeros to the combined length; b then overwrites the tail.
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
