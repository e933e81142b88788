package com.teldemex.tbutils.sqlconnect;

import com.teldemex.tbutils.crypt.Utils;

/**
 * Replacement for the maker's tbutils library (not served by any registry).
 */
public class SqlUtils {

	/** @return the value as an SQL literal: NULL, a number, or quoted text */
	public static String escapeSql(Object value) {
		if (value == null)
			return "NULL";
		if (value instanceof Number)
			return value.toString();
		return "'" + value.toString().replace("'", "''") + "'";
	}

	/** @return the decrypted password when an encrypted one is given, else the plain one */
	public static String selectPassword(String plain, String encrypted) {
		if (encrypted != null)
			return Utils.getPass(encrypted, false);
		return plain;
	}
}
