/*
 * Turns hex text into bytes and bytes into unsigned integers, so fields of a packet read as hex
 * can be taken out as numbers.
 */
package com.belsatec.weight.utils;

/**
 * 数据转换: decoding the scale's hex packets.
 */
public class ConvertUtils {

	/**
	 * "0A1B" gives {0x0A, 0x1B}. Two hex digits per byte; a last odd digit is dropped.
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Unsigned big-endian value of the bytes: {0x02, 0xD5} gives 725.
	 */
	public static int toInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Each byte moves the total up 8 bits; past 4 bytes the first ones are shifted out of
			// the int.
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**
	 * Unsigned value of one byte, 0..255.
	 */
	public static int toInt(byte b) {
		return b & 0xff;
	}
}
