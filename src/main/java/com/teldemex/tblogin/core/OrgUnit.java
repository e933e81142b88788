/*
 * Plain holder for an organisational unit, keyed by the same institution number, unit id and app
 * code that OrgUnitDAO.findOrgUnit takes to look it up. orgUnitId is 0 until set.
 */
package com.teldemex.tblogin.core;

public class OrgUnit {
    Object institutsNr;
    int orgUnitId;
    String appCode;
	public String getAppCode()
	{
		return appCode;
	}
	public void setAppCode(String appCode)
	{
		this.appCode = appCode;
	}
	public Object getInstitutsNr()
	{
		return institutsNr;
	}
	public void setInstitutsNr(Object institutsNr)
	{
		this.institutsNr = institutsNr;
	}
	public int getOrgUnitId()
	{
		return orgUnitId;
	}
	public void setOrgUnitId(int orgUnitId)
	{
		this.orgUnitId = orgUnitId;
	}
}
