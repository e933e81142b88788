/*
 * Holds one logged-in user's session data, copied from a LoggedInResult: client and user ids,
 * language, encrypted password, both schema names and a role set parsed from a separated string.
 * The DataSource and DbType are looked up through GwgConnect for this client id on the first call
 * to either getter, and are then cached. getClientTBLogin builds a second login for another client
 * id. It copies this user's data and roles, and resolves that client's connection and dynamic
 * schema straight away.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.Institut;
import com.teldemex.gwgconnect.impl.GwgConnectFactoryImpl;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 
 * @see TBLogin
 */
class TBLoginImpl extends TBLogin {
	private static final Logger logger = Logger.getLogger(TBLoginImpl.class);
	private String clientId;
	private String userId;
	private String userName;
	private String sprache;
	private String encPass;
	/**
	 * A Set, so a role named twice in the roles string is stored once, and addRole/removeRole need
	 * no duplicate checks.
	 */
	private Set<String> roles = new HashSet<String>();
	private String staticSchema;
	private String dynamicSchema;
	private DataSource dataSource;
	private DbType dbtype;
	/** kontext of the login lock when it is not the application's, for the logout */
	String kontext;

	/** see {@link TBLogin#getDynamicSchema}	 */
	@Override
	public String getDynamicSchema() {
		return dynamicSchema;
	}

	/** see {@link TBLogin#getStaticSchema} */
	@Override
	public String getStaticSchema() {
		return staticSchema;
	}

	TBLoginImpl(LoggedInResult li) {
		clientId = li.getClientId();
		userId = li.getUserId();
		userName = li.getUserName();
		sprache = li.getSprache();
		encPass = li.getEncPass();
		staticSchema = li.getStaticSchema();
		dynamicSchema = li.getDynamicSchema();

		// The delimiter set ", " splits on either a comma or a space and skips empty tokens, so
		// "admin, user" yields {admin, user}. A null roles string would make StringTokenizer
		// throw.
		StringTokenizer st = new StringTokenizer(li.getRoles(), ", ");
		while (st.hasMoreTokens())
			roles.add(st.nextToken());
	}

	public static TBLogin instance(LoggedInResult li) {
		return new TBLoginImpl(li);
	}

	/** See {@link TBLogin#isUserInRole} */
	@Override
	public boolean isUserInRole(String role) {
		return roles.contains(role);
	}

	/** see {@link TBLogin#addRole} */
	@Override
	public void addRole(String role) {
		roles.add(role);
	}

	/** see {@link TBLogin#removeRole} */
	@Override
	public void removeRole(String role) {
		roles.remove(role);
	}

	@Override
	public String getSprache() {
		return sprache;
	}

	@Override
	public void setSprache(String sprache) {
		this.sprache = sprache;
	}

	/** see {@link TBLogin#getClientId} */
	@Override
	public String getClientId() {
		return clientId;
	}

	/** see {@link TBLogin#getUserId} */
	@Override
	public String getUserId() {
		return userId;
	}

	/** see {@link TBLogin#getUserName} */
	@Override
	public String getUserName() {
		return userName;
	}

	public String getEncPass() {
		return encPass;
	}

	/** see {@link TBLogin#getDataSource} */
	@Override
	public DataSource getDataSource() throws SQLException {
		// Either getter's first call fills both dataSource and dbtype through one lookup.
		if (dataSource == null)
			initializeDataSource();
		return dataSource;
	}

	/** see {@link TBLogin#getDbType} */
	@Override
	public DbType getDbType() throws SQLException {
		if (dbtype == null)
			initializeDataSource();
		return dbtype;
	}
	
	@Override
	public String getDbUpper() {
		try {
			// If the lookup throws SQLException, the error is logged and the plain name "UPPER" is
			// returned, so callers never see the exception.
			return getDbType().getUpper();
		} catch (SQLException e) {
			logger.error(null, e);
			return "UPPER";
		}
	}

	/**
	 * ClientNotFoundException is rethrown as an unchecked RuntimeException, which leaves
	 * SQLException as the only checked failure of the getters.
	 */
	private void initializeDataSource() throws SQLException {
		try {
			GwgConnectFactory cf = new GwgConnectFactoryImpl();
			GwgConnect gc = cf.createInstance(clientId);
			dataSource = gc.getDataSource();
			dbtype = gc.getDbType();
		} catch (ClientNotFoundException e) {
			logger.error(null, e);
			throw new RuntimeException(e);
		}
	}

	/** See {@link TBLogin#getClientTBLogin(String)} */
	@Override
	public TBLogin getClientTBLogin(String clientId) throws SQLException {
		try {

			LoggedInResult result = new LoggedInResult();
			result.setClientId(clientId);
			// Language, static schema, ids and roles carry over; encPass is not set on the result,
			// and the dynamic schema is taken below from the target client.
			result.setSprache(getSprache());
			result.setStaticSchema(getStaticSchema());
			result.setUserId(getUserId());
			result.setUserName(getUserName());

			Iterator<String> it = roles.iterator();
			StringBuffer allRoles = new StringBuffer();
			// Each role is followed by ", ", so {a, b} becomes "a, b, ". The constructor's
			// tokenizer drops the trailing separator, so the same role set is rebuilt.
			while (it.hasNext()) {
				allRoles.append(it.next());
				allRoles.append(", ");
			}
			result.setRoles(allRoles.toString());

			TBLoginImpl clientTBLogin = new TBLoginImpl(result);
			GwgConnectFactory cf = new GwgConnectFactoryImpl();
			GwgConnect gc = cf.createInstance(clientId);
			// Fields are assigned directly, so the new login will not repeat the lookup in
			// initializeDataSource.
			clientTBLogin.dataSource = gc.getDataSource();
			clientTBLogin.dbtype = gc.getDbType();

			Institut inst = gc.findInstitut(clientId);
			// The dynamic schema is the schema name of the Institut found for the target client
			// id, not this login's value.
			clientTBLogin.dynamicSchema = inst.getSchemaName();

			return clientTBLogin;
		} catch (ClientNotFoundException e) {
			logger.error(null, e);
			throw new RuntimeException(e);
		}
	}

}
