package com.teldemex.gwgconnect;

import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * provides access to the GWG database
 */
public interface GwgConnect {
    String getStaticSchema();
    /**
     * Tells whether convertNumCharValue changes values.
     */
    boolean isCharVersion();
    /** convert num value to char value, if this database is a char version. */
    Object convertNumCharValue(Object num);
    DataSource getDataSource();
    DbType getDbType();
    Setup getSetup();
    Institut findInstitut(Object institutsNr) throws SQLException;
    Release getDbRelease();
    Database getDatabase();
    boolean isClientRequired();
    String getAppCode();
}
