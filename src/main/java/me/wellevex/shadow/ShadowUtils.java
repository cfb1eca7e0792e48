/*
 * Formats bytes as uppercase hex text for logging or display.
 */
package me.wellevex.shadow;

/**
 * 手环数据工具。
 */
public class ShadowUtils {

	/**
	 * 字节转十六进制文本（大写，每字节两位，无分隔），如 {0x0F, 0xFF} 得到 "0FFF"。
	 */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// A null array gives an empty string, with no exception.
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}
}
