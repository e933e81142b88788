/*
 * Authenticates users of a client database, checks access rights and changes passwords, and writes
 * the outcome of each login attempt to a login history. Every public entry point first runs
 * initialize. It resolves a locale and resource bundle, then pulls the password settings and all
 * DAOs for the given client and app code from the DAO factory into instance fields that the later
 * steps read. Instance fields are overwritten on each call and some, such as callContext and res,
 * carry over to later calls on the same instance. A login passes through extLogin, then
 * internalExtLogin with its fixed chain of checks, then checkLoginLock when timeouts are active. A
 * password change validates the new password with checkPassword, verifies the old one through an
 * internal login, checks the history and then stores the new digest.
 */
package com.teldemex.tblogin.core;

import com.teldemex.gwgconnect.AppCodeResources;
import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.Setup;
import com.teldemex.gwgconnect.SetupDAO;
import com.teldemex.tblogin.shared.ExtChangePasswordParam;
import com.teldemex.tblogin.shared.ExtLoginParam;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.MessageResult;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.crypt.cipher.BlowfishCipher;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.testenv.Environment;
import com.teldemex.tbutils.zeidon.ZeidonEncryption;
import com.teldemex.tbutils.zeidon.ZeidonOneWayPass;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * this class implements the core functionality of tbLogin
 */
public class PasswordMgr implements LoginService {
	private static Logger logger = Logger.getLogger(PasswordMgr.class);
	/**
	 * Set by initializeClient; nulled when the client is not found so that extLogin skips
	 * last-login logging.
	 */
	private UserDAO users;
	private PasswordHistoryDAO history;
	private PasswordSettings settings;
	private OrgUnitDAO orgUnitDao;
	private InstitutDAO institutDao;
	private TicketCache ticketCache;
	private Locale locale;
	private Resources res;
	private DAOFactoryFinder daoFactoryFinder;
	private SetupDAO setupDao;
	private String schema;
	/**
	 * When true, extLogin records every login result status on the user; false unless set through
	 * setLogLastLogin.
	 */
	private boolean logLastLogin;
	/**
	 * Copied into every login history entry; stays null unless setRemoteAddr was called.
	 */
	private String remoteAddr;
	private String remoteHost;
	private DAOFactory df;
	private LoginHistoryDAO loginHistoryDao;
	/**
	 * Label written into every history entry and passed to the emblock DAO; it is kept across
	 * calls on this instance until it is overwritten.
	 */
	private String callContext;
	/**
	 * Builds the localized Result objects; it is recreated by initializeClient, so it uses the
	 * DAOs and resources of the most recent client.
	 */
	private PasswordMgrResults results;

	/**
	 * Create an instance of PasswordMgr
	 * 
	 * @param dff
	 *            This Object must provide all neccessary beans for tbLogin
	 * @param ticketCache
	 *            Provide a TicketCache object, tickets are looked up by
	 *            method {@link #ssiLogin(String, String)} to get the final
	 *            result
	 */
	public PasswordMgr(DAOFactoryFinder dff, TicketCache ticketCache) {
		// No DAO is resolved here; initialize resolves everything per call from the factory
		// finder.
		this.ticketCache = ticketCache;
		this.daoFactoryFinder = dff;
	}

	/**
	 * client, appCode und lang wird zwischengespeichert, da mit jeder
	 * Oberflächenaktion dieser Kontext erhalten bleiben soll
	 * 
	 * @param clientId
	 *            client
	 * @param appCode
	 *            application code
	 * @param lang
	 *            sprache (passwort dialog)
	 * @param userId
	 *            für evtl. temporäre Datenbankprobleme Fehlermeldung mit userId
	 *            anreichern
	 * @return Result, nur wenn irgendwo was schief ging
	 * @throws SQLException
	 *             wenn nichts helfen wollte
	 */
	private Result initialize(String clientId, String appCode, String lang,
			String userId) throws SQLException {
		// Oberflächensprache
		initializeLanguage(appCode, lang);
		// Language comes first because initializeClient uses res to build its error messages.
		return initializeClient(clientId, appCode, userId);
	}

	/**
	 * Fallback chain: explicit lang, then the multiple.databases.language property, then the
	 * application's password settings, then the VM default. For example, with lang null and no
	 * property set, the locale comes from the password settings or, failing that, from
	 * Locale.getDefault, so locale and res are always set on return.
	 */
	private void initializeLanguage(String appCode, String lang) {
		// Reset so that a locale from an earlier call cannot survive when lang resolves to
		// nothing.
		locale = null;
		if (lang != null) {
			// use given lanmguage

			IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);
			locale = LocaleHandler.determinIso639Locale(lang, isoLocale);
		}

		if (locale == null) {
			// get locale from properties
			locale = getLocaleFromProperties(appCode);
		}

		if (locale == null) {
			// use password settings of the application
			locale = Utils.getLocaleFromPasswordSettings(appCode);
		}

		if (locale == null) {
			// use default locale (defined in VM)
			locale = Locale.getDefault();
		}

