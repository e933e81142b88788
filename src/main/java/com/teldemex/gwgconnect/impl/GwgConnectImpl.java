/*
 * Holds the connection settings for one client and serves setup, institute and release data from
 * them. The constructor takes the data source's DbType and then, in multiple-database mode, looks
 * up the client's row in GWGDB and replaces dataSource, dbtype and staticSchema with that
 * database's values. All later DAO calls use these replaced values. The setup row is loaded lazily
 * and cached, and convertNumCharValue and isCharVersion depend on it.
 */
package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.Database;
import com.teldemex.gwgconnect.DatabaseDAO;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.Institut;
import com.teldemex.gwgconnect.InstitutDAO;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.ReleaseDAO;
import com.teldemex.gwgconnect.Setup;
import com.teldemex.gwgconnect.SetupDAO;
import com.teldemex.tbutils.sqlconnect.DbType;
import com.teldemex.tbutils.sqlconnect.DbTypeFactory;
import com.teldemex.tbutils.sqlconnect.SqlConnect;
import com.teldemex.wcf.utils.SoftException;

import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Hilfsklasse, die Parameter für den Zugriff auf die Datenbank bereitstellt. Liest Parameter
 * aus GWGDB und GWGSETUP.
 *  
 */
class GwgConnectImpl implements GwgConnect
{
	private String staticSchema;
	private DataSource dataSource;
	private String client; // database name
	private boolean clientRequired;
	private DbType dbtype;
	private Setup setup;
	/**
	 * Pads numbers to four digits, e.g. 7 becomes "0007" and 12345 stays "12345".
	 */
	private DecimalFormat fmt0000 = new DecimalFormat("0000");
	private String appCode;
	private Database database;
	
	private static final Logger logger = Logger.getLogger(GwgConnectImpl.class);
	
	GwgConnectImpl(boolean clientRequired, String client, String appCode, DataSource dataSource, String staticSchema) throws SQLException, ClientNotFoundException {
		this.clientRequired = clientRequired;
		this.client = client;
		this.staticSchema = staticSchema;
		this.dataSource = dataSource;
		this.appCode = appCode;
		// Must be set before initializeClient because DatabaseDAOImpl builds its GWGDB query from
		// it.
		dbtype = DbTypeFactory.instance(dataSource);
		initializeClient();
	}
	
	private void initializeClient() throws SQLException, ClientNotFoundException {
		try {
			if (clientRequired) {
				logger.info("using multiple databases");
				DatabaseDAO dd = new DatabaseDAOImpl(dataSource, staticSchema, dbtype);
				String prod = this.appCode;
				if (client != null)
					database = dd.findDatabase(client, prod);
				// A null client or an unknown name both end here, since database then stays null.
				if (database == null)
					throw new ClientNotFoundException(client);
				logger.info("connecting to " + database.getUrl());
				dataSource = SqlConnect.getDataSource(
					database.getDataSourceName(),
					database.getDriver(),
					database.getUrl(),
					database.getUser(),
					database.getPass());
				// Recomputed because the client's database can be of a different type than the
				// GWGDB one.
				dbtype = DbTypeFactory.instance(dataSource);
				staticSchema = database.getSchema();
			} else {
				logger.info("using single database");
				if (client!= null && client.trim().length() > 0)
					logger.info("multiple databases NOT set. Ignoring client \"" + client + "\"");
			}
		} catch (ClassNotFoundException e) {
			logger.error(null, e);
			// ClassNotFoundException from loading a JDBC driver is rethrown as SQLException,
			// matching the constructor's declared exceptions.
			throw new SQLException(e);
		}
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}
	public DbType getDbType()
	{
		return dbtype;
	}
	public Setup getSetup()
	{
		// The cache is filled once. A later setAppCode does not reload it.
		if (setup != null) return setup; // cached
		try {
			DataSource ds = getDataSource();
			SetupDAO dao = new SetupDAOImpl(ds, staticSchema);
			setup = dao.findSetup(appCode);
			if (setup == null) {
				String err = "GWGSETUP not found for ANWEND_KZ "+appCode;
				logger.error(err);
				// A missing setup row becomes IllegalArgumentException, and database errors become
				// the unchecked SoftException below.
				throw new IllegalArgumentException(err);
		}
	} catch (SQLException e) {
		logger.error(null, e);
		throw new SoftException(e);
	}
	return setup;
	}
	public Institut findInstitut(Object institutsNr) throws SQLException
	{
		if (institutsNr == null) return null;
		// Converts the number to the type the setup says the institute column uses before
		// querying.
		institutsNr = convertNumCharValue(institutsNr);
		DataSource ds = getDataSource();
		InstitutDAO dao = new InstitutDAOImpl(ds, staticSchema);
		return dao.findInstitut(institutsNr, appCode);
	}
	/**
	 * Converts the value to match the setup's text format. In char mode, the number 12 becomes
	 * "0012". In numeric mode, the string " 42 " becomes 42, and a non-numeric string throws
	 * NumberFormatException. Every other combination is returned unchanged. The first call may
	 * read the setup from the database.
	 */
	public Object convertNumCharValue(Object numCharValue)
	{
		if (numCharValue == null)
			return null;
		if (getSetup().isCharVersion() && numCharValue instanceof Number) {
			if (logger.isInfoEnabled())
				logger.info("converting to String: \"" + numCharValue + "\"");
			return fmt0000.format(numCharValue); // Char-Version und Num-Wert
		}
		else if (!getSetup().isCharVersion() && numCharValue instanceof String) {
			if (logger.isInfoEnabled())
				logger.info("converting to Integer: \"" + numCharValue + "\"");
			String s = (String)numCharValue;
			return Integer.valueOf(s.trim()); // Num-Version und Char-Wert
		}
		else
			return numCharValue;
	}
	public String getStaticSchema()
	{
		return staticSchema;
	}
	public boolean isCharVersion() {
		return getSetup().isCharVersion();
	}
	public Release getDbRelease()
	{
		// A database error yields null instead of an exception, so callers must allow a missing
		// release.
		try {
			ReleaseDAO d = new ReleaseDAOImpl(dataSource, staticSchema);
			return d.readRelease();
		} catch (SQLException e) {
			logger.error(null, e);
			return null;
		}
	}
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	public String getAppCode() {
		return appCode;
	}
	public Database getDatabase() {
		return database;
	}
	/**
	 * @return true, wenn der client übergeben werden muss
	 */
	public boolean isClientRequired() {
		return clientRequired;
	}
}
