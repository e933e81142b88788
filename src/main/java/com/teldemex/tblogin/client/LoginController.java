/*
 * Front controller for the login pages. For each GET or POST it gets the session's LoginService
 * and the locale that service reports for the application, then picks a handler from the request
 * path info and lets it write the response. The service and the locale sit in ThreadLocals because
 * one servlet instance serves concurrent requests. Handlers read them through getLoginService and
 * getLocale during the same call, and both are cleared when the request ends.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.wcf.controller.RequestContext;
import com.teldemex.wcf.controller.RequestContextFactoryFinder;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.log4j.Logger;

public class LoginController extends HttpServlet {

	private static final long serialVersionUID = 2129201880275765039L;

	String loginJsp;

	String changePasswordJsp;

	/** per request: the servlet instance is shared by concurrent requests */
	final ThreadLocal<LoginService> loginService = new ThreadLocal<LoginService>();
	
	final ThreadLocal<Locale> locale = new ThreadLocal<Locale>();

	public static final String LOGIN = "/login";

	public static final String CHANGEPASSWD = "/changepasswd";

	public static final String ZEIDONLOGIN = "/zeidonlogin";
	
	public static final String APPSRVLOGIN = "/appsrvlogin";

	public static final String EXTERNALLOGIN = "/external";

	public static final String LOGOUT = "/reset";

	public static final String DEFAULT = "/default";

	private static Logger logger = Logger.getLogger(LoginController.class);

	public LoginController() {
	}

	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		// Both JSP paths are required; if either is absent, init fails and the servlet does not
		// start.
		loginJsp = cfg.getInitParameter("loginJsp");
		changePasswordJsp = cfg.getInitParameter("changePasswordJsp");
		if (loginJsp == null || changePasswordJsp == null)
			throw new ServletException("missing init parameter loginJsp and changePassJsp");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestContext context = RequestContextFactoryFinder.createContext(request, response, true);
		try {
			RequestHandler handler;
			// The service must be set first because the locale is asked from it.
			loginService.set(LoginServiceFactory.createInstance(request));
			locale.set(loginService.get().getLocale(GwgConnectProperties.ANWEND_KZ));
			
			if (locale.get() != null) {
				if (logger.isInfoEnabled())
					logger.info("setting locale to " + locale.get());
				// Stores the locale as the JSTL formatting locale of the session, so the JSPs
				// format messages in that language.
				Config.set(request.getSession(), Config.FMT_LOCALE, locale.get());
			}
			
			// For example, a path info of "/external" selects ExternalLoginHandler, while an
			// unknown or null path selects DefaultHandler.
			String cmd = request.getPathInfo();
			if (LOGIN.equals(cmd)) {
				handler = new LoginHandler(this);
			} else if (CHANGEPASSWD.equals(cmd)) {
				handler = new ChangePasswordHandler(this);
			} else if (ZEIDONLOGIN.equals(cmd)) {
				handler = new ZeidonLoginHandler(this);
			} else if (APPSRVLOGIN.equals(cmd)) {
				handler = new AppSrvLoginHandler(this);
			} else if (EXTERNALLOGIN.equals(cmd)) {
				handler = new ExternalLoginHandler(this);
			} else if (LOGOUT.equals(cmd)) {
				handler = new LogoutHandler(this);
			} else {
				handler = new DefaultHandler(this);
			}
			logger.info("LDAP comand: "+ cmd);
			handler.handleRequest(request, response);
		} catch (Exception e) {
			logger.error(null, e);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			// Without this removal, a pooled thread would keep the previous request's service and
			// locale.
			loginService.remove();
			locale.remove();
			context.invalidate();
		}
	}

	public String getLoginJsp() {
		return loginJsp;
	}

	public String getChangePasswordJsp() {
		return changePasswordJsp;
	}

	public LoginService getLoginService() {
		return loginService.get();
	}

	public Locale getLocale() {
		return locale.get();
	}
}
