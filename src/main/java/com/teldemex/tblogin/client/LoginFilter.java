/*
 * Filter that requires a logged-in session for every request outside the pass-through list and the
 * login pages. A session counts as logged in when it already holds a TBLogin, or when a login
 * cookie's ticket is accepted by the LoginService, in which case that login is stored in the
 * session. Otherwise the original URL is remembered in the LoginViewHelper and the browser is
 * redirected to a LoginController path. A logged-in request then passes unless requestAllowed
 * refuses it, which sends it to the forbidden JSP.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.wcf.controller.RequestContext;
import com.teldemex.wcf.controller.RequestContextFactoryFinder;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Check whether the session has an associated TBLogin object. If not, redirect
 * to the configured Login Servlet.
 * <p>
 * Filter init parameter:
 * <ul>
 * <li>loginServlet: default /login</li>
 * <li>loginJspPrefix: default /tblogin</li>
 * <li>passThru: List of URL patterns. If a request matches any of the URLs,
 * the Filter is not applied.</li>
 * <li>forbiddenJsp: A JSP file to redirect to when the request is not allowed.</li>
 * <li>useExternalAPI: if true, logins are redirected to the external login.</li>
 * </ul>
 */
public class LoginFilter implements Filter {

	String loginServlet = "/login";

	String loginJspPrefix = "/tblogin";

	String forbiddenJsp;

	String[] passThru;
	
	boolean useExternalAPI = false;

	private static Logger logger = Logger.getLogger(LoginFilter.class);

	public void init(FilterConfig fc) throws ServletException {
		loginServlet = getInitParameter(fc, "loginServlet", loginServlet);
		forbiddenJsp = getInitParameter(fc, "forbiddenJsp", forbiddenJsp);
		loginJspPrefix = getInitParameter(fc, "loginJspPrefix", loginJspPrefix);
		// Only the value "true", in any letter case, enables the external login.
		useExternalAPI = "true".equalsIgnoreCase(getInitParameter(fc, "useExternalAPI", Boolean.toString(useExternalAPI)));
		String patternList = fc.getInitParameter("passThru");
		passThru = UrlUtils.parseUrlPatternList(patternList);
	}

	private String getInitParameter(FilterConfig fc, String name, String deflt) {
		String value = fc.getInitParameter(name);
		return value == null ? deflt : value;
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filter) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		RequestContext context = RequestContextFactoryFinder.createContext(request, response, true);

