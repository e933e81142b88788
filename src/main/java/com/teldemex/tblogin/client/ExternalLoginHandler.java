/*
 * Logs a user in through a pluggable external API whose class name is read from the resource key
 * tblogin.externalAPI.class and instantiated for each handler. handleRequest asks that API for a
 * result. On the first request of a session it tries SSO; afterwards it uses the userId and
 * password form parameters. It then hands an ExternalLoginOk to the base handler's login flow,
 * shows the login JSP with a message, or redirects. The fields filled from an ExternalLoginOk are
 * the state doLogin reads, and handleRequest sets them before calling super.handleRequest.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.extern.ExternalLogin;
import com.teldemex.tblogin.extern.ExternalLoginMsg;
import com.teldemex.tblogin.extern.ExternalLoginMsgDlg;
import com.teldemex.tblogin.extern.ExternalLoginOk;
import com.teldemex.tblogin.extern.ExternalLoginRedirect;
import com.teldemex.tblogin.extern.ExternalLoginResult;
import com.teldemex.tblogin.extern.ExternalLoginSkip;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.tbutils.res.Resources;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalLoginHandler extends AbstractLoginHandler {
	/**
	 * Keys under which doLogin passes the values from the external result to the login service.
	 */
	public static final String EXT_SMNO = "csMNo";
	public static final String EXT_INIT_GRP = "initGrp";
	public static final String EXT_ORG_UNIT = "orgUnit";
	public static final String EXT_CLIENT_ID = "clientID";

	private static final String TBLOGIN_EXT_API_NOSSO = "tblogin.extAPI.NoSSO";
	private String userId;
	private String password = "";
	private String clientId;
	private String roles;
	private Integer orgUnit;
	private String initGrp;
	private String csMNo;
	private boolean externalAPILogin = false;
	/**
	 * Extra key/value pairs from the external result. They are cleared at the start of each
	 * request and again after doLogin, so a later login by the same handler does not pick them up.
	 */
	private HashMap customMap = null;
	
	ExternalLogin loginAPI;
	String extAPIclassName;
	
	ExternalLoginHandler(LoginController servlet) throws Exception {
		super(servlet);
		extAPIclassName = Resources.instance().getString("tblogin.externalAPI.class");
		// The configured class needs a public no-argument constructor. A missing or failing class
		// throws out of this constructor, which LoginController turns into a 500 response.
		loginAPI = (ExternalLogin)Class.forName(extAPIclassName).newInstance();
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {

		// credential login or SSO login
		ExternalLoginResult result = null;
		// A missing or false flag means SSO is tried. The flag is set to true after every attempt,
		// so only the first request of a session goes the SSO way and later requests use the
		// posted credentials.
		Boolean nosso = (Boolean)request.getSession().getAttribute(TBLOGIN_EXT_API_NOSSO);
		if (nosso!= null && nosso.equals(Boolean.TRUE)){
			try {
				userId = getParameter(request, "userId");
				password = getParameter(request, "password");
				result = loginAPI.loginExtern(request, userId, password.toCharArray());
			} catch (Exception e) {
				logger.error("The external API '" + extAPIclassName + "' threw an exception.", e);
				// An exception from the API becomes an ExternalLoginMsg carrying the exception
				// text, so it ends in the message branch with the login form blocked.
				result = createMessage(e.toString());
			}
		} else {
			try {
				result = loginAPI.loginExternSSO(request);
			} catch (Exception e) {
				logger.error("The external API '" + extAPIclassName + "' threw an exception.", e);
				result = createMessage(e.toString());
			}
		}
		request.getSession().setAttribute(TBLOGIN_EXT_API_NOSSO, Boolean.TRUE);
		customMap = null;
		// A result of none of the handled types, including null from the API, falls through every
		// branch and writes nothing to the response.
		if (result instanceof ExternalLoginOk) {
			ExternalLoginOk resultOk = (ExternalLoginOk) result;
			userId = resultOk.getUser();
			clientId = resultOk.getClientId();
			roles = resultOk.getRoles();
			orgUnit = resultOk.getOrgUnit();
			initGrp = resultOk.getInitGrp();
			csMNo = resultOk.getCsMNo();
			customMap = resultOk.getAdditonalParams();
			externalAPILogin = true;
			super.handleRequest(request, response);
		} else if (result instanceof ExternalLoginMsg || result instanceof ExternalLoginMsgDlg || result instanceof ExternalLoginSkip) {
			LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
			// A plain message blocks the login form, while a dialog message or a skip allows it. A
			// skip sends the user back to the standard /login path and switches the external flag
			// off.
			lvh.setMaylogin(result instanceof ExternalLoginMsgDlg || result instanceof ExternalLoginSkip);
			lvh.setLoginURL(result instanceof ExternalLoginSkip ? "/login" : "/external");
			externalAPILogin = !(result instanceof ExternalLoginSkip);
			String message = null;
			if (result instanceof ExternalLoginMsg) {
				message = (((ExternalLoginMsg) result).getMessage());
				lvh.setMessage(message);
			} else if (result instanceof ExternalLoginMsgDlg) {
				message = (((ExternalLoginMsgDlg) result).getMessage());
				lvh.setMessage(message);
			} else {
				lvh.setMessage("");
			}
			if (logger.isInfoEnabled())
				logger.info("forwarding to " + servlet.getLoginJsp());
			forward(request, response, servlet.getLoginJsp());
		} else if (result instanceof ExternalLoginRedirect) {
			ExternalLoginRedirect resultOk = (ExternalLoginRedirect) result;
			response.sendRedirect(resultOk.getRedirectTo());
		}
	}

	private ExternalLoginResult createMessage(String message) {
		ExternalLoginMsg msg = new ExternalLoginMsg();
		msg.setMessage(message);
		return msg;
	}
	

	protected String getAppCode() {
		return GwgConnectProperties.ANWEND_KZ;
	}

	protected String getClientId() {
		// Reads the clientId request parameter, giving the client id from the external result to
		// the base getParameter overload as its third argument.
		return getParameter(request, "clientId", clientId);
	}

	protected String getPassword() {
		return getParameter(request, "password", password);
	}

	protected String getUserId() {
		return userId;
	}

	@Override
	protected void setResult(Result res) {
	}

	/** The login lock and history of an external login stand under the kontext ExternalAPI. */
	@Override
	protected void createTBLogin(LoggedInResult result, HttpServletRequest request) {
		super.createTBLogin(result, request);
		((TBLoginImpl) TBLogin.instance(request.getSession())).kontext = LoginHistoryConst.KONTEXT_EXTERNAL_API;
	}


	@Override
	protected Result doLogin(String clientId, String appCode, String userId, String password) throws SQLException, IOException {

		HashMap additionalValues = null;
		// Without an external API login the extra-values map stays null.
		if (externalAPILogin) {
			additionalValues = new HashMap();
			additionalValues.put(EXT_CLIENT_ID, clientId);
			additionalValues.put(EXT_ORG_UNIT, orgUnit);
			additionalValues.put(EXT_INIT_GRP, initGrp);
			additionalValues.put(EXT_SMNO, csMNo);
			// Custom entries are added last, so a custom key such as clientID replaces the fixed
			// value stored above.
			if (customMap != null)
				additionalValues.putAll(customMap);
		}
		LoginService service = servlet.getLoginService();
		if (logger.isInfoEnabled())
			logger.info("LDAP ExternalLoginHandler: " + externalAPILogin);
		// The client id and password go to the service as empty strings. Roles are sent only when
		// externalAPILogin is true.
		Result r = service.extLogin("", getAppCode(), getUserId(), "", !externalAPILogin, true, true, true, servlet.getLocale()
				.getLanguage(), externalAPILogin, externalAPILogin ? roles : null, additionalValues);
		customMap = null;
		return r;
	}
}
