package com.teldemex.tbutils.sqlconnect;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Replacement for the maker's tbutils library (not served by any registry): asks the database
 * for its product name; an unreachable database throws.
 */
public class DbTypeFactory {

	public static DbType instance(DataSource ds) throws SQLException {
		Connection con = ds.getConnection();
		try {
			return new DbType(con.getMetaData().getDatabaseProductName());
		} finally {
			con.close();
		}
	}
}
