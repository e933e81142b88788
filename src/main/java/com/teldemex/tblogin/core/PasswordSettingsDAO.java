package com.teldemex.tblogin.core;

import java.sql.SQLException;

/**
 * interface fuer PasswordSettings DAOs
 */
public interface PasswordSettingsDAO {
	/**
	 * @return PasswordSettings Eintrag in der Datenbank
	 */
	PasswordSettings findPasswordSettings() throws SQLException;

}
