/*
 * Contract for listing a user's password-history entries and for deleting or inserting single
 * entries; every method may throw SQLException.
 */
package com.teldemex.tblogin.core;

import java.sql.SQLException;
import java.util.List;

public interface PasswordHistoryDAO {

	public List<PasswordHistory> findPasswordHistoryForUser(User user) throws SQLException;

	public void delete(PasswordHistory history) throws SQLException;
	
	public void insert(PasswordHistory newHist) throws SQLException;
}
