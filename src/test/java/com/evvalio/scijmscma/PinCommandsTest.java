/*
 * Checks PIN and card verification commands against values the test computes itself with the JDK's
 * Cipher, using the hex format, keys and helpers of SymmetricCommandsTest. iso0Block builds an
 * enciphered ISO format 0 PIN block, and decimalize turns cipher output into the digits of a CVV
 * or PVV. The first three tests compare HSM results with these local computations or with the
 * prefix of a deciphered block; the last checks how an HSM refusal comes back.
 */
package com.evvalio.scijmscma;

import static com.evvalio.scijmscma.SymmetricCommandsTest.HEX;
import static com.evvalio.scijmscma.SymmetricCommandsTest.KEY;
import static com.evvalio.scijmscma.SymmetricCommandsTest.KEY2;
import static com.evvalio.scijmscma.SymmetricCommandsTest.jdk;
import static com.evvalio.scijmscma.SymmetricCommandsTest.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.hsm.HsmErrorException;
import com.evvalio.scicomms.GenerateCVV;
import com.evvalio.scicomms.GeneratePVV;
import com.evvalio.scicomms.TranslatePIN;
import com.evvalio.scicomms.TranslatePINFormat;
import com.evvalio.securecrypto.CvvType;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.SecureCryptoException;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class PinCommandsTest {

	/**
	 * Every PIN block mixes in this PAN. substring(3, 15) takes the 12 digits before the last one,
	 * "345678901234".
	 */
	static final String PAN = "4123456789012345";

	/** The ISO format 0 block of a PIN, enciphered under the key. */
	static byte[] iso0Block(String pin, byte[] key) throws Exception {
		// For PIN "1234" this gives "041234FFFFFFFFFF": a 0, the length digit, the PIN, then F
		// filler, cut to 16 hex digits.
		byte[] field = HEX.parseHex(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		// For this PAN the block is "0000345678901234".
		byte[] pan = HEX.parseHex("0000" + PAN.substring(3, 15));
		for (int i = 0; i < 8; i++) {
			field[i] ^= pan[i];
		}
		// One block, enciphered in ECB with no padding and no IV.
		return jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", key, null, field);
	}

	/** Digits of the hex, then its letters as 0 to 5. */
	static String decimalize(byte[] result, int count) {
		// Example: hex "A1B2" keeps its digits "12", then maps the letters A and B to "01", giving
		// "1201", which is cut to count digits.
		String hex = HEX.formatHex(result);
		StringBuilder digits = new StringBuilder(hex.replaceAll("[A-F]", ""));
		hex.replaceAll("[0-9]", "").chars().forEach(c -> digits.append((char) ('0' + c - 'A')));
		return digits.substring(0, count);
	}

	@Test
	void generateCvvByTheVisaMethod() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		// CVV and CVV2 are made with the same key and inputs; only the type differs.
		String cvv = sci.send(new GenerateCVV(CvvType.CVV, key(KEY), PAN, "0187", "101")).getCVV();
		String cvv2 = sci.send(new GenerateCVV(CvvType.CVV2, key(KEY), PAN, "0187", "101")).getCVV();

		assertEquals("561", cvv, "the published Visa test vector");
		// The expected CVV2 is built here in two blocks. First the PAN block is enciphered under
		// the literal key and XORed with block 8701000000000000. The result is enciphered under
		// KEY and decimalized to three digits.
		byte[] first = jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", HEX.parseHex("0123456789ABCDEF0123456789ABCDEF"), null,
				HEX.parseHex(PAN));
		byte[] second = HEX.parseHex("8701000000000000");
		for (int i = 0; i < 8; i++) {
			second[i] ^= first[i];
		}
		assertEquals(decimalize(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, second), 3), cvv2);
	}

	@Test
	void generatePvvFromThePinInABlock() throws Exception {
		// The PIN 1234 arrives in an ISO 0 block under KEY2, and the PVV is made under KEY.
		byte[] pvv = RunningConcentrator.shared().send(new GeneratePVV(key(KEY2), key(KEY), iso0Block("1234", KEY2),
				PINBlockFormat.ISO0, PAN, 1)).getPVV();

		// The expected transformed value is the 11 PAN digits "45678901234", then 1 (the same
		// number given to the command), then the PIN. It is enciphered under KEY and decimalized
		// to four digits.
		byte[] tsp = HEX.parseHex("45678901234" + "1" + "1234");
		// The PVV comes back as ASCII digits.
		assertEquals(decimalize(jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY, null, tsp), 4), new String(pvv, StandardCharsets.US_ASCII));
	}

	@Test
	void translatePinBetweenKeysAndFormats() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		// Translates from ISO 0 under KEY2 to ISO 1 under KEY, then translates the result back.
		byte[] iso1 = sci.send(new TranslatePIN(key(KEY2), key(KEY), PINBlockFormat.ISO0, PINBlockFormat.ISO1,
				iso0Block("98765", KEY2), PAN)).getTranslatedPIN();
		byte[] iso0 = sci.send(new TranslatePIN(key(KEY), key(KEY2), PINBlockFormat.ISO1, PINBlockFormat.ISO0, iso1, PAN))
				.getTranslatedPIN();

		// The deciphered ISO 1 block starts with format 1, length 5 and the PIN.
		assertTrue(HEX.formatHex(jdk(Cipher.DECRYPT_MODE, "ECB/NoPadding", KEY, null, iso1)).startsWith("1598765"));
		// Going back must give exactly the starting block, so the PAN is applied the same way in
		// both directions.
		assertArrayEquals(iso0Block("98765", KEY2), iso0);
	}

	@Test
	void translatePinFormatClearOrEnciphered() throws Exception {
		RunningConcentrator sci = RunningConcentrator.shared();

		byte[] clear = sci.send(new TranslatePINFormat(key(KEY2), iso0Block("4321", KEY2), PINBlockFormat.ISO0, PAN,
				PINBlockFormat.ISO1, OutputEncMode.CLEAR)).getTranslatedPIN();
		byte[] enciphered = sci.send(new TranslatePINFormat(key(KEY2), iso0Block("4321", KEY2), PINBlockFormat.ISO0, PAN,
				PINBlockFormat.ISO1, OutputEncMode.ENCIPHERED)).getTranslatedPIN();

		// CLEAR returns the ISO 1 block unenciphered, "1", length 4, then the PIN.
		assertTrue(HEX.formatHex(clear).startsWith("144321"));
		// ENCIPHERED returns the same block under the input key KEY2.
		assertTrue(HEX.formatHex(jdk(Cipher.DECRYPT_MODE, "ECB/NoPadding", KEY2, null, enciphered)).startsWith("144321"));
	}

	@Test
	void aPinBlockThatDoesNotDecodeIsRefusedByTheHsm() throws Exception {
		byte[] notAPinBlock = jdk(Cipher.ENCRYPT_MODE, "ECB/NoPadding", KEY2, null, HEX.parseHex("0A12345678901234"));

		TranslatePIN refused = RunningConcentrator.shared().send(new TranslatePIN(key(KEY2), key(KEY), PINBlockFormat.ISO0,
				PINBlockFormat.ISO0, notAPinBlock, PAN));

		SecureCryptoException x = assertThrows(SecureCryptoException.class, refused::getTranslatedPIN);
		// The HSM's error arrives as a SecureCryptoException that names HsmErrorException as its
		// cause class.
		assertEquals(HsmErrorException.class.getName(), x.getCausingExceptionClass());
		assertTrue(x.getMessage().contains("PIN block does not decode as ISO0"), x.getMessage());
	}
}
