/*
 * Reads the database release string, trying three query variants from newest to oldest layout. The
 * first that executes wins, and only the oldest variant's failure propagates. Each attempt opens
 * and closes its own connection, statement and result set.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.ReleaseDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReleaseDAOImpl extends DaoBase implements ReleaseDAO
{
	private static Logger logger = Logger.getLogger(ReleaseDAOImpl.class);
	public ReleaseDAOImpl(DataSource ds, String schema) {
		super(ds, schema);
	}
	public Release readRelease() throws SQLException {
		try {
			logger.info("trying DB Version 0507xx");
			return readReleaseImpl("gwgconnect.release.select.3");

		} catch (SQLException e) {
			// try older formats

			try {
				logger.info("trying DB Version 0505xx");
				return readReleaseImpl("gwgconnect.release.select.2");
			} catch (SQLException e1) {
				logger.info("trying DB Version 0410xx");
				return readReleaseImpl("gwgconnect.release.select.1");
			}	
		}
	}
	
	private Release readReleaseImpl(String sqlKey) throws SQLException {
		String sql = res.getString(sqlKey, schemaPrefix);
		Connection con = ds.getConnection();
		try {
			Statement st = con.createStatement();
			try {
				ResultSet rs = st.executeQuery(sql);
				try {
					// An empty result is logged and answered with a placeholder Release, not null,
					// so callers always get an object when the query itself runs.
					if (!rs.next())
					{
						logger.error("no Release found in DB with SQL ["+sql+"]");
						return new Release("(??????)");
					}
					return new Release(rs.getString("RELEASE"));
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} finally {
			con.close();
		}
	}
}
