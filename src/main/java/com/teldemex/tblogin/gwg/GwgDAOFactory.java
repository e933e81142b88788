/*
 * Base factory that reads its connection settings once from a GwgConnect and hands them to each
 * data access object it creates. Subclasses choose the SQL resource bundle through getResources
 * and may override single DAO getters. Every getter builds a new object on each call with nothing
 * cached, so callers share no DAO state through the factory. The lock DAO and the login history
 * DAO also receive the database release, and the lock DAO uses it to decide whether its lock
 * operations run at all.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.SetupDAO;
import com.teldemex.gwgconnect.impl.SetupDAOImpl;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.EmblockDAO;
import com.teldemex.tblogin.core.InstitutDAO;
import com.teldemex.tblogin.core.LoginHistoryDAO;
import com.teldemex.tblogin.core.PasswordHistoryDAO;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.core.PasswordSettingsDAO;
import com.teldemex.tblogin.core.TbLngDAO;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import javax.sql.DataSource;

public abstract class GwgDAOFactory implements
        DAOFactory {

    protected DataSource dataSource;

    protected String schema;

    protected Resources resources;

    protected DbType dbtype;

    protected Release dbRelease;

    protected GwgConnect gwgConnect;

    /**
     * Only the password settings DAO receives the app code.
     */
    protected String appCode;

    /**
     * The connection must not be null, because every field is read from it here.
     */
    public GwgDAOFactory(GwgConnect c) {
        gwgConnect = c;
        dataSource = c.getDataSource();
        schema = c.getStaticSchema();
        dbtype = c.getDbType();
        // getResources is called while the subclass is still being built. An override therefore
        // must not read fields of its own class, since they are not yet initialised at this point.
        resources = getResources();
        dbRelease = c.getDbRelease();
        appCode = c.getAppCode();
    }

    protected abstract Resources getResources();

    public PasswordHistoryDAO getPasswordHistoryDAO() {
        return new GwgPasswordHistoryDAO(dataSource, resources, schema, dbtype);
    }

    public PasswordSettingsDAO getPasswordSettingsDAO() {
        return new GwgPasswordSettingsDAO(dataSource, resources, schema, dbtype, appCode);
    }

    public UserDAO getUserDAO() {
        // Returns the plain DAO without the decorator. Some subclasses override this to add it.
        return new GwgUserDAO(dataSource, resources, schema, dbtype);
    }

    public InstitutDAO getInstitutDAO() {
        // The 0410 and RAS subclasses cast this result to GwgInstitutDAO, so it must stay that
        // type.
        return new GwgInstitutDAO(dataSource, resources, schema, dbtype);
    }

    public Release getDbRelease() {
        return dbRelease;
    }

    public SetupDAO getSetupDAO() {
        return new SetupDAOImpl(dataSource, schema);
    }

    public GwgConnect getGwgConnect() {
        return gwgConnect;
    }

    public TbLngDAO getTbLngDAO() {
        return new TbLngDAOImpl(dataSource, resources, schema, dbtype);
    }

    public LoginHistoryDAO getLoginHistoryDAO(final PasswordSettings ps) {
        return new LoginHistoryDAOImpl(dataSource,
                                       resources,
                                       schema,
                                       dbtype,
                                       ps,
                                       dbRelease);
    }

    public EmblockDAO getEmblockDAO(final PasswordSettings ps,
                                    final String prod,
                                    final String kontext) {
        // Settings, product and context come from the caller, while the release and the SQL
        // settings come from the factory. For example, a RAS product makes the new DAO use the
        // RASLOCK table, otherwise EMBLOCK.
        return new EmblockDAOImpl(dataSource,
                                  resources,
                                  schema,
                                  dbtype,
                                  ps,
                                  prod,
                                  kontext,
                                  dbRelease);
    }

}
