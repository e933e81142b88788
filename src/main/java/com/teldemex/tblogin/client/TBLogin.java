package com.teldemex.tblogin.client;

import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.SQLException;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

/**
 * The login of a session, as the applications read it: user, roles, schemas and the database.
 */
public abstract class TBLogin {
	static final String SESSION_KEY = TBLogin.class.getName();

	/** @return the login stored in the session, or null */
	public static TBLogin instance(HttpSession session) {
		return (TBLogin) session.getAttribute(SESSION_KEY);
	}

	public void store(HttpSession session) {
		session.setAttribute(SESSION_KEY, this);
	}

	public abstract String getDynamicSchema();

	public abstract String getStaticSchema();

	public abstract boolean isUserInRole(String role);

	public abstract void addRole(String role);

	public abstract void removeRole(String role);

	public abstract String getSprache();

	public abstract void setSprache(String sprache);

	public abstract String getClientId();

	public abstract String getUserId();

	public abstract String getUserName();

	public abstract DataSource getDataSource() throws SQLException;

	public abstract DbType getDbType() throws SQLException;

	public abstract String getDbUpper();

	/** @return a login for the same user on the database of another client */
	public abstract TBLogin getClientTBLogin(String clientId) throws SQLException;
}
