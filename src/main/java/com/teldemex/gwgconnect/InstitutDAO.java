/*
 * Lookup contract that resolves an Institut from its number and a schema prefix.
 */
package com.teldemex.gwgconnect;

import java.sql.SQLException;

public interface InstitutDAO {
    Institut findInstitut(Object instituteNr, String schemaPrefix) throws SQLException;
}
