/*
 * Picks the DAO factory that matches a tenant's database release. A connection helper is created
 * for the client and application code, its release is read, and a factory bound to that helper is
 * returned. RAS application codes take their own branch. Other codes are matched against release
 * ranges in a fixed order, and an unknown release is rejected.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.impl.GwgConnectFactoryImpl;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.DAOFactoryFinder;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class GwgDaoFactoryFinder implements DAOFactoryFinder{
	
	/**
	 * Each finder owns its own connect factory, which also answers isClientRequired.
	 */
	GwgConnectFactory gcf = new GwgConnectFactoryImpl();
	
	private final static Logger logger = Logger.getLogger(GwgDaoFactoryFinder.class);
	
	/**
	 * Findet den passenden Factory.
	 * client und appCode werden benötigt um die Datenbankverbindung zu ermitteln.
	 * 
	 * @param client
	 * @param appCode
	 * @return Der für die Datenbank-Release passende DAOFactory
	 * @throws SQLException Bei Datenbankfehlern
	 * @throws ClientNotFoundException Wenn der Mandant nicht gefunden wurde.
	 */
	public DAOFactory findFactory(String client, String appCode)
	throws SQLException, ClientNotFoundException {
		
		GwgConnect gc = gcf.createInstance(client, appCode);
		// The private overload takes its arguments in reverse order: the code first, then the
		// helper.
		return findFactory(appCode, gc);
		
	}

	private DAOFactory findFactory(String appCode, GwgConnect gc) {
		Release r = gc.getDbRelease();
		// RAS codes are split only on 1107xx: that release gets the RAS 1107xx factory and any
		// other release gets the 0603xx one, with no further range checks.
		if( GwgConnectProperties.isSironRAS(appCode) && ! r.is1107xx() ) {
			// RAS geht abweichend auf 0603xx, sofern nicht 1107xx
			if( logger.isInfoEnabled() )
				logger.info("Using SQL RAS: " + r );
			return new DaoFactoryRas0603xx(gc);
		} else 
		if( GwgConnectProperties.isSironRAS(appCode) && r.is1107xx() ) {
			if( logger.isInfoEnabled() )
				logger.info("Using SQL RAS 1107XX: " + r );
			return new DaoFactoryRas1107xx(gc);
		} else {
			// Checks run from top to bottom and the first match wins; a non-RAS 1107xx release
			// falls through to the 11xx factory, as does 1012xx.
			if( r.is0410xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 0410xx: " + r );
				return new DaoFactory0410xx(gc);
			} else if( r.is0505xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 0505xx: " + r );
				return new DaoFactory0505xx(gc);
			} else if( r.is0507xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 0507xx: " + r );
				return new DaoFactory0507xx(gc);
			} else if( r.is0712xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 0712xx: " + r );
				return new DaoFactory0712xx(gc);
			} else if( r.is08xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 08xx: " + r );
				return new DaoFactory08xx(gc);
			} else if( r.is10xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 1002: " + r );
				return new DaoFactory10xx(gc);
			} else if( r.is1012xx() || r.is1107xx() ) {
				if( logger.isInfoEnabled() )
					logger.info("Using SQL 11xx: " + r );
				return new DaoFactory11xx(gc);
			} else {
				// This exception is unchecked, unlike the declared SQL and client exceptions, so
				// callers are not forced to catch it.
				throw new IllegalArgumentException("Database Version not supported: " + r);
			}
		}
	}
	
	public boolean isClientRequired() {
		return gcf.isClientRequired();
	}

}
