package com.teldemex.tblogin.core;

import java.sql.SQLException;

/**
 * DAO which is responsible for the login block feature
 * 
 */
public interface EmblockDAO {

    public boolean isUserLoginAllowed(String loginName, String clientId, String clientIp) throws SQLException;

    public boolean existsLoginLock(String loginName, String clientId) throws SQLException;

    public boolean removeLoginLock(String loginName, String clientId) throws SQLException;

    public boolean insertLoginLock(String loginName, String clientId, String clientIp) throws SQLException;

    /**
     * Aktualisiert die Blockierung des uebergebenen Users oder Clients
     * mit den Informationen des uebergebenen Users
     * @param asUser
     * @throws SQLException
     */
    public void updateUserLock(User asUser) throws SQLException;

    /**
     * Loescht blockierung und Fehlversuche des uebergebenen Users oder Client
     * @param asUser
     * @throws SQLException
     */
    public void deleteUserLock(User asUser) throws SQLException;

}
