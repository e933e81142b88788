/*
 * Factory for 08 databases. It builds on DaoFactory0712xx, so the organisational unit DAO stays a
 * dummy, and it switches the SQL to the sql08 bundle.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory08xx extends DaoFactory0712xx {

    public DaoFactory08xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources() {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql08");
    }

    public UserDAO getUserDAO() {
        // The statements come from the sql08 bundle, which was loaded into resources during
        // construction.
        GwgUserDAO dao = new GwgUserDAO(dataSource, resources, schema, dbtype);
        return new GwgUserDAODecorator(dao);
    }
}
