/*
 * Gives a DataSource: the JNDI entry java:comp/env/ plus dsName when a name is given, else one
 * that opens a new DriverManager connection on each call after loading the optional driver class.
 */
package com.teldemex.tbutils.sqlconnect;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Replacement for the maker's tbutils library (not served by any registry): a named JNDI
 * DataSource, or one over DriverManager.
 */
public class SqlConnect {

	public static DataSource getDataSource(String dsName, String driver, String url, String user, String pass)
			throws ClassNotFoundException {
		if (dsName != null) {
			try {
				return (DataSource) new InitialContext().lookup("java:comp/env/" + dsName);
			} catch (NamingException e) {
				throw new IllegalStateException("DataSource not found: " + dsName, e);
			}
		}
		if (driver != null)
			Class.forName(driver);
		return new DriverManagerDataSource(url, user, pass);
	}

	private static class DriverManagerDataSource implements DataSource {
		private final String url;
		private final String user;
		private final String pass;
		private PrintWriter logWriter;
		private int loginTimeout;

		DriverManagerDataSource(String url, String user, String pass) {
			this.url = url;
			this.user = user;
			this.pass = pass;
		}

		public Connection getConnection() throws SQLException {
			return getConnection(user, pass);
		}

		public Connection getConnection(String username, String password) throws SQLException {
			return DriverManager.getConnection(url, username, password);
		}

		public PrintWriter getLogWriter() {
			return logWriter;
		}

		public void setLogWriter(PrintWriter out) {
			logWriter = out;
		}

		public void setLoginTimeout(int seconds) {
			loginTimeout = seconds;
		}

		public int getLoginTimeout() {
			return loginTimeout;
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new SQLException("not a wrapper");
		}

		public boolean isWrapperFor(Class<?> iface) {
			return false;
		}
	}
}
