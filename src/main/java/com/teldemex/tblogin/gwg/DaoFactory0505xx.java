/*
 * Factory for 0505 databases. It reads SQL from the sql0505 bundle and uses a dummy organisational
 * unit DAO, while inheriting every other DAO from the base factory.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory0505xx extends GwgDAOFactory {

    public DaoFactory0505xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources() {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql0505");
    }

    public OrgUnitDAO getOrgUnitDAO() {
        // A new dummy DAO is made on each call, and DaoFactory0712xx inherits it.
        return new GwgDummyOrgUnitDAO();
    }
}
