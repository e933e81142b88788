/*
 * Loads the GWGSETUP row for an application code into a Setup. It tries three query variants from
 * newest to oldest table layout, and columns that older layouts lack get defaults. A missing row
 * yields null, which GwgConnectImpl.getSetup turns into an error.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.Setup;
import com.teldemex.gwgconnect.SetupDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SetupDAOImpl extends DaoBase implements SetupDAO
{
	private static final Logger logger = Logger.getLogger(SetupDAOImpl.class);
	public SetupDAOImpl(DataSource ds, String schema)
	{
		super(ds, schema);
	}

	/**
	 * @param appCode Anwendungsschlüssel
	 * @return null, wenn appCode nicht gefunden
	 * @throws java.sql.SQLException
	 */
	public Setup findSetup(String appCode) throws SQLException {
		try {
			return findSetupImpl("gwgconnect.setup.select.3", appCode);

		} catch (SQLException e) {
			// try older formats

			try {
				return findSetupImpl("gwgconnect.setup.select.2", appCode);
			} catch (SQLException e1) {
                // The oldest variant is called with null, so no parameter is bound and it is not
                // filtered by app code. Its failure propagates.
                return findSetupImpl("gwgconnect.setup.select.1", null);
			}	
		}
	}
	private Setup findSetupImpl(String sqlKey, String appCode) throws SQLException
	{
		String sql = res.getString(sqlKey, schemaPrefix);
		Connection con = ds.getConnection();
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {
				// Skipping the bind for a null code lets this helper run the parameterless variant
				// too.
				if (appCode != null) {
					pstmt.setString(1, appCode);
				}
				ResultSet rs = pstmt.executeQuery();
				try {
					if (!rs.next())
						return null;
					return createSetupFromResult(rs);
				} finally {
					rs.close();
				}
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
	}
	private Setup createSetupFromResult(ResultSet rs)
		throws SQLException
	{
		Setup s = new Setup();
		try {
			// Only the value "C" means char version. If the column is missing, the reader throws
			// and the catch defaults to char version true.
			s.setCharVersion("C".equals(rs.getString("TXTFORMAT")));
		} catch (SQLException e) {
			logger.info("Column TXTFORMAT not found");
			s.setCharVersion(true);
		}
		s.setProductName(rs.getString("PRODUKTNAME"));
		s.setRelease(rs.getString("RELEASE"));
		s.setSprache(rs.getString("SPRACHE"));
		s.setVersion(rs.getString("VERSION"));
		try {
			String jn = rs.getString("OEAKTIV");
			// Only "J" sets the org unit active. If the column is missing, the setter is skipped
			// and Setup keeps its own default.
			s.setOrgUnitActive("J".equals(jn));
		} catch (SQLException e) {
			logger.info("Column OEAKTIV not found");
		}
		try {
			s.setAppCode(rs.getString("ANWEND_KZ"));
		} catch (SQLException e) {
			logger.info("Column ANWEND_KZ not found");
			// If the column is missing, the app code defaults to "A" instead of the requested
			// code.
			s.setAppCode("A");
		}
		return s;
	}
}
