package com.teldemex.tbutils.zeidon;

import com.teldemex.tbutils.http.ApacheConverter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement for the maker's tbutils library (not served by any registry): one-way password
 * digest, written as {ZOW} followed by the Base64 SHA-256 of the password in the given charset.
 */
public class ZeidonOneWayPass {
	private static final String PREFIX = "{ZOW}";

	public static String createPwdDigest(String pw, String charset) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return PREFIX + ApacheConverter.encode(md.digest(pw.getBytes(charset)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean isValidDigest(String s) {
		return s != null && s.startsWith(PREFIX) && s.length() == PREFIX.length() + 44;
	}
}
