/*
 * Plain holder for an institution record as returned by InstitutDAO.findInstitut. setSchemaName is
 * the only setter that alters its input.
 */
package com.teldemex.tblogin.core;

public class Institut {
    Object lfdNr;
    Object institutsNr;
    String schemaName;
    String appCode;
    private String workpath;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
    	// Trims surrounding whitespace, so " SCHEMA " is stored as "SCHEMA"; null is stored
    	// unchanged.
    	if (schemaName!=null){
    		schemaName = schemaName.trim();
    	}
        this.schemaName = schemaName;
    }

    public Object getInstitutsNr() {
        return institutsNr;
    }

    public void setInstitutsNr(Object institutsNr) {
        this.institutsNr = institutsNr;
    }

    public Object getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(Object lfdNr) {
        this.lfdNr = lfdNr;
    }

    public void setWorkpath(String workpath) {
        this.workpath = workpath;
    }
    
    public String getWorkpath() {
        return workpath;
    }
}
