package com.teldemex.tbutils.crypt;

import com.teldemex.tbutils.crypt.cipher.BlowfishCipher;
import com.teldemex.tbutils.http.ApacheConverter;

import java.io.IOException;

import javax.crypto.Cipher;

/**
 * Replacement for the maker's tbutils library (not served by any registry).
 */
public class Utils {

	/**
	 * @return the decrypted value of a BlowfishCipher value, any other value as given; the flag is
	 *         not used by this replacement
	 */
	public static String getPass(String pass, boolean flag) {
		if (!new BlowfishCipher().isEncrypted(pass))
			return pass;
		try {
			byte[] data = ApacheConverter.decode(pass.substring(BlowfishCipher.PREFIX.length()));
			return new String(Blowfish.crypt(Cipher.DECRYPT_MODE, data), "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("could not decrypt password", e);
		}
	}
}
