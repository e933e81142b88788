/*
 * Checks that a database connection can be made by building a GwgConnect through
 * GwgConnectFactoryImpl and discarding it. The one-argument form passes a null client and swallows
 * ClientNotFoundException, so callers see only SQLException.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.GwgConnectProperties;

import java.sql.SQLException;

public class Availability
{
	public static void check(String prod) throws SQLException {
		try {
			Availability.check(null, prod);
		} catch (ClientNotFoundException cnfe) {
			// ignorieren. wird von createInstance erzeugt
		}
	}
	
	/**
	 * Prüfe, ob eine DB-Verbindung hergestellt werden kann.
	 * 
	 */
	public static void check(String clientId, String prod) throws SQLException, ClientNotFoundException {
		// A null product falls back to GwgConnectProperties.ANWEND_KZ before the factory call.
		if (prod == null){
			prod = GwgConnectProperties.ANWEND_KZ;
		}
		GwgConnectFactory gcf = new GwgConnectFactoryImpl();
		gcf.createInstance(clientId, prod);
	}


}
