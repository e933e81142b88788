package com.teldemex.gwgconnect.impl;

import com.teldemex.gwgconnect.AppCodeResources;
import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.SqlConnect;
import com.teldemex.tbutils.sqlconnect.SqlUtils;
import com.teldemex.wcf.utils.SoftException;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * prüft, ob ein Client übergeben werden muss und erzeugt damit eine
 * Instanz von GwgConnectImpl
 * @see GwgConnectImpl
 */
public class GwgConnectFactoryImpl implements GwgConnectFactory
{
	/**
	 * Read once per factory instance from "multiple.databases", default false; it decides whether
	 * GwgConnectImpl looks up the client in GWGDB.
	 */
	private boolean clientRequired = Resources.instance().getOptionalBoolean("multiple.databases", false);
	private static final Logger logger = Logger.getLogger(GwgConnectFactoryImpl.class);

	/**
	 * @return true, wenn der client übergeben werden muss
	 */
	public boolean isClientRequired()
	{
		return clientRequired;
	}
	
	/**
	 * erzeugt Instanz von GwgConnect
	 * @param client Client, z. B. Datenbankname
	 * @return Instanz von GwgConnect
	 */
	public GwgConnect createInstance(String client) throws SQLException, ClientNotFoundException
	{
		return createInstance(client, GwgConnectProperties.ANWEND_KZ);
	}
	/**
	 * Builds connection parameters from the resources of the given app code. Blank optional values
	 * become null. db.schema is required and is trimmed but may stay empty.
	 */
	public ConnectInfo getConnectInfo(String client, String appCode){
		Resources res = AppCodeResources.instance(appCode);
		// db.schema is looked up with the client as a substitution value, so null is replaced by
		// "".
		if (client == null) client = ""; // kann null sein
		String schema = res.getString("db.schema", client);
		schema = schema.trim();
		// db.encrypted_pass takes precedence over db.encpass. SqlUtils.selectPassword chooses
		// between that and the plain db.pass.
		String encpw = res.getOptionalString("db.encrypted_pass", null);
		if (encpw == null)
			encpw = res.getOptionalString("db.encpass", null);
		String pw = SqlUtils.selectPassword(
			trim(res.getOptionalString("db.pass", null)),
				encpw);

		return new ConnectInfo(
				trim(res.getOptionalString("db.datasource", null)),
				trim(res.getOptionalString("db.driver", null)),
				trim(res.getOptionalString("db.url", null)),
				trim(res.getOptionalString("db.user", null)),
				pw,
				schema);
	}
	/**
	 * Returns null for null or whitespace-only input, otherwise the trimmed text.
	 */
	private String trim(String s){
		if (s == null) return null;
		s = s.trim();
		if (s.length() == 0) return null;
		return s;
	}

	/**
	 * erzeugt Instanz von GwgConnect
	 * @param client Client, z. B. Datenbankname
     * @param appCode ANWEND_KZ-Wert
	 * @return Instanz von GwgConnect
	 */
	public GwgConnect createInstance(String client, String appCode) throws SQLException, ClientNotFoundException {
		ConnectInfo c = getConnectInfo(client, appCode);

		DataSource dataSource = null;
		try {
			dataSource = SqlConnect.getDataSource(c.getDbDatasource(), c.getDbDriver(), c.getDbUrl(), c.getDbUser(), c.getDbPass());
		} catch (ClassNotFoundException e) {
	        logger.error(null, e);
	        throw new SoftException(e);
		}
        // The client is passed on as given, which may be null, not the "" used for the schema
        // lookup.
        return createInstance(client, appCode, dataSource, c.getStaticSchema());
	}
	/**
	 * erzeugt Instanz von GwgConnect, und setzt die übergebenen Parameter
	 * @param client Client, z. B. Datenbankname
	 * @param dataSource data source
	 * @param staticSchema static schema
	 * @return Instanz von GwgConnect
	 */
	public GwgConnect createInstance(String client, String appCode, DataSource dataSource, String staticSchema) throws SQLException, ClientNotFoundException
	{
		// The constructor may already throw ClientNotFoundException or SQLException while it
		// resolves the client.
		return new GwgConnectImpl(isClientRequired(), client, appCode, dataSource, staticSchema);
	}


}
