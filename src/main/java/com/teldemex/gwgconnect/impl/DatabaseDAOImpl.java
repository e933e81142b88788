/*
 * Reads database entries from the GWGDB table into Database objects, using SQL text looked up in
 * res by key and filled with schemaPrefix and dbtype.getUpper(). findDatabase first queries by
 * name and product and, if that query fails, repeats it by name alone. findAllDatabases lists
 * every row for one product. Both open and close their own connection per query.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.Database;
import com.teldemex.gwgconnect.DatabaseDAO;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DatabaseDAOImpl extends DaoBase implements DatabaseDAO
{
	private static final Logger logger = Logger.getLogger(DatabaseDAOImpl.class);
	/**
	 * Passed to the SQL lookups so the statement text can vary with the database type.
	 */
	private final DbType dbtype;

	public DatabaseDAOImpl(DataSource ds, String schema, DbType dbtype)
	{
		super(ds, schema);
		this.dbtype = dbtype;
	}
	/**
	 * Suche Datenbank in GWGDB
	 * 
	 * @param dbname Name der Datenbank
	 * @return <code>null</code> wenn nicht gefunden
	 */
	public Database findDatabase(String dbname, String prodKz) throws SQLException
	{
		if (dbname == null) return null;
		// If this product-aware query runs but finds no row, null is returned at once and the
		// name-only query is not tried.
		String sql = res.getString("gwgconnect.database.select", schemaPrefix, dbtype.getUpper());
		Connection con = ds.getConnection();
		try {
			//versuchen unter Berücksichtigung des Produktes zu suchen
			PreparedStatement pstmt = con.prepareStatement(sql);
			try { 
				pstmt.setString(1, dbname.trim());
				pstmt.setString(2, prodKz);
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())	return null;
				return createDatabaseFromResult(rs);				
			} catch(SQLException e) {
				// Any SQLException from the first query ends here, not only a missing PROD column;
				// both finally blocks close their resources before the name-only retry opens a
				// fresh connection.
				logger.info("GWGDB does not contain PROD -- retrying without parameter", e);
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
		
		//Suche ohne Berücksichtigung des Produktes
		sql = res.getString("gwgconnect.database.select.nak", schemaPrefix, dbtype.getUpper());
		con = ds.getConnection();
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			try { 
				pstmt.setString(1, dbname.trim());				
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())	return null;
				return createDatabaseFromResult(rs);				
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
		
	}

	/**
	 * DBUPPER is stored as the ODBC name, and PROD is optional: if reading it throws, prod stays
	 * unset and the rest of the row is kept.
	 */
	private Database createDatabaseFromResult(ResultSet rs) throws SQLException
	{
		Database db = new Database();
		db.setName(trim(rs.getString("DBNAME")));
		db.setDataSourceName(trim(rs.getString("DSNAME")));
		db.setSchema(trim(rs.getString("SCHEMANAME")));
		db.setDriver(trim(rs.getString("JDBCDRIVER")));
		db.setUrl(trim(rs.getString("JDBCURL")));
		db.setUser(trim(rs.getString("JDBCUSER")));
		db.setPass(trim(rs.getString("JDBCPASS")));
		db.setOdbcName(trim(rs.getString("DBUPPER")));
		try {
			db.setProd(trim(rs.getString("PROD")));		
		} catch (SQLException e) {
			logger.debug("GWGDB does not contain PROD", e);
		}
		return db;
	}
	/**
	 * Turns blank values into null, e.g. "  ora1 " becomes "ora1" and "   " becomes null.
	 */
	private String trim(String s)
	{
		if (s == null) return null;
		s = s.trim();
		if (s.length() == 0) return null;
		return s;
	}
	public List<Database> findAllDatabases(String prodKz) throws SQLException
	{
		List<Database> mdbs = new ArrayList<Database>();
		String sql = res.getString("gwgconnect.database.selectall", schemaPrefix, dbtype.getUpper());
		Connection con = ds.getConnection();
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			// This bind sits outside the inner try, so its failure propagates instead of being
			// logged.
			pstmt.setString(1, prodKz);
			try { 
				ResultSet rs = pstmt.executeQuery();
				while (rs.next())
					mdbs.add(createDatabaseFromResult(rs));
			} catch (SQLException e) {
				logger.info("GWGDB does not contain PROD", e);				
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
		return mdbs;
	}
}
