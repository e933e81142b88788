package com.teldemex.tblogin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The test database: the shipped schema and rows in H2 memory, as src/test/config names it. */
public class TestDb {
	public static final String URL = "jdbc:h2:mem:tblogin;DB_CLOSE_DELAY=-1";

	public static void reset() throws SQLException {
		update("DROP ALL OBJECTS");
		update("RUNSCRIPT FROM 'classpath:db/tblogin.sql'");
	}

	public static int update(String sql) throws SQLException {
		Connection con = DriverManager.getConnection(URL, "sa", "");
		try {
			Statement st = con.createStatement();
			return st.executeUpdate(sql);
		} finally {
			con.close();
		}
	}

	/** @return the first column of the first row, or null */
	public static String query(String sql) throws SQLException {
		Connection con = DriverManager.getConnection(URL, "sa", "");
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}
}
