/*
 * Converts between bytes and hex text and computes the XOR check value used in the scale's data
 * frames.
 */
package com.dornenex.bluetoothauotpair;

/**
 * 体重秤数据帧的十六进制工具。
 */
public class StringUtils {

	/**
	 * 字节转十六进制文本（小写，每字节两位），如 {0xCF, 0x01} 得到 "cf01"。
	 */
	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 十六进制文本转字节，大小写均可，如 "FE0a" 得到 {0xFE, 0x0A}。
	 */
	public static byte[] hexStringToByteArray(String s) {
		// An odd-length string drops its last character: "abc" gives the single byte 0xAB.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
					+ Character.digit(s.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	/**
	 * 校验位（BCC）：所有字节异或，返回两位十六进制文本。
	 */
	public static String getBCC(byte[] data) {
		int bcc = 0;
		for (int i = 0; i < data.length; i++) {
			// Bytes are sign-extended here, but the final & 0xFF keeps only the low 8 bits: {0x01,
			// 0x03} gives "02", and an empty array gives "00".
			bcc ^= data[i];
		}
		return String.format("%02x", bcc & 0xFF);
	}
}
