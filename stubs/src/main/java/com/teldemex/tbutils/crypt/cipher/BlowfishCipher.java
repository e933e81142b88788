package com.teldemex.tbutils.crypt.cipher;

/**
 * Replacement for the maker's tbutils library (not served by any registry): a value encrypted
 * with Blowfish is written as {blowfish} followed by its Base64 form.
 */
public class BlowfishCipher {
	public static final String PREFIX = "{blowfish}";

	public boolean isEncrypted(String s) {
		return s != null && s.startsWith(PREFIX);
	}
}
