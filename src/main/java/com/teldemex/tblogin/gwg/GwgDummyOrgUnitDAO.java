package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.OrgUnit;
import com.teldemex.tblogin.core.OrgUnitDAO;

/**
 * OrgUnitDAO Dummy Implementation
 * Im moment wird nur das OrgUnit Objekt belegt. Es erfolgt keine Prüfung.
 */
public class GwgDummyOrgUnitDAO implements OrgUnitDAO {
	
	
	/**
	 * {@inheritDoc}
	 */
	public OrgUnit findOrgUnit(Object institutsNr, int orgUnitId, String appCode) {
		// Nothing is looked up: the result always mirrors the arguments and is never null.
		OrgUnit o = new OrgUnit();
		o.setInstitutsNr(institutsNr);
		o.setOrgUnitId(orgUnitId);
		o.setAppCode(appCode);
		return o;
	}
	

}
