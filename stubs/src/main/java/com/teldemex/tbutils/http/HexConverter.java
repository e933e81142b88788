package com.teldemex.tbutils.http;

/**
 * Replacement for the maker's tbutils library (not served by any registry).
 */
public class HexConverter {

	public static byte[] hexStringToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
