/* Stub standing in for the maker's utilities (com.evvalio.common.utilities), which cannot be had here:
 * the byte array helpers the project calls. */
package com.evvalio.common.utilities;

import java.util.HexFormat;

public class ByteArrayUtilities {

	/** Upper-case hex, no spaces. */
	public static String stringify_nospaces(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	/** The unsigned big-endian value of the bytes. */
	public static long evaluate(byte[] data) {
		long value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** Big-endian, with no leading zero bytes (one byte for zero). */
	public static byte[] renderToBytes(long value) {
		int length = 1;
		while (length < 8 && (value >>> (8 * length)) != 0) {
			length++;
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[length - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	/** The bytes right-aligned in length bytes, filled on the left with pad. */
	public static byte[] padLeft(byte[] data, int length, byte pad) {
		if (data.length >= length) {
			return data;
		}
		byte[] padded = new byte[length];
		java.util.Arrays.fill(padded, 0, length - data.length, pad);
		System.arraycopy(data, 0, padded, length - data.length, data.length);
		return padded;
	}
}
