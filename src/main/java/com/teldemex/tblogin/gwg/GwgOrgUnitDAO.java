/*
 * Checks that an organisational unit exists for an institute number, a unit id and an application
 * code. When the query returns a row, the OrgUnit is built from the three arguments rather than
 * from columns, so the row only signals existence; no row gives null.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.OrgUnit;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class GwgOrgUnitDAO extends GwgDaoBase implements OrgUnitDAO {
	
	
	protected GwgOrgUnitDAO(DataSource ds, Resources res, String schema, DbType dbtype) {
        super(ds, res, schema, dbtype);
		
	}

	/**
	 * {@inheritDoc}
	 */
	public OrgUnit findOrgUnit(final Object institutsNr, final int orgUnitId, final String appCode) throws SQLException {
		
		
		final String sql = getSql("db.sql.select.orgunit");
		
		SelectSingle ss = new SelectSingle(sql) {
			
			@Override
			protected void fillParams(PreparedStatement pstmt) throws SQLException {
				pstmt.setObject(1, institutsNr);
				// The resource query must take its parameters in this order: institute number,
				// unit id, code.
				pstmt.setInt(2, orgUnitId);
				pstmt.setString(3, appCode);
			}
			
			@Override
			protected Object createObjectFromResult(ResultSet rs) throws SQLException {
				OrgUnit o = new OrgUnit();
				o.setAppCode(appCode);
				o.setInstitutsNr(institutsNr);
				o.setOrgUnitId(orgUnitId);
				
				return o;
			}
			
		};
		return (OrgUnit) ss.select();
	}
	

}
