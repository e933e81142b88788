package com.teldemex.tblogin.core;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

/**
 * When attempts are limited, PasswordMgrResults.invalidPassword reads the current failure count
 * through findUser to report how many remain.
 */
public interface UserDAO {
	/**
	 * Sucht den Benutzer zur userId.
	 */
	public User findUser(String userId) throws SQLException;

	/**
	 * Wie findUser, aber ungeprueft
	 */
	public User findUncheckedUser(String userId) throws SQLException;

	void updatePermissions(User user, String demoCode) throws SQLException;

	/**
	 * Setzt ein neues Passwort mit Gueltigkeitsdatum.
	 */
	void updatePassword(String userId, String password, Date gueltigAb) throws SQLException;

	/**
	 * Setzt das Login Zaehlerfeld.
	 * 
	 * @param userNr
	 *            User id primary key value
	 * @param erfolg
	 *            true, wenn das Login erfolgreich war
	 * @param ihr
	 *            new value to set
	 */
	void updateLoginCount(int userNr, boolean erfolg, int ihr) throws SQLException;

	/**
	 * Log last login
	 */
	void logLastLogin(String userId, String prodnr, int instnr) throws SQLException;

	boolean isUseAnwendKz();

	/**
	 * Anzahl der last login Eintraege
	 */
	int countLastLoginEntries() throws SQLException;

	/**
	 * Anlegen eines benutzers.
	 * 
	 * @param loginName,
	 *            new login username
	 * @return neuer user.
	 */
	public User createUser(String loginName, String[] roles, String instnr, Map attrs) throws SQLException;
}
