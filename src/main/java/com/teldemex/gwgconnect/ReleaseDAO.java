/*
 * Contract for reading the installed database release as a Release.
 */
package com.teldemex.gwgconnect;

import java.sql.SQLException;

public interface ReleaseDAO {
    Release readRelease() throws SQLException;
}
