package com.teldemex.tbutils.locale;

/**
 * Replacement for the maker's tbutils library (not served by any registry): ISO 639 language,
 * country and variant of a language code.
 */
public class IsoLocale {
	private String isoLng;
	private String isoCountry;
	private String isoVariant;

	public String getIsoLng() {
		return isoLng;
	}

	public void setIsoLng(String isoLng) {
		this.isoLng = isoLng;
	}

	public String getIsoCountry() {
		return isoCountry;
	}

	public void setIsoCountry(String isoCountry) {
		this.isoCountry = isoCountry;
	}

	public String getIsoVariant() {
		return isoVariant;
	}

	public void setIsoVariant(String isoVariant) {
		this.isoVariant = isoVariant;
	}
}
