/*
 * Factory contract that builds GwgConnect instances for an application code, optionally for a
 * client or for a caller-supplied DataSource with its static schema. It also exposes, through
 * ConnectInfo, the connection settings for an application code and client.
 */
package com.teldemex.gwgconnect;

import java.sql.SQLException;

import javax.sql.DataSource;

/** Interface for a factory to create new GwgConnect instances.
 */
public interface GwgConnectFactory {
    /**
     * Each overload throws ClientNotFoundException when no database row exists for the client.
     */
    GwgConnect createInstance(String appCode) throws SQLException, ClientNotFoundException;
    GwgConnect createInstance(String appCode, String client) throws SQLException, ClientNotFoundException;
    GwgConnect createInstance(String appCode, String client, DataSource dataSource, String staticSchema) throws SQLException, ClientNotFoundException;
    /** data object that contains jdbc and static schema connect info */
    public class ConnectInfo {
        /**
         * Fields have package access and no setters, so only code in this package can change them
         * after construction.
         */
        String dbDatasource;
        String dbUser;
        String dbPass;
        String dbDriver;
        String dbUrl;
        String staticSchema;

        /**
         * The argument order differs from the field order: datasource, driver, URL, user,
         * password, static schema.
         */
        public ConnectInfo(String dbDatasource, String dbDriver, String dbUrl, String dbUser, String dbPass, String staticSchema){
            this.dbDatasource = dbDatasource;
            this.dbDriver = dbDriver;
            this.dbUrl = dbUrl;
            this.dbUser = dbUser;
            this.dbPass = dbPass;
            this.staticSchema = staticSchema;
        }

        public String getDbDriver() {
            return dbDriver;
        }

        public String getDbPass() {
            return dbPass;
        }

        public String getDbUrl() {
            return dbUrl;
        }

        public String getDbUser() {
            return dbUser;
        }

        public String getStaticSchema() {
            return staticSchema;
        }

        public String getDbDatasource() {
            return this.dbDatasource;
        }
    }
    ConnectInfo getConnectInfo(String appCode, String client);
    boolean isClientRequired();
}
