package com.teldemex.tbutils.string;

/**
 * Replacement for the maker's tbutils library (not served by any registry).
 */
public class StringUtils {

	/** @return s without trailing whitespace; null stays null */
	public static String rTrim(String s) {
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}
}
