package com.teldemex.tblogin.core;

import com.teldemex.gwgconnect.ClientNotFoundException;

import java.sql.SQLException;

/**
 * Interface whose implementations can search the current DAOFactory
 * to a given appCode and clientId.
 * 
 */
public interface DAOFactoryFinder {

    public boolean isClientRequired();

    public DAOFactory findFactory(String clientId, String appCode) throws SQLException, ClientNotFoundException;
}
