package com.teldemex.tblogin.core;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Eine Klasse, die Access auf Institut hat.
 * 
 * 
 */
public interface InstitutDAO {

    Institut findInstitut(User user, String appCode) throws SQLException;

    Locale findLanguage(String language) throws SQLException;
    
    boolean isUseAppCode();
}
