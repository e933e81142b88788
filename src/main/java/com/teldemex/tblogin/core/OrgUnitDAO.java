package com.teldemex.tblogin.core;

import java.sql.SQLException;

/**
 * Eine Klasse, die Access auf OrgUnit hat.
 * 
 * 
 */
public interface OrgUnitDAO {

    OrgUnit findOrgUnit(Object institutsNr, int orgUnitId, String appCode) throws SQLException;
}
