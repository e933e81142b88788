/*
 * Plain form login: takes the client, application code, user and password straight from the
 * request parameters of those names, and ignores any result passed to setResult.
 */
package com.teldemex.tblogin.client;

import com.teldemex.tblogin.shared.Result;

class LoginHandler extends AbstractLoginHandler {

	public LoginHandler(LoginController servlet) {
		super(servlet);
	}

	protected String getClientId() {
		return getParameter(request, "clientId");
	}

	protected String getAppCode() {
		return getParameter(request, "appCode");
	}

	protected String getPassword() {
		return getParameter(request, "password");
	}

	protected String getUserId() {
		return getParameter(request, "userId");
	}

	protected void setResult(Result res) {
	}
}
