package com.teldemex.tblogin.client;

import com.teldemex.tblogin.shared.LoggedInResult;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the handlers of LoginController, one for each command.
 */
abstract class RequestHandler {

	public abstract void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, SQLException;

	/** @return the parameter, or "" when it is absent */
	protected String getParameter(HttpServletRequest request, String name) {
		return getParameter(request, name, "");
	}

	protected String getParameter(HttpServletRequest request, String name, String deflt) {
		String value = request.getParameter(name);
		return value == null ? deflt : value;
	}

	protected void forward(HttpServletRequest request, HttpServletResponse response, String path)
			throws ServletException, IOException {
		request.getRequestDispatcher(path).forward(request, response);
	}

	/** Redirects to the request that led to the login, else to the application's root. */
	protected void startApplication(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String start = LoginViewHelper.instance(request.getSession()).getStartRequest();
		response.sendRedirect(start != null ? start : request.getContextPath() + "/");
	}

	/** The ticket cookie lives as long as the browser session. */
	protected void createCookie(LoggedInResult result, HttpServletRequest request, HttpServletResponse response) {
		Cookie c = new Cookie(TBLoginProperties.COOKIE_NAME, result.getTicket());
		c.setPath("/");
		c.setMaxAge(-1);
		response.addCookie(c);
	}

	protected void removeCookie(HttpServletResponse response) {
		Cookie c = new Cookie(TBLoginProperties.COOKIE_NAME, "");
		c.setPath("/");
		c.setMaxAge(0);
		response.addCookie(c);
	}

	protected void createTBLogin(LoggedInResult result, HttpServletRequest request) {
		TBLoginImpl.instance(result).store(request.getSession());
	}

	protected void removeTBLogin(HttpServletRequest request) {
		request.getSession().removeAttribute(TBLogin.SESSION_KEY);
	}
}