		try {
			// Pass-through is checked before a LoginService is created, so those requests never
			// touch the session's service.
			if (passThru(req)) {
				logger.info("pass through");
				filter.doFilter(req, res);
			} else {
				LoginService loginService = LoginServiceFactory.createInstance(request);
				// Login pages pass without a session check, otherwise the redirect to the login
				// servlet would loop.
				if (isLoginRequest(request)) {
					logger.info("login request");
					filter.doFilter(request, response);
				} else if (needLogin(request, response, loginService)) {
					logger.info("need login");
					updateLoginSessionBean(request);
					// The target is the external login when it is configured. Otherwise it is the
					// application-server login if the container already authenticated a remote
					// user, and the default login if not. With context path /app this gives for
					// example /app/login/external.
					redirectToLoginServlet(request, response,
							useExternalAPI ? LoginController.EXTERNALLOGIN : (appsrvLogin(request) ? LoginController.APPSRVLOGIN : LoginController.DEFAULT));
					
				} else if (isForbiddenJsp(request)) {
					logger.info("isForbiddenJSP == true");
					filter.doFilter(request, response);
				} else if (requestAllowed(request)) {
					logger.info("request Allowed: doFilter");
					filter.doFilter(request, response);
				} else {
					logger.info("redirect to forbiddenJSP"); 
					redirectToForbiddenJsp(request, response);
				}
			}
		} catch (Exception e) {
			logger.error(null, e);
			request.setAttribute("javax.servlet.jsp.jspException", e);
			// The exception is stored as the JSP exception attribute before being rethrown
			// unchecked to the container.
			throw new RuntimeException(e);
		} finally {
			context.invalidate();
		}

	}

	private boolean appsrvLogin(HttpServletRequest request) {
		if (logger.isInfoEnabled())
			logger.info("LDAP: RemoteUser: "+request.getRemoteUser() + " -> " + request.getUserPrincipal()); 
		return (request.getRemoteUser() != null);
	}

	/**
	 * Always allows the request here. Because it is protected, subclasses can restrict it.
	 */
	protected boolean requestAllowed(HttpServletRequest request) {
		return true;
	}

	/**
	 * If the request matches one of the passThru URL patterns, it may proceed
	 * without a session.
	 */
	private boolean passThru(ServletRequest req) {
		if (passThru == null)
			return false;
		return UrlUtils.matchPattern((HttpServletRequest) req, passThru);
	}

	private boolean needLogin(HttpServletRequest request, HttpServletResponse response, LoginService loginService) throws SQLException, IOException {
		// Creates the session if needed, so the login found in a cookie can be stored in it.
		HttpSession session = request.getSession(true);
		TBLogin login = TBLogin.instance(session);
		if (login != null)
			return false;
		login = getLoginFromCookie(request, loginService);
		if (login != null) {
			login.store(session);
			LoginViewHelper lvh = LoginViewHelper.instance(session);
			lvh.setClientId(login.getClientId());
			lvh.setUserId(login.getUserId());
			return false;
		}
		return true;
	}

	private boolean isLoginRequest(HttpServletRequest request) {
		return isUri(request, loginServlet) || isUri(request, loginJspPrefix);
	}

	private boolean isForbiddenJsp(HttpServletRequest request) {
		return isUri(request, forbiddenJsp);
	}

	/**
	 * This is a prefix match: with context /app and uri /login, both /app/login/default and
	 * /app/loginpage match.
	 */
	protected final boolean isUri(HttpServletRequest request, String uri) {
		String prefix = request.getContextPath() + uri;
		String requestUri = request.getRequestURI();
		return requestUri.startsWith(prefix);
	}

	private void updateLoginSessionBean(HttpServletRequest request) {
		LoginViewHelper lvh = LoginViewHelper.instance(request.getSession(true));
		StringBuffer sb = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null)
			sb.append("?").append(queryString);
		lvh.setStartRequest(sb.toString());
		lvh.setStandardApplication();
		String app = request.getParameter("app");
		// The app parameter replaces the standard application only when the view helper accepts it
		// as valid.
		if (app != null && lvh.isValidApp(app))
			lvh.setApplication(app);
	}

	private void redirectToLoginServlet(HttpServletRequest request, HttpServletResponse response, String target) throws IOException {
		logger.info(null);
		StringBuffer sb = new StringBuffer();
		sb.append(request.getContextPath());
		sb.append(loginServlet);
		sb.append(target);

		response.sendRedirect(sb.toString());
	}

	private void redirectToForbiddenJsp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.info(null);
		StringBuffer sb = new StringBuffer();
		sb.append(request.getContextPath());
		sb.append(forbiddenJsp);
		response.sendRedirect(sb.toString());
	}

	private TBLogin getLoginFromCookie(HttpServletRequest request, LoginService loginService) throws SQLException, IOException {
		Cookie[] cookies = request.getCookies();
		if (cookies == null)
			return null;

		// Only the first cookie with the login name is tried; if its ticket fails, the method
		// returns null without looking at further cookies.
		for (int i = 0; i < cookies.length; i++) {
			Cookie c = cookies[i];

			if (!TBLoginProperties.COOKIE_NAME.equals(c.getName()))
				continue;
			logger.info("found cookie");
			return getLoginFromCookie(c, loginService);
		}
		return null;
	}

	private TBLogin getLoginFromCookie(Cookie c, LoginService loginService) throws SQLException, IOException {
		logger.info("searching cookie");
		String ticket = c.getValue();
		// The cookie value is sent as a single sign-in ticket for this application code.
		Result res = loginService.ssiLogin(ticket, GwgConnectProperties.ANWEND_KZ);
		// status 0 means the ticket login succeeded
		if (res.getStatus() == Result.LOGGEDIN) {
			logger.info("success");
			LoggedInResult ok = (LoggedInResult) res;
			return TBLoginImpl.instance(ok);
		}
		logger.info(res.getMessage());
		return null;
	}
}
