/*
 * Looks up an institute row by number and application code. It tries query variants from newest to
 * oldest table layout and stops at the first one that runs. Each attempt uses its own connection
 * and statement and closes both.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.Institut;
import com.teldemex.gwgconnect.InstitutDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class InstitutDAOImpl extends DaoBase implements InstitutDAO {

	public InstitutDAOImpl(DataSource ds, String schema) {
		super(ds, schema);
	}
	public Institut findInstitut(Object institutsNr, String appCode) throws SQLException
	{
		if (institutsNr == null) return null;
		// RAS application codes use a dedicated query bound only to the institute number.
		if (GwgConnectProperties.isSironRAS(appCode))
			return findInstitutImpl("gwgconnect.instsitut.select.RAS", institutsNr, null);
		try {
			// Order of attempts: variant 3 and then variant 2 bind the app code as the second
			// parameter, and variant 1 binds only the number. Only the last attempt's SQLException
			// reaches the caller.
			return findInstitutImpl("gwgconnect.instsitut.select.3", institutsNr, appCode);
		} catch (SQLException e) {
			// try older formats

			try {
				return findInstitutImpl("gwgconnect.instsitut.select.2", institutsNr, appCode);
			} catch (SQLException e1) {
				return findInstitutImpl("gwgconnect.instsitut.select.1", institutsNr, null);
			}
		}
	}
	private Institut findInstitutImpl(String sqlKey, Object institutsNr, String appCode) throws SQLException
	{
		String sql = res.getString(sqlKey, schemaPrefix);
		Connection con = ds.getConnection();
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {
				pstmt.setObject(1, institutsNr);
				// Binding only when appCode is non-null lets the same method serve the
				// one-parameter queries.
				if (appCode != null)
					pstmt.setString(2, appCode); // ANWEND_KZ
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
					return null;
				return createInstitutFromResult(institutsNr, rs);
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
	}
	/**
	 * The institute number is stored exactly as passed in, not read from the row.
	 */
	private Institut createInstitutFromResult(Object institutsNr, ResultSet rs) throws SQLException
	{
		Institut inst = new Institut();
		inst.setInstitutsNr(institutsNr);
		inst.setSprache(rs.getString("SPRACHE"));
		inst.setSchemaName(rs.getString("SCHEMANAME"));
		inst.setWorkpath(rs.getString("WORKPATH"));
		return inst;
	}
}
