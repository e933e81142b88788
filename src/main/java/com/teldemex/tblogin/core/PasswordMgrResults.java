/*
 * Builds the Result objects that the login and password-change flow returns. A successful login
 * becomes a LoggedInResult that is also stored in the ticket cache. Each refusal becomes a
 * MessageResult that pairs a Result status constant with a text looked up by key from the
 * resources. Many texts take the user id or a limit from PasswordSettings as an argument, so the
 * message shows the same number the password check enforced. Only invalidPassword reads the
 * database again, to count the attempts left.
 */
package com.teldemex.tblogin.core;

import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.MessageResult;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.tbutils.res.Resources;

import java.sql.SQLException;

/**
 * Methoden zur Generierung aller Result Objekte
 */
public class PasswordMgrResults {
	private Resources res;
	private TicketCache ticketCache;
	/**
	 * Schema name used as both the static schema and the default dynamic schema of a successful
	 * login.
	 */
	private String schema;
	private InstitutDAO institutDao;
	private UserDAO users;
	private PasswordSettings settings;
	private final LoginHistoryDAO loginHistoryDao;

	/**
	 * Message codes are the status constants of Result: 1xx for login failures, 2xx for rejected
	 * password changes, 3xx for ticket lookups.
	 */
	public PasswordMgrResults(Resources res, TicketCache ticketCache,
			String schema, InstitutDAO institutDao,
			LoginHistoryDAO loginHistoryDao, UserDAO users,
			PasswordSettings settings) {
		this.res = res;
		this.ticketCache = ticketCache;
		this.schema = schema;
		this.institutDao = institutDao;
		this.loginHistoryDao = loginHistoryDao;
		this.users = users;
		this.settings = settings;
	}

	/**
	 * Assembles the login result from the stored user, picks the data schema for the user's
	 * institute and application, and caches the result under its own ticket so that a later ticket
	 * lookup returns it.
	 */
	protected Result loggedIn(User u, String clientId, String appCode)
			throws SQLException {
		LoggedInResult ok = new LoggedInResult();

		// A null or blank client id, such as "  ", falls back to the user's institute number; any
		// other value is kept as given, untrimmed.
		ok.setClientId(clientId == null || clientId.trim().length() == 0 ? u
				.getInstNr() : clientId);

		ok.setUserId(u.getLoginName());
		ok.setUserName(u.getBenutzerName());
		ok.setEncPass(u.getKennwort());
		ok.setSprache(u.getSprache());
		ok.setRoles(u.getRoles());
		ok.setStaticSchema(schema);
		// Starts as the shared schema and is replaced below only when an institute with a non-null
		// schema name is found.
		ok.setDynamicSchema(schema);
		Institut inst = institutDao.findInstitut(u, appCode);
		if (inst != null && inst.getSchemaName() != null) {
			// Trimmed, so a stored name "SCH01  " becomes "SCH01".
			ok.setDynamicSchema(inst.getSchemaName().trim());
		}
		// Stored last, after every field is set, with the login name as the entry name shown on
		// the admin page; the object returned is the same one handed to the cache.
		ticketCache.storeTicket(ok.getTicket(), ok.getUserId(), ok);
		return ok;
	}

	protected Result invalidUser(String userId) {
		String msg = res.getString("result.login.invalid.user", userId);
		return new MessageResult(Result.LOGIN_INVALID_USER, msg);
	}

	protected Result missingInstitut(String userId) {
		String msg = res.getString("result.login.missing.institut", userId);
		return new MessageResult(Result.LOGIN_MISSING_INSTITUT, msg);
	}

	protected Result missingOrgUnit(String userId) {
		String msg = res.getString("result.login.missing.orgunit", userId);
		return new MessageResult(Result.LOGIN_MISSING_ORGUNIT, msg);
	}

	protected Result rightNotFound(String userId, String right) {
		String msg = res.getString("result.login.missing.right", userId, right);
		return new MessageResult(Result.LOGIN_MISSING_RIGHT, msg);
	}

	protected Result userGesperrt(String userId) {
		String msg = res.getString("result.login.user.gesperrt", userId);
		return new MessageResult(Result.LOGIN_USER_GESPERRT, msg);
	}

	/**
	 * Reports the timeout status, unlike userGesperrt, which reports the blocked-user status.
	 */
	protected Result userLocked(String userId) {
		String msg = res.getString("result.login.user.locked", userId);
		return new MessageResult(Result.LOGIN_FORBIDDEN_TIMEOUT, msg);
	}

