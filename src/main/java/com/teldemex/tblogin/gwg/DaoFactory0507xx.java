/*
 * Factory for 0507 databases. It reads SQL from the sql0507 bundle and gives organisational units
 * a database-backed DAO built from the base factory's connection settings.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory0507xx extends GwgDAOFactory {

    public DaoFactory0507xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources()
    {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql0507");
    }

    public OrgUnitDAO getOrgUnitDAO() {
        // resources was filled in the base constructor from the sql0507 bundle.
        return new GwgOrgUnitDAO(dataSource, resources, schema, dbtype);
    }
}
