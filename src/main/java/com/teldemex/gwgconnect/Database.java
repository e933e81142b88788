/*
 * Holds the connection settings of one client database: name, data source name, schema, JDBC
 * driver and URL, user and password, plus an ODBC name and a prod value. The getters and setters
 * read and write the fields without any check, so every field stays null until it is set.
 */
package com.teldemex.gwgconnect;

/** Row of GWGDB: connection data of one client database.
 */
public class Database {
    /**
     * The fields are package-private, so classes of this package can read and write them directly
     * as well as through the accessors.
     */
    String name;
    String dataSourceName;
    String schema;
    String driver;
    String url;
    String user;
    String pass;
    String odbcName;
    String prod;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setOdbcName(String odbcName) {
        this.odbcName = odbcName;
    }

    public void setProd(String prod) {
        this.prod = prod;
    }
}
