/*
 * Factory for 0712 databases. It inherits the dummy organisational unit DAO from DaoFactory0505xx,
 * reads SQL from the sql0712 bundle and wraps the user DAO in GwgUserDAODecorator.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory0712xx extends DaoFactory0505xx {

    public DaoFactory0712xx(GwgConnect c) {
        super(c);
    }

    protected Resources getResources() {
        return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql0712");
    }

    public UserDAO getUserDAO() {
        GwgUserDAO dao = new GwgUserDAO(dataSource, resources, schema, dbtype);
        // Callers get the decorator, never the bare GwgUserDAO.
        return new GwgUserDAODecorator(dao);
    }
}
