package com.teldemex.tbutils.http;

import java.util.Base64;

/**
 * Replacement for the maker's tbutils library (not served by any registry): Base64 coding.
 */
public class ApacheConverter {

	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** mode 1: one line, URL-safe, without padding */
	public static String encode(byte[] bytes, int mode) {
		if (mode == 1)
			return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		return encode(bytes);
	}

	/** decodes the standard and the URL-safe form */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.replaceAll("\\s", "").replace('-', '+').replace('_', '/'));
	}
}
