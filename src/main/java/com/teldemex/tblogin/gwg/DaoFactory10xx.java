/*
 * Factory for 10 databases. It extends DaoFactory0712xx directly rather than DaoFactory08xx, reads
 * SQL from the sql10 bundle and keeps the dummy organisational unit DAO.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

/**
 * 10.xx
 */
public class DaoFactory10xx extends DaoFactory0712xx {

    public DaoFactory10xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources() {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql10");
    }

    public UserDAO getUserDAO() {
        GwgUserDAO dao = new GwgUserDAO(dataSource, resources, schema, dbtype);
        // Each call builds a new user DAO and wraps it in a new decorator.
        return new GwgUserDAODecorator(dao);
    }
}
