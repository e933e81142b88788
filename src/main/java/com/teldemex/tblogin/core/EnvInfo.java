/*
 * Collects descriptive strings about the runtime environment. init() builds the Java VM and OS
 * descriptions from system properties. retrieveDatabaseInfo reads product and driver names from a
 * DataSource's connection metadata. Nothing in the class calls init itself, so javaName and osName
 * stay null until a caller runs it. databaseName stays null if the connection or metadata lookup
 * fails, and appserverName is only set from outside through its setter.
 */
package com.teldemex.tblogin.core;

import com.teldemex.gwgconnect.GwgConnect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

public class EnvInfo {
    /**
     * Divisor that turns the byte count from Runtime.maxMemory into whole megabytes.
     */
    private static final long MEGABYTES = 1024 * 1024;
    String appserverName;
    String databaseName;
    String javaName;
    String osName;

    public void init() {
        // Integer division truncates, so a maximum heap of 536870912 bytes prints as "512 MB"; any
        // property that is not set prints as "null".
        javaName = System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " ("
                + (Runtime.getRuntime().maxMemory() / (MEGABYTES)) + " MB)" + " [" + System.getProperty("java.vm.info") + "]";
        osName = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + " ["
                + System.getProperty("user.timezone") + " " + System.getProperty("user.language") + "/" + System.getProperty("user.country") + " "
                + System.getProperty("file.encoding") + "]";
    }

    /**
     * versucht die datenbankinformationen zu holen.
     * @param ds
     */
    public void retrieveDatabaseInfo(DataSource ds) {
        Connection con = null;
        try {
            // An SQLException anywhere in this block leaves databaseName at its previous value;
            // the finally block closes the connection whenever one was obtained.
            con = ds.getConnection();
            DatabaseMetaData dmd = con.getMetaData();
            // The product and driver text is only set when the driver returns metadata.
            if (dmd != null) {
                setDatabaseName(dmd.getDatabaseProductName() + " (" + dmd.getDatabaseProductVersion() + ") [" + dmd.getDriverName() + " "
                        + dmd.getDriverVersion() + "]");
            }
        } catch (SQLException ex) {
            // ignore
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * versucht die datenbankinformationen zu holen.
     * @param gwgConnect
     */
    @Deprecated
    public void retrieveDatabaseInfo(GwgConnect gwgConnect) {
        // Delegates to the DataSource variant using the data source held by the given GwgConnect.
        retrieveDatabaseInfo(gwgConnect.getDataSource());
    }

    public String getAppserverName() {
        return appserverName;
    }

    public void setAppserverName(String appserverName) {
        this.appserverName = appserverName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getJavaName() {
        return javaName;
    }

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }
}
