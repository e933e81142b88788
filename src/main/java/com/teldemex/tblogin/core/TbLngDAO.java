package com.teldemex.tblogin.core;

import com.teldemex.tbutils.locale.IsoLocale;

import java.sql.SQLException;

/**
 * Interface für einen DAO zum Lesen der Sprachen.
 */
public interface TbLngDAO {
	/**
	 * suche iso-code.
	 * 
	 * @param identifier
	 *            z.B. "de" für deutsch
	 * @return die Locale für den identifier
	 */
	public IsoLocale getIso639Locale(String identifier) throws SQLException;
}
