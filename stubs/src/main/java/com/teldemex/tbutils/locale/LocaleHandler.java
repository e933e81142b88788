package com.teldemex.tbutils.locale;

import java.util.Locale;

/**
 * Replacement for the maker's tbutils library (not served by any registry).
 */
public class LocaleHandler {

	/**
	 * @return the ISO locale when it has a language, else a locale from the code, else null
	 */
	public static Locale determinIso639Locale(String code, IsoLocale isoLocale) {
		if (isoLocale != null && isoLocale.getIsoLng() != null && isoLocale.getIsoLng().length() > 0)
			return new Locale(isoLocale.getIsoLng(), nn(isoLocale.getIsoCountry()), nn(isoLocale.getIsoVariant()));
		if (code != null && code.trim().length() > 0)
			return new Locale(code.trim());
		return null;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}
