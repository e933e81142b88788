/*
 * Encrypts and decrypts text with JCE Blowfish in ECB mode with PKCS5 padding, keyed by the UTF-8
 * bytes of the setting tbutils.blowfish.key.
 */
package com.teldemex.tbutils.crypt;

import com.teldemex.tbutils.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement for the maker's tbutils library (not served by any registry): JCE Blowfish with
 * the key of the setting tbutils.blowfish.key in tbeller.properties.
 */
public class Blowfish {

	static byte[] crypt(int mode, byte[] data) throws IOException {
		String key = Resources.instance().getString("tbutils.blowfish.key");
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "Blowfish"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static void write(String text, OutputStream out, boolean closeStream) throws IOException {
		out.write(crypt(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8")));
		if (closeStream)
			out.close();
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0)
			bos.write(buffer, 0, len);
		return new String(crypt(Cipher.DECRYPT_MODE, bos.toByteArray()), "UTF-8");
	}
}
