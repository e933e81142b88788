package com.teldemex.tblogin.core;

import java.sql.SQLException;

/**
 * DAO fuer historisierung der Anmeldungen an die Webanwendung
 * 
 * 
 */
public interface LoginHistoryDAO {
    
    /**
     * Sucht den letzten also akutellsten erfolgreichen Logineintag mit Loginnamen und Klienten.
     * 
     */
    public LoginHistoryEntry getLastSuccessfulLogin(String loginName, String clientId) throws SQLException;

    /**
     * Gibt die letzte Anmeldung fuer diesen User auf dieser DB zurueck.
     * 
     * 
     * @param loginName 
     * @param clientId 
     * @return Den letzten Eintrag dieses users. einschl. Fehlversuche, falls vorhanden.
     * 
     */
    public LoginHistoryEntry getLastEntry (String loginName, String clientId) throws SQLException;

    
    public boolean saveLoginHistory(LoginHistoryEntry logEntry) throws SQLException;
}
