/*
 * Keeps the state the login and change-password pages share for one HTTP session: form values, the
 * message to show, the request to return to after login, the application code and the login URL.
 * instance stores exactly one helper per session under the class name, so every handler of that
 * session reads and writes the same object. setStandardApplication takes the application code from
 * GwgConnectProperties, and isValidApp checks a code against a configured list.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tbutils.res.Resources;

import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

/**
 * Session bean behind the login and change-password pages.
 */
public class LoginViewHelper {
	/**
	 * The fully qualified class name is used as the attribute key, so it cannot collide with keys
	 * of other classes.
	 */
	private static final String SESSION_KEY = LoginViewHelper.class.getName();

	private String clientId;
	private String userId;
	private String password;
	private String cssUrl;
	private String message;
	private String startRequest;
	private String application;
	/**
	 * Login is allowed until a handler sets this to false.
	 */
	private boolean maylogin = true;
	/**
	 * The login page path used when nothing else is set.
	 */
	private String loginURL = "/login";

	/** @return the session's view helper, created on first use */
	public static synchronized LoginViewHelper instance(HttpSession session) {
		LoginViewHelper lvh = (LoginViewHelper) session.getAttribute(SESSION_KEY);
		if (lvh == null) {
			lvh = new LoginViewHelper();
			session.setAttribute(SESSION_KEY, lvh);
		}
		return lvh;
	}

	public void setStandardApplication() {
		application = GwgConnectProperties.getAppCode();
	}

	/** @return true, when app is listed in gwgconnect.anwend_kz.list */
	public boolean isValidApp(String app) {
		// A missing key yields an empty list, so every code is then invalid.
		String list = Resources.instance().getOptionalString("gwgconnect.anwend_kz.list", "");
		// Tokens are split on whitespace and compared exactly: with the list "A B", "A" is valid
		// and "AB" is not; a null app never matches.
		StringTokenizer st = new StringTokenizer(list);
		while (st.hasMoreTokens())
			if (st.nextToken().equals(app))
				return true;
		return false;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCssUrl() {
		return cssUrl;
	}

	public void setCssUrl(String cssUrl) {
		this.cssUrl = cssUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStartRequest() {
		return startRequest;
	}

	public void setStartRequest(String startRequest) {
		this.startRequest = startRequest;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public boolean isMaylogin() {
		return maylogin;
	}

	public void setMaylogin(boolean maylogin) {
		this.maylogin = maylogin;
	}

	public String getLoginURL() {
		return loginURL;
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}
}
