/*
 * Contract for looking up a Setup by its signature string.
 */
package com.teldemex.gwgconnect;

import java.sql.SQLException;

public interface SetupDAO {
    Setup findSetup(String signature) throws SQLException;
}