		// The bundle is bound to both the resolved locale and the app code, so messages can differ
		// per application.
		res = AppCodeResources.instance(locale, PasswordMgr.class, appCode);
	}

	/**
	 * get locale from <code>tbLogin.properties</code>
	 * 
	 * @param appCode
	 *            applicationId
	 * @return <code>Locale</code> mathing <code>multiple.databases.language</code>
	 *         property
	 */
	private Locale getLocaleFromProperties(String appCode) {

		// This local variable shadows the field and reads the global properties, not the app-code
		// bundle.
		Resources res = Resources.instance();

		// The null default makes a missing property return null, so the caller continues down its
		// fallback chain.
		String lang = res.getOptionalString("multiple.databases.language", null);
		if (lang != null) {
			IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);
			return LocaleHandler.determinIso639Locale(lang, isoLocale);
		} else {
			return null;
		}
	}

	/**
	 * setup dao's for client
	 * 
	 * @param client
	 * @return Result, only if something went wrong
	 */
	private Result initializeClient(String client, String appCode,
			String userId) throws SQLException {
		try {
			// The factory is chosen per client and app code; every DAO below comes from it, so
			// they all address the same client.
			df = daoFactoryFinder.findFactory(client, appCode);
			settings = df.getPasswordSettingsDAO().findPasswordSettings();
			history = df.getPasswordHistoryDAO();
			users = df.getUserDAO();
			// The login history DAO needs the settings, so settings must be loaded before it.
			loginHistoryDao = df.getLoginHistoryDAO(settings);
			institutDao = df.getInstitutDAO();
			orgUnitDao = df.getOrgUnitDAO();
			setupDao = df.getSetupDAO();
			schema = df.getGwgConnect().getStaticSchema();
			// Rebuilt with the DAOs just loaded; res must already be set by initializeLanguage.
			results = new PasswordMgrResults(res, ticketCache, schema,
					institutDao, loginHistoryDao, users, settings);

		} catch (ClientNotFoundException e) {
			// Without this, extLogin would log the last login into the user store of a client left
			// over from an earlier call.
			users = null; // no store of this client for the last login
			String msg = res.getString("result.login.client.not.found", client);
			return new MessageResult(Result.LOGIN_CLIENT_NOT_FOUND, msg);
		}
		// check DB release
		Release dbRelease = df.getDbRelease();
		// The release check runs after the DAOs are assigned, so on a mismatch the fields still
		// hold this client's DAOs.
		if (!dbRelease.checkRelease()) {
			String msg = res.getString("result.login.db.release.mismatch",
					dbRelease);
			return new MessageResult(Result.DB_RELEASE_MISMATCH, msg);
		}

		// Null means setup succeeded; callers continue only on null.
		return null;
	}

	/**
	 * Implements a normal password based login.
	 * 
	 * @param clientId
	 *            usually the name of the (SQL)schema
	 * @param appCode
	 *            application code
	 * @param userId
	 *            name of the user
	 * @param password
	 *            password of the user
	 * @return any kind of information which can be returned by the login
	 *         process, including access denied or successful
	 * @throws SQLException
	 */
	public Result login(String clientId, String appCode, String userId,
			String password) throws SQLException, IOException {
		// The login context is derived from the app code and the database release of the client
		// and then stored under TBLOGIN_LOGIN_CONTEXT.
		HashMap<String, String> vals = new HashMap<String, String>();
		vals.put("TBLOGIN_LOGIN_CONTEXT", LoginHistoryConst
				.getLoginContextJava(appCode, LoginHistoryConst.getDbRelease(
						appCode, clientId)));
		// Password, locked, expiry and institute checks are all on, lang is null, no LDAP and no
		// roles.
		return extLogin(clientId, appCode, userId, password, true, true, true,
				true, null, false, null, vals);
	}

	public Result extLogin(ExtLoginParam extparam) throws IOException,
			SQLException {

		// The caller's map is used directly, so the default context below is written into it.
		HashMap additionalValues = extparam.getAdditionalValues();
		// The ExternalAPI label is filled in only when a map exists and has no context; with no
		// map, initCallContextFromMap keeps the previous callContext or falls back to Zeidon.
		if (additionalValues != null
				&& additionalValues
						.get("TBLOGIN_LOGIN_CONTEXT") == null) {
			additionalValues.put("TBLOGIN_LOGIN_CONTEXT", "ExternalAPI");
		}

		return extLogin(extparam.getClientId(), extparam.getAppCode(),
				extparam.getUserId(), extparam.getPlainPassword(), extparam
						.isCheckPassword(), extparam.isCheckGesperrt(), extparam
						.isCheckExpired(), extparam.isCheckInstitut(), extparam
						.getLang(), extparam.isLdapLogin(), extparam
						.getRollen(), additionalValues);

	}

	public Result extLogin(String clientId, String appCode, String userId,
			String plainPassword, boolean checkPassword, boolean checkGesperrt,
			boolean checkExpired, boolean checkInstitut, String lang,
			boolean ldapLogin, String roles, HashMap additionalValues)
			throws IOException, SQLException {

		// Stays null for non-LDAP logins and is passed on as the roles for a possible user
		// creation.
		String[] finalroles = null;
		// res is needed for the error result below before initialize has run; once set, it is
		// reused from the previous call.
		if (res == null) {
			initializeLanguage(appCode, lang);
		}
		// roles mapping ldapLogin
		if (ldapLogin) {
			final ArrayList<String> myroles = new ArrayList<String>();
			// Roles are tab-separated, and runs of tabs count as one separator, so "a\t\tb" yields
			// the two roles a and b.
			final StringTokenizer st = new StringTokenizer(roles, "\t", false);
			while (st.hasMoreTokens()) {
				myroles.add(st.nextToken());
			}
			finalroles = myroles.toArray(new String[myroles.size()]);
			// An LDAP login with no mapped role is refused as an invalid user, without database
			// access or a history entry.
			if (myroles.isEmpty()) {
				StringBuffer msg = new StringBuffer();
				msg.append(" clientId=").append(clientId);
				msg.append(" appCode=").append(appCode);
				msg.append(" userId=").append(userId);
				msg.append(" check1=").append(checkPassword);
				msg.append(" check2=").append(checkGesperrt);
				msg.append(" check3=").append(checkExpired);
				msg.append(" check4=").append(checkInstitut);
				msg.append(" lang=").append(lang);
				msg.append(" ldapLogin=").append(ldapLogin);
				msg.append(" roles=").append(roles);
				msg.append(" additionalValues=").append(
						additionalValues == null ? "null" : String
								.valueOf(additionalValues.size()));
				logger
						.error("LDAP Login without sufficient role Mapping. "
								+ msg);
				// On a first call results is still null; it is built from whatever the DAO fields
				// hold at that moment.
				if (results == null)
					results = new PasswordMgrResults(res, ticketCache, schema,
							institutDao, loginHistoryDao, users, settings);
				return results.invalidUser(userId);
			}
		}

		// Only the exact, case-sensitive value "true" counts here.
		boolean callFromChangePw = additionalValues != null
				&& "true".equals(additionalValues
						.get("TBLOGIN_LOGIN_CHANGEPW"));

		Result r = internalExtLogin(clientId, appCode, userId, plainPassword,
				checkPassword, checkGesperrt, checkExpired, checkInstitut,
				lang, ldapLogin, finalroles, additionalValues, callFromChangePw);
		// users is null after a client-not-found result, so nothing is logged then.
		if (logLastLogin && users != null) {
			users.logLastLogin(appCode, userId, r.getStatus());
		}
		return r;
	}

	/**
	 * Runs the checks in a fixed order: initialize, the LDAP multiple-database rule, user lookup
	 * or creation, the user-hash rule, institute and org unit, locked, password, expiry, then the
	 * timeout lock. The first failure is returned, and most failures are written to the login
	 * history.
	 */
	private Result internalExtLogin(String clientId, String appCode,
			String userId, String plainPassword, boolean checkPassword,
			boolean checkGesperrt, boolean checkExpired, boolean checkInstitut,
			String lang, boolean ldapLogin, String[] roles,
			Map additionalValues, boolean callFromChangePw) throws SQLException {

		// Test environments can force an exception by logging in as the user exception.
		if (Environment.isTest() && userId.equals("exception")) {
			throw new NullPointerException("INTENDED TEST EXCEPTION");
		}

		// The context must be set before any history entry of this call is built.
		initCallContextFromMap(additionalValues);

		boolean saveLogin = true;
		boolean checkLock = true;
		boolean changePass = false;

		// if login called from ExternalLoginService,
		// should the internal loginservice not be
		// monitored, and not be checking lock
		if (additionalValues != null) {
			String intVal = (String) additionalValues
					.get("TBLOGIN_LOGIN_INTERNAL");
			String changePw = (String) additionalValues
					.get("TBLOGIN_LOGIN_CHANGEPW");

			// Internal logins skip writing the history but still run all other checks.
			if ("true".equalsIgnoreCase(intVal)) {
				saveLogin = false;
			}
			// A change-password login neither checks the timeout lock nor writes history, because
			// extChangePassword writes its own entry afterwards.
			if ("true".equalsIgnoreCase(changePw)) {
				checkLock = false;
				saveLogin = false;
				changePass = true;
			}
		}

		// A client or release error is returned without a history entry, since the history DAO may
		// not exist.
		Result r = initialize(clientId, appCode, lang, userId);
		if (r != null) {
			return r;
		}

		// One 17-digit, millisecond timestamp is shared by every history entry and lock written in
		// this call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String timeStamp = sdf.format(new Date());
		// Starts as the app code and is replaced by the product code only when the institute check
		// runs.
		String prod = appCode;

		// Check if multiple.databases true, this is not allowed with ldap login
		if (ldapLogin && res.getOptionalBoolean("multiple.databases", false)) {
			Result mdbForbidden = results.ldapMdbForbidden();
			loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
					timeStamp, userId, "login", null, clientId, prod,
					mdbForbidden.getStatus(), remoteAddr, remoteHost,
					callContext));
			return mdbForbidden;
		}

		User user = users.findUser(userId);

		if (user == null) {
			// Check if User can be created
			boolean userCreationAllowed = res.getOptionalBoolean(
					"tblogin.UserCreationAllowed", false);
			// Built before the creation attempt so it can be logged if createUser also returns
			// null.
			Result invalidUser = results.invalidUser(userId);
			// Users are created only for LDAP logins with tblogin.UserCreationAllowed set;
			// otherwise an unknown user stays invalid.
			if (ldapLogin && userCreationAllowed) {
				// Create the user
				logger.info("LDAP: Creating user...");
				user = users
						.createUser(userId, roles, appCode, additionalValues);
			} else {
				logger.info("LDAP: User creation not allowed");
			}
			if (user == null) {
				loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
						timeStamp, userId, "login", null, clientId, prod,
						invalidUser.getStatus(), remoteAddr, remoteHost,
						callContext));
				return invalidUser;
			}
		}

		// Check if login with UserHash, this is not allowed if not ldapLogin
		if (!ldapLogin && user.getUserHash() != null
				&& user.getUserHash().trim().length() > 0) {
			// Allow login only if ldap user
			Result userHashForbidden = results.ldapUserHashLoginForbidden();
			// A non-blank user hash makes the user LDAP-only, so a password login for that user is
			// refused and logged.
			loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
					timeStamp, user.getLoginName(), "login", null, clientId,
					prod, userHashForbidden.getStatus(), remoteAddr, remoteHost,
					callContext));
			return userHashForbidden;
		}

		if (checkInstitut) {
			Institut inst = institutDao.findInstitut(user, appCode);
			// A missing institute is logged with the user's institute number instead of the client
			// id.
			if (inst == null) {
				Result missingInstitut = results.missingInstitut(userId);
				loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
						timeStamp, user.getLoginName(), "login", null, user
								.getInstNr(), prod, missingInstitut.getStatus(),
						remoteAddr, remoteHost, callContext));
				return missingInstitut;
			}
			// get Setup
			Setup setup = setupDao.findSetup(appCode);
			// The org unit is checked only when a setup exists and org units are active; a missing
			// org unit is returned without a history entry.
			if (setup != null && setup.isOrgUnitActive()) {
				OrgUnit orgUnit = orgUnitDao.findOrgUnit(inst
						.getInstitutsNr(), user.getOrgUnitId(), appCode);
				if (orgUnit == null) {
					return results.missingOrgUnit(userId);
				}
			}
			// The product code depends on the setup, the client and the app code; it goes into
			// history entries and selects the emblock DAO.
			prod = Utils.getProdKz(setup, clientId, appCode);

		}

		// Built once because both the locked check and the failed-password path may return it.
		Result userGesperrt = results.userGesperrt(userId);
		// disable locked user check with parameter
		if (checkGesperrt && user.isGesperrt()) {
			// Locked users are stopped before the password check, so no further failed attempt is
			// counted.
			loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
					timeStamp, user.getLoginName(), "login", null, user
							.getInstNr(), prod, userGesperrt.getStatus(),
					remoteAddr, remoteHost, callContext));
			return userGesperrt;
		}

		// Password Change alowed if password expired

		boolean isUserPasswordExpired = isPasswordExpired(user);

		// disable user password check with parameter
		if (checkPassword && !passwordMatches(user, plainPassword, prod)) {
			// passwordMatches may just have locked the user by raising the failure count. The user
			// is read again so that this attempt reports locked rather than invalid password. For
			// example, with a maximum of 3 and 2 earlier failures, the count reaches 3 and the
			// result is locked.
			if (checkGesperrt) {
				user = users.findUser(userId);
				if (user.isGesperrt()) {
					loginHistoryDao.saveLoginHistory(LoginHistoryConst
							.getLogEntry(timeStamp, user.getLoginName(),
									"login", String.valueOf(user
											.getBenutzerNr()), user
											.getInstNr(), prod,
									userGesperrt.getStatus(), remoteAddr,
									remoteHost, callContext));
					return userGesperrt;
				}
			}
			Result invalidPassword = results.invalidPassword(userId);
			// only save if changePassword not allowed
			if (isUserPasswordExpired || !changePass) {
				loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
						timeStamp, user.getLoginName(), "login", String
								.valueOf(user.getBenutzerNr()), user
								.getInstNr(), prod, invalidPassword.getStatus(),
						remoteAddr, remoteHost, callContext));
			}
			return invalidPassword;
		}
		// Expiry is checked only after the password matched; extChangePassword accepts this status
		// so that expired passwords can still be changed.
		if (checkExpired && isPasswordExpired(user)) {
			Result resultExpired = results.passwordExpired(userId);
			if (saveLogin) {
				loginHistoryDao.saveLoginHistory(LoginHistoryConst.getLogEntry(
						timeStamp, user.getLoginName(), "login", String
								.valueOf(user.getBenutzerNr()), user
								.getInstNr(), prod, resultExpired.getStatus(),
						remoteAddr, remoteHost, callContext));
			}
			return resultExpired;
		}

		// assign permissions
		users.updatePermissions(user, appCode);
		// user and permissions OK
		Result loggedIn = results.loggedIn(user, clientId, appCode);
		// The entry is built now but saved only after the lock handling, which may still change
		// its result text.
		LoginHistoryEntry entry = LoginHistoryConst.getLogEntry(timeStamp,
				user.getLoginName(), "login", String.valueOf(user
						.getBenutzerNr()), user.getInstNr(), prod, loggedIn
						.getStatus(), remoteAddr, remoteHost, callContext);

		// With timeouts active, checkLoginLock decides between locked and success, saves the entry
		// and inserts a new lock.
		if (settings.isTimeoutActive()) {
			return checkLoginLock(loggedIn, user.getLoginName(), timeStamp,
					prod, user, entry, saveLogin, checkLock);
		}
		if (saveLogin) {
			loginHistoryDao.saveLoginHistory(entry);
		}
		return loggedIn;
	}

	/**
	 * userId here is the login name; the lock is keyed by it together with the user number.
	 */
	private Result checkLoginLock(Result result, String userId,
			String timeStamp, String prod, User user,
			LoginHistoryEntry entry, boolean saveLogin, boolean checkLock) throws SQLException {
		// The emblock DAO is chosen by settings, product code and call context.
		EmblockDAO emblockDao = df.getEmblockDAO(settings, prod, callContext);
		// isUserLoginAllowed is always called, but it only leads to a refusal when checkLock is
		// true.
		if (!emblockDao.isUserLoginAllowed(userId, String.valueOf(user
				.getBenutzerNr()), timeStamp) && checkLock) {
			Result userLocked = results.userLocked(userId);
			// The history result text is overwritten so the entry records the refusal instead of
			// the success status.
			entry.setResult("wrong_locked");
			if (saveLogin) {
				loginHistoryDao.saveLoginHistory(entry);
			}
			return userLocked;
		}

		// An existing lock for this user is replaced: the entry is marked success_timeout, the old
		// lock is removed, and a fresh one is inserted below.
		if (emblockDao.existsLoginLock(userId, String.valueOf(user
				.getBenutzerNr()))) {
			entry.setResult("success_timeout");
			if (saveLogin) {
				loginHistoryDao.saveLoginHistory(entry);
			}
			emblockDao.removeLoginLock(userId, String.valueOf(user
					.getBenutzerNr()));
		} else if (saveLogin) {
			loginHistoryDao.saveLoginHistory(entry);
		}
		// Every path that gets past the refusal inserts a lock with this call's timestamp,
		// including change-password calls where checkLock is false.
		emblockDao.insertLoginLock(userId, String
				.valueOf(user.getBenutzerNr()), timeStamp);
		return result;
	}

	/**
	 * A map without a context keeps an existing callContext. Otherwise the map value wins, and
	 * when both are null String.valueOf gives the string "null". With no map, Zeidon is used only
	 * if nothing was set before.
	 */
	private void initCallContextFromMap(Map additionalValues) {
		if (additionalValues != null) {
			Object mapValue = additionalValues
					.get("TBLOGIN_LOGIN_CONTEXT");

			if (callContext != null && mapValue == null) {
				// keep the context already set
				return;
			}
			callContext = String.valueOf(mapValue);
		} else {
			if (callContext == null) {
				callContext = "Zeidon";
			}
		}
	}

	/**
	 * check userId and password, and then returns a LoggedInResult
	 * 
	 * @param clientId
	 * @param appCode
	 * @param userId
	 * @param plainPassword
	 *            can be ZeidonOneWayPassword, BlowfishCipher, or GWG
	 *            encryption
	 * @return Result indicates success or failure
	 * @see LoggedInResult
	 */
	public Result checkAccess(String clientId, String appCode, String userId,
			String plainPassword) throws SQLException {
		// Same as the role check below with no role required.
		return checkAccess(clientId, appCode, userId, plainPassword, null);
	}

	/**
	 * check userId and password / role
	 * 
	 * @param clientId
	 * @param appCode
	 * @param userId
	 * @param plainPassword
	 *            can be ZeidonOneWayPassword, BlowfishCipher, or GWG
	 *            encryption
	 * @param right
	 *            role to check
	 * @return Result indicates success or failure
	 * @see LoggedInResult
	 */
	public Result checkAccess(String clientId, String appCode, String userId,
			String plainPassword, String right) throws SQLException {
		// lang is null, so the locale comes from the properties, the password settings or the VM
		// default.
		Result r = initialize(clientId, appCode, null, userId);
		if (r != null) {
			return r;
		}
		Result result = null;
		User user = users.findUser(userId);
		if (user != null) {
			// Locked users are refused before the password check, so no failed attempt is counted
			// for them.
			if (user.isGesperrt()) {
				result = results.userGesperrt(userId);
			} else if (passwordMatches(user, plainPassword, appCode)) {
				users.updatePermissions(user, appCode);
				LoggedInResult ok = new LoggedInResult();
				ok.setClientId(clientId);
				ok.setUserId(user.getLoginName());
				ok.setUserName(user.getBenutzerName());
				// The stored password is returned as held in the database, not the plain text that
				// was supplied.
				ok.setEncPass(user.getKennwort());
				ok.setSprache(user.getSprache());
				ok.setRoles(user.getRoles());
				if (right != null) {
					// A negative index means the roles do not contain the requested right; no
					// history entry or timeout lock is written on any path of this method.
					if (ok.getRoles().indexOf(right) < 0) {
						result = results.rightNotFound(userId, right);
					} else {
						result = ok;
					}
				} else {
					result = ok;
				}
			} else {
				result = results.invalidPassword(userId);
			}
		} else {
			result = results.invalidUser(userId);
		}
		return result;
	}

	public Result changePassword(String clientId, String appCode, String userId,
			String plainOldPassword, String plainNewPassword1,
			String plainNewPassword2) throws SQLException, IOException {
		// Set before delegating; initCallContextFromMap(null) in extChangePassword keeps it
		// because it is non-null.
		callContext = LoginHistoryConst.getLoginContextJava(appCode,
				LoginHistoryConst.getDbRelease(appCode, clientId));

		// All checks are on, including the history cycle, and lang is null.
		return extChangePassword(clientId, appCode, userId, plainOldPassword,
				plainNewPassword1, plainNewPassword2, true, true, true, true,
				true, null);
	}

	public Result extChangePassword(ExtChangePasswordParam extparam)
			throws SQLException, IOException {
		callContext = "ExternalAPI";
		return extChangePassword(extparam.getClientId(),
				extparam.getAppCode(), extparam.getUserId(), extparam
						.getPlainOldPassword(), extparam.getPlainNewPassword1(),
				extparam.getPlainNewPassword2(), extparam.isCheckPassword(),
				extparam.isCheckGesperrt(), extparam.isCheckExpired(), extparam
						.isCheckInstitut(), extparam.isCheckZyklus(), extparam
						.getLang());
	}

	/**
	 * New-password rules are checked first, then app-specific role rules, then the old password
	 * through an internal login, then the history. The new digest is stored, the old one moved to
	 * the history, and finally a login is recorded with the timeout lock inserted.
	 */
	public Result extChangePassword(String clientId, String appCode,
			String userId, String plainOldPassword, String plainNewPassword1,
			String plainNewPassword2, boolean checkPassword,
			boolean checkGesperrt, boolean checkExpired, boolean checkInstitut,
			boolean checkZyklus, String lang) throws SQLException, IOException {
		// checkPassword runs initialize again, so the client setup is done twice per change.
		Result r = initialize(clientId, appCode, lang, userId);
		if (r != null) {
			return r;
		}
		// With no map this only fills in the Zeidon default when no context is set yet.
		initCallContextFromMap(null);
		r = checkPassword(clientId, appCode, plainNewPassword1,
				plainNewPassword2, lang);
		if (r.getStatus() != Result.CHECKPASSWORD_OK) {
			return r;
		}

		// For app codes A and E the user must hold the change-password role, whose name depends on
		// the release.
		if ("A".equals(appCode) || appCode.equals("E")) {
			User user = users.findUser(userId);
			users.updatePermissions(user, appCode);
			Result result = results.loggedIn(user, clientId, appCode);

			if (result instanceof LoggedInResult) {
				LoggedInResult li = (LoggedInResult) results.loggedIn(user,
						clientId, appCode);

				Release release = Utils.getRelease(clientId, appCode);

				String changePwdRole = "Menu/W";
				// 1012xx releases use MenuD/W instead of Menu/W.
				if (release.is1012xx()) {
					changePwdRole = "MenuD/W";
				}
				if (li.getRoles().indexOf(changePwdRole) < 0) {
					return results.pwdChangeGesperr(userId);
				}
			}
		}

		// These flags make internalExtLogin skip the lock check and the history entry while still
		// verifying the old password.
		HashMap<String, String> vals = new HashMap<String, String>();
		vals.put("TBLOGIN_LOGIN_CONTEXT", callContext);
		vals.put("TBLOGIN_LOGIN_INTERNAL", "true");
		vals.put("TBLOGIN_LOGIN_CHANGEPW", "true");

		// A wrong old password counts as a failed attempt, because passwordMatches raises the
		// failure count and can lock the user.
		r = extLogin(clientId, appCode, userId, plainOldPassword,
				checkPassword, checkGesperrt, checkExpired, checkInstitut, lang,
				false, null, vals);

		// An expired password is accepted here so that it can be replaced.
		if (r.getStatus() != Result.LOGGEDIN && r.getStatus() != Result.LOGIN_PASSWORD_EXPIRED) {
			return r;
		}

		// The history is checked only when checkZyklus is set.
		if (checkZyklus
				&& !checkHistory(userId, plainOldPassword, plainNewPassword1)) {
			return results.invalidHistory();
		}

		// The new password is stored as a UTF-8 one-way digest; the old one goes into the history
		// in the same form.
		String encNewPasswd = ZeidonOneWayPass.createPwdDigest(
				plainNewPassword1, "UTF-8");
		String encOldPasswd = ZeidonOneWayPass.createPwdDigest(
				plainOldPassword, "UTF-8");

		String prod = appCode;
		// The product code is derived here even when checkInstitut is false.
		Setup setup = setupDao.findSetup(appCode);
		prod = Utils.getProdKz(setup, clientId, appCode);

		EmblockDAO emblockDao = df.getEmblockDAO(settings, prod, callContext);

		User user = users.findUser(userId);

		// The user lock surrounds the password update and the history update.
		emblockDao.updateUserLock(user);
		users.updatePassword(userId, encNewPasswd, new Date());
		updateHistory(userId, encOldPasswd); // put old password
		emblockDao.deleteUserLock(user);

		// Read again so the login result reflects the stored state after the update.
		user = users.findUser(userId);
		// assign permissions
		users.updatePermissions(user, appCode);

		Result loggedIn = results.loggedIn(user, clientId, appCode);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String timeStamp = sdf.format(new Date());
		LoginHistoryEntry entry = LoginHistoryConst.getLogEntry(timeStamp, user
				.getLoginName(), "login", String.valueOf(user.getBenutzerNr()),
				user.getInstNr(), prod, loggedIn.getStatus(), remoteAddr,
				remoteHost, callContext);

		// The entry is always saved, but the timeout lock is not checked; a new lock is still
		// inserted.
		return checkLoginLock(loggedIn, userId, timeStamp, prod, user, entry,
				true, false);
	}

	/**
	 * check if new password is ok
	 * 
	 * @param clientId
	 * @param appCode
	 * @param plainNewPassword1
	 *            new password
	 * @param plainNewPassword2
	 *            confirmation by user
	 * @param lang
	 *            sprache
	 * @return Result
	 * @throws SQLException
	 * @throws IOException
	 */
	public Result checkPassword(String clientId, String appCode,
			String plainNewPassword1, String plainNewPassword2, String lang)
			throws SQLException, IOException {

		// The placeholder user id only feeds error messages from initialize.
		Result r = initialize(clientId, appCode, lang,
				"checkPasswordCalled");
		if (r != null) {
			return r;
		}
		// The confirmation is compared first. The checker rules then run in order and the first
		// failure is returned, so a password that is both too short and without digits gets
		// invalidLength.
		if (!plainNewPassword1.equals(plainNewPassword2)) {
			return results.newPasswordMismatch();
		}
		PasswordSettingsChecker checker = new PasswordSettingsChecker(settings);
		if (!checker.checkInvalidCharacters(plainNewPassword1)) {
			return results.invalidChars();
		}
		if (!checker.checkLength(plainNewPassword1)) {
			return results.invalidLength();
		}
		if (!checker.checkDigits(plainNewPassword1)) {
			return results.invalidDigits();
		}
		if (!checker.checkLowerCaseLetters(plainNewPassword1)) {
			return results.invalidLowerCaseLetters();
		}
		if (!checker.checkUpperCaseLetters(plainNewPassword1)) {
			return results.invalidUpperCaseLetters();
		}
		if (!checker.checkSpecialCharacters(plainNewPassword1)) {
			return results.invalidSpecialCharacters();
		}
		// The empty message and CHECKPASSWORD_OK status are what extChangePassword tests for.
		return new MessageResult(Result.CHECKPASSWORD_OK, "");
	}

	/**
	 * package access for testing
	 * 
	 * @param date
	 * @param days
	 * @return the date shifted by the given number of days
	 */
	Date addDays(Date date, int days) {
		long t1 = date.getTime();
		// The 1000L factor makes the product a long, so large day counts do not overflow int. For
		// example, 90 days is 7,776,000,000 ms.
		long t2 = t1 + days * 1000L * 24L * 3600L;
		return new Date(t2);
	}

	boolean isPasswordExpired(User user) {
		int validDays = settings.getAnzahlTage();
		// Zero or negative validity means passwords never expire.
		if (validDays <= 0) { // 0 means never ending
			return false;
		}
		Date date = user.getGueltigAb();
		// A missing validity start date counts as expired, which forces a change for such users.
		if (date == null) { // the date is null if never entered
			return true; // for example for newly created users
		}
		Date expires = addDays(date, validDays);
		Date today = new Date();
		// The comparison is strict, so a password expiring exactly now is still valid.
		return expires.before(today);
	}

	boolean passwordMatches(User user, String password, String prod)
			throws SQLException {
		// the user.kennwort is of the following types:
		// in the order of posibility
		// 1) given by user
		// 2) zeidon one way pass
		// 3) BlowfishCipher (could be neglected here)
		// 4) Zeidon encrypted pass

		String kennWort = user.getKennwort();
		// Holds the supplied password in the form the stored value is expected to have.
		String encPasswd; // zeidon one way password

		// Stored value equal to the input covers plain-text storage, or a caller passing the
		// stored value itself.
		if (kennWort != null && kennWort.equals(password)) {
			// 1)
			encPasswd = password;
		} else if (ZeidonOneWayPass.isValidDigest(kennWort)) {
			// 2)
			encPasswd = ZeidonOneWayPass.createPwdDigest(password, "UTF-8");
		} else {
			// 3)
			if (new BlowfishCipher().isEncrypted(password)) {
				// Blowfish-encrypted input is decrypted first, so the plain text is digested
				// below.
				password = com.teldemex.tbutils.crypt.Utils.getPass(password,
						false);
			}
			// 4)
			if (password != null) {
				// case: clear text for password
				encPasswd = ZeidonOneWayPass.createPwdDigest(password, "UTF-8");
			} else {
				// A null password becomes an empty digest.
				encPasswd = "";
			}
		}

		EmblockDAO emblockDao = df.getEmblockDAO(settings, prod, callContext);

		// On a mismatch, checkOldPwdMatch retries with older encodings, using the possibly
		// decrypted password.
		if (encPasswd.equals(kennWort) || checkOldPwdMatch(user, password)) {
			// Each branch takes the user lock before it writes the failure count and releases it
			// afterwards.
			emblockDao.updateUserLock(user);

			// ok, login
			if (user.isGesperrt() || user.getFehlVersuche() > 0) {
				// The count is reset only when it is non-zero or the user is locked, which avoids
				// a write on every login.
				users.updateLoginCount(user.getBenutzerNr(), false, 0);
			}
			emblockDao.deleteUserLock(user);
			return true;
		} else {
			emblockDao.updateUserLock(user);

			// wrong password
			int loginCount = user.getFehlVersuche() + 1;
			boolean gesperrt = false;
			if (settings.getMaxVersuche() > 0) { // 0 means users are never
				// locked
				gesperrt = loginCount >= settings.getMaxVersuche();
			}
			users.updateLoginCount(user.getBenutzerNr(), gesperrt, loginCount);
			emblockDao.deleteUserLock(user);
			return false;
		}
	}

	/**
	 * Same classification as passwordMatches, but tests the older forms: an ISO-8859-1 one-way
	 * digest, or GWG encryption when the stored value is no digest.
	 */
	private boolean checkOldPwdMatch(User user, String password) {
		String kennWort = user.getKennwort();
		String encPasswd;

		if (kennWort != null && kennWort.equals(password)) {
			// 1)
			encPasswd = password;
		} else if (ZeidonOneWayPass.isValidDigest(kennWort)) {
			// 2)
			encPasswd = ZeidonOneWayPass.createPwdDigest(password,
					"ISO-8859-1");
		} else {
			// 3)
			if (new BlowfishCipher().isEncrypted(password)) {
				password = com.teldemex.tbutils.crypt.Utils.getPass(password,
						false);
			}
			// 4)
			if (password != null) {
				// case: clear text for password
				encPasswd = ZeidonEncryption.encryptGwgPassword(password);
			} else {
				encPasswd = "";
			}
		}
		if (encPasswd.equals(kennWort)) {
			return true;
		}
		return false;
	}

	private void updateHistory(String userId, String encPasswd)
			throws SQLException {
		// The current password is not kept in the history, so only zyklus minus 1 entries are
		// stored; a cycle of 1 or less keeps none.
		int cycl = settings.getZyklusLaenge();
		if (--cycl <= 0) {
			return;
		}
		User user = users.findUser(userId);
		// Trimmed to one below the target so that after the insert the target is met. For example,
		// with a cycle of 4, cycl is 3, the history is trimmed to 2 and then holds 3 after the
		// insert.
		trimHistory(user, cycl - 1);

		PasswordHistory ph = new PasswordHistory();
		ph.setBenutzerFK(user.getBenutzerNr());
		ph.setErfDatumZeit(new Date());
		ph.setKennwort(encPasswd);
		history.insert(ph);
	}

	private List<PasswordHistory> trimHistory(User user, int count)
			throws SQLException {
		// Entries are removed from the front of the list the DAO returns and deleted from the
		// store until count remain.
		List<PasswordHistory> list = history.findPasswordHistoryForUser(user);
		while (list.size() > count) {
			PasswordHistory ph = list.remove(0);
			history.delete(ph);
		}
		return list;
	}

	/**
	 * check if zyklus länge enabled and password not valid
	 * 
	 * @param userId
	 * @param plainOldPassword
	 * @param plainNewPassword
	 * @return true if valid
	 * @throws SQLException
	 */
	private boolean checkHistory(String userId, String plainOldPassword,
			String plainNewPassword) throws SQLException {
		int cycl = settings.getZyklusLaenge();
		if (cycl <= 0) {
			// feature not enabled
			return true;
		}
		// Reusing the current password is refused whenever the feature is on, even with a cycle of
		// 1.
		if (plainOldPassword.equals(plainNewPassword)) {
			return false;
		}
		if (--cycl <= 0) {
			return true;
		}

		User user = users.findUser(userId);
		// the current password is not part of the history,
		// so only zyklus - 1 entries are kept
		List<PasswordHistory> list = trimHistory(user, cycl);

		// History entries may use any of three encodings, so the new password is prepared in each
		// form.
		String encNewPassword = ZeidonEncryption
				.encryptGwgPassword(plainNewPassword);
		String digestOld = ZeidonOneWayPass.createPwdDigest(plainNewPassword,
				"ISO-8859-1");
		String digest = ZeidonOneWayPass.createPwdDigest(plainNewPassword,
				"UTF-8");
		for (Iterator<PasswordHistory> it = list.iterator(); it.hasNext();) {
			PasswordHistory ph = it.next();
			String kennWort = ph.getKennwort();
			// Digest entries are compared against both the UTF-8 and the ISO-8859-1 digest; other
			// entries against the GWG encryption.
			if (ZeidonOneWayPass.isValidDigest(kennWort)) {
				if (digest.equals(kennWort) || digestOld.equals(kennWort)) {
					return false;
				}
			} else {
				if (encNewPassword.equals(kennWort)) {
					return false;
				}
			}
		}

		return true;
	}

	public Locale getLocale(String appCode) {
		if (locale == null) {
			// Resolved lazily without a language, so it follows the property, settings and VM
			// default chain.
			initializeLanguage(appCode, null);
		}
		return locale;
	}

	/**
	 * Uses the VM default locale, not the per-call language chain.
	 */
	public Result ssiLogin(String ticket, String appCode) {
		res = AppCodeResources.instance(Locale.getDefault(), PasswordMgr.class,
				appCode);
		// Tickets map to the Result of an earlier login.
		Result r = (Result) ticketCache.lookupTicket(ticket);
		// Built from the current DAO fields, which stay null if initialize never ran on this
		// instance.
		results = new PasswordMgrResults(res, ticketCache, schema,
				institutDao, loginHistoryDao, users, settings);
		if (r == null) {
			r = results.ticketNotFound();
		}
		return r;
	}

	public boolean isLogLastLogin() {
		return logLastLogin;
	}

	/**
	 * Read by extLogin after each login to decide whether the result is stored on the user.
	 */
	public void setLogLastLogin(boolean logLastLogin) {
		this.logLastLogin = logLastLogin;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/**
	 * Overrides the context until the next call replaces it.
	 */
	public void setCallContext(String callContext) {
		this.callContext = callContext;
	}

}
