/*
 * Factory for 11 databases. It extends DaoFactory10xx, replaces the SQL bundle with sql11 and
 * still hands out a decorated user DAO and a dummy organisational unit DAO.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory11xx extends DaoFactory10xx {

    public DaoFactory11xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources() {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql11");
    }

    public UserDAO getUserDAO() {
        // The user DAO is built with the sql11 statements held in resources.
        GwgUserDAO dao = new GwgUserDAO(dataSource, resources, schema, dbtype);
        return new GwgUserDAODecorator(dao);
    }
}
