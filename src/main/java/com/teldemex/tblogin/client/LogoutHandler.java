/*
 * Logs the session's user out. handleRequest runs the database part only when the session holds a
 * login, then always clears the cookie and the session login and forwards to the login JSP. logout
 * builds a DAO factory for the login's client and the configured app code, and reads the password
 * settings and the user. It then uses the same kontext, prod code and user number both to release
 * the lock and to write the history entry.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.core.LoginHistoryEntry;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.core.TBLoginConst;
import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tblogin.shared.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Logout: removes the login lock of the session's user under the kontext of its login, writes the
 * logout into the login history, then removes cookie and session login and shows the login page.
 */
class LogoutHandler extends RequestHandler {
	private static final Logger logger = Logger.getLogger(LogoutHandler.class);
	private LoginController servlet;

	LogoutHandler(LoginController servlet) {
		this.servlet = servlet;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		TBLogin login = TBLogin.instance(request.getSession());
		// Without a login there is no lock to release, but the cookie and session are still
		// cleared below.
		if (login != null) {
			try {
				logout(login, request);
			} catch (SQLException e) {
				logger.error(null, e);
			} catch (ClientNotFoundException e) {
				logger.error(null, e);
			}
		}
		removeCookie(response);
		removeTBLogin(request);
		forward(request, response, servlet.getLoginJsp());
	}

	private void logout(TBLogin login, HttpServletRequest request) throws SQLException, ClientNotFoundException {
		String appCode = GwgConnectProperties.getAppCode();
		DAOFactory df = new GwgDaoFactoryFinder().findFactory(login.getClientId(), appCode);
		PasswordSettings settings = df.getPasswordSettingsDAO().findPasswordSettings();
		User user = df.getUserDAO().findUser(login.getUserId());
		// An unknown user gets neither lock removal nor a history entry.
		if (user == null)
			return;
		// The session login must be a TBLoginImpl; any other subclass makes this cast throw, which
		// the catches above do not handle.
		String kontext = ((TBLoginImpl) login).kontext;
		// Without a stored kontext, the Java login context for this app code and database release
		// is used.
		if (kontext == null)
			kontext = LoginHistoryConst.getLoginContextJava(appCode, df.getDbRelease());
		String prod = Utils.getProdKz(df.getSetupDAO().findSetup(appCode), login.getClientId(), appCode);
		String userNr = String.valueOf(user.getBenutzerNr());
		df.getEmblockDAO(settings, prod, kontext).removeLoginLock(user.getLoginName(), userNr);

		// The history entry is stamped with the time of the logout.
		String timeStamp = new SimpleDateFormat(TBLoginConst.SIRON_TIMESTAMP_FORMAT).format(new Date());
		LoginHistoryEntry entry = LoginHistoryConst.getLogEntry(timeStamp, user.getLoginName(),
				LoginHistoryConst.ACTION_LOGOUT, userNr, user.getInstNr(), prod, 0,
				request.getRemoteAddr(), request.getRemoteHost(), kontext);
		// LoginWebTest reads this result back from TBLOGINHIST for the logout action.
		entry.setResult(LoginHistoryConst.RESULT_LOGOUT);
		df.getLoginHistoryDAO(settings).saveLoginHistory(entry);
	}
}
