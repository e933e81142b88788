/*
 * Lookup contract for Database records of a client, either one by schema or all.
 */
package com.teldemex.gwgconnect;

import java.sql.SQLException;
import java.util.List;

public interface DatabaseDAO {
    Database findDatabase(String client, String schema) throws SQLException;
    List<Database> findAllDatabases(String client) throws SQLException;
}