	protected Result ldapMdbForbidden() {
		String msg = res.getString("result.login.ldap.mdb.forbidden");
		return new MessageResult(Result.LOGIN_FORBIDDEN_LDAPMDB, msg);
	}

	/**
	 * Public, unlike the other factories here.
	 */
	public Result ldapUserHashLoginForbidden() {
		String msg = res.getString("result.login.ldap.userhash.forbidden");
		return new MessageResult(Result.LOGIN_FORBIDDEN_LDAP, msg);
	}

	/**
	 * With a positive attempt limit, the message states how many tries remain: a limit of 5 with 3
	 * recorded failures gives 2. A limit of zero or below selects the text without a count and
	 * skips the user lookup.
	 */
	protected Result invalidPassword(String userId) throws SQLException {
		if (settings.getMaxVersuche() > 0) {
			// Re-reads the user so that the count uses the failure counter as stored now; a
			// SQLException from the lookup propagates to the caller.
			User user = users.findUser(userId);
			int anzVersuche = settings.getMaxVersuche() - user.getFehlVersuche();
			Object arg = new Integer(anzVersuche);
			String msg = res.getString("result.login.invalid.password.count", userId, arg);
			return new MessageResult(Result.LOGIN_INVALID_PASSWORD, msg);
		} else {
			String msg = res.getString("result.login.invalid.password.ignore", userId);
			return new MessageResult(Result.LOGIN_INVALID_PASSWORD, msg);
		}
	}

	protected Result passwordExpired(String userId) {
		String msg = res.getString("result.login.password.expired", userId);
		return new MessageResult(Result.LOGIN_PASSWORD_EXPIRED, msg);
	}

	protected Result newPasswordMismatch() {
		String msg = res.getString("result.change.newpass.mismatch");
		return new MessageResult(Result.CHANGE_NEW_PASSWD_MISMATCH, msg);
	}

	protected Result invalidHistory() {
		// Passes the configured history cycle length as the message argument.
		Object arg = new Integer(settings.getZyklusLaenge());
		String msg = res.getString("result.change.history", arg);
		return new MessageResult(Result.CHANGE_HISTORY, msg);
	}

	/**
	 * Each rule message from here through invalidLength passes the configured minimum as its
	 * argument, the same limit PasswordSettingsChecker tests. A minimum of zero or below still
	 * yields a message here, although the checker then accepts every password for that rule.
	 */
	protected Result invalidLowerCaseLetters() {
		Object arg = new Integer(settings.getMinLowerCase());
		String msg = res.getString("result.change.lc.letters", arg);
		return new MessageResult(Result.CHANGE_LC_LETTERS, msg);
	}

	protected Result invalidUpperCaseLetters() {
		Object arg = new Integer(settings.getMinUpperCase());
		String msg = res.getString("result.change.uc.letters", arg);
		return new MessageResult(Result.CHANGE_UC_LETTERS, msg);
	}

	protected Result invalidSpecialCharacters() {
		Object arg = new Integer(settings.getMinSpecialCharacters());
		String msg = res.getString("result.change.special.characters", arg);
		return new MessageResult(Result.CHANGE_SPECIAL_CHARS, msg);
	}

	protected Result invalidChars() {
		// Das Password enthält einen ISO Control Char
		String msg = res.getString("result.change.chars");
		return new MessageResult(Result.CHANGE_INVALID_CHARS, msg);
	}

	protected Result invalidDigits() {
		Object arg = new Integer(settings.getMinDigits());
		String msg = res.getString("result.change.digits", arg);
		return new MessageResult(Result.CHANGE_DIGITS, msg);
	}

	protected Result invalidLength() {
		Object arg = new Integer(settings.getMinLength());
		String msg = res.getString("result.change.length", arg);
		return new MessageResult(Result.CHANGE_LENGTH, msg);
	}

	protected Result ticketNotFound() {
		String msg = res.getString("result.ticket.not.found");
		return new MessageResult(Result.TICKET_NOT_FOUND, msg);
	}

	/**
	 * Refuses the change request itself, separate from the rule failures above that reject one
	 * particular new password.
	 */
	protected Result pwdChangeGesperr(String userId) {
		String msg = res.getString("result.change.pwdchange", userId);
		return new MessageResult(Result.CHANGE_FORBIDDEN, msg);
	}
}
