package com.teldemex.tbutils.sqlconnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Replacement for the maker's tbutils library (not served by any registry): hands out the next
 * key of a table from a key table (TABNAME, NEXTKEY) on the caller's connection.
 */
public class GenkeyDAO {

	public static int nextGenKeyNONTransactional(Connection con, String genkeyTable, String tableName)
			throws SQLException {
		// the key table holds the bare table name
		String name = tableName.substring(tableName.lastIndexOf('.') + 1);
		PreparedStatement select = con.prepareStatement("SELECT NEXTKEY FROM " + genkeyTable + " WHERE TABNAME = ?");
		try {
			select.setString(1, name);
			ResultSet rs = select.executeQuery();
			boolean found = rs.next();
			int key = found ? rs.getInt(1) : 1;
			String sql = !found
					? "INSERT INTO " + genkeyTable + " (NEXTKEY, TABNAME) VALUES (?, ?)"
					: "UPDATE " + genkeyTable + " SET NEXTKEY = ? WHERE TABNAME = ?";
			PreparedStatement update = con.prepareStatement(sql);
			try {
				update.setInt(1, key + 1);
				update.setString(2, name);
				update.executeUpdate();
			} finally {
				update.close();
			}
			return key;
		} finally {
			select.close();
		}
	}
}
