package com.teldemex.tbutils.zeidon;

/**
 * Replacement for the maker's tbutils library (not served by any registry): the older
 * reversible password form, each character shifted and written as four hex digits.
 */
public class ZeidonEncryption {

	public static String encryptGwgPassword(String pw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pw.length(); i++)
			sb.append(String.format("%04x", (pw.charAt(i) + i + 7) & 0xffff));
		return sb.toString();
	}
}
