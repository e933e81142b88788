/*
 * Serves the login commands over HTTP. init puts one TimeoutTicketCache into the servlet context.
 * Each request builds a fresh PasswordMgr on that cache, sets the caller's address, host and call
 * context, and dispatches on the path info to the matching manager method. Any exception becomes a
 * REMOTE_EXCEPTION result, so the caller always receives a Result as plain UTF-8 text. GET is
 * handled like POST.
 */
package com.teldemex.tblogin.server;

import com.teldemex.tblogin.core.OneLineSerializer;
import com.teldemex.tblogin.core.PasswordMgr;
import com.teldemex.tblogin.core.TicketCache;
import com.teldemex.tblogin.core.TimeoutTicketCache;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tblogin.shared.ExtChangePasswordParam;
import com.teldemex.tblogin.shared.ExtLoginParam;
import com.teldemex.tblogin.shared.MessageResult;
import com.teldemex.tblogin.shared.Remote;
import com.teldemex.tblogin.shared.Result;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The login server: answers the calls of RemoteLoginClient with a PasswordMgr per request. The
 * tickets of all logins are kept in one TicketCache of the web application.
 */
public class RemoteLoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RemoteLoginServlet.class);
	/**
	 * Only the header name: its value carries the browser's address and host.
	 */
	private static final String CLIENTINFO = "User-Agent";

	public void init() throws ServletException {
		// Runs before any request, so execute always finds the cache; setAttribute replaces any
		// cache stored earlier under the same key.
		getServletContext().setAttribute(TicketCache.WEBKEY, new TimeoutTicketCache());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must come before the first getParameter, or the container decodes the form with its
		// default charset instead of the UTF-8 the client sends.
		request.setCharacterEncoding("UTF-8");
		Result result;
		try {
			result = execute(request);
		} catch (Exception e) {
			logger.error(null, e);
			result = new MessageResult(Result.REMOTE_EXCEPTION, String.valueOf(e));
		}
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write(result.toString());
	}

	private Result execute(HttpServletRequest request) throws Exception {
		PasswordMgr mgr = new PasswordMgr(new GwgDaoFactoryFinder(),
				(TicketCache) getServletContext().getAttribute(TicketCache.WEBKEY));
		// LoginServiceFactory sends the browser's address and host as "addr host"
		String clientInfo = request.getHeader(CLIENTINFO);
		if (clientInfo != null) {
			// Only the first space splits: "a b c" gives address "a" and host "b c"; a value
			// without a space gives host null.
			String[] addrHost = clientInfo.split(" ", 2);
			mgr.setRemoteAddr(addrHost[0]);
			mgr.setRemoteHost(addrHost.length > 1 ? addrHost[1] : null);
		}
		if (request.getParameter("callContext") != null)
			mgr.setCallContext(request.getParameter("callContext"));

		// The path after the servlet mapping; comparing on the constant side lets a null path info
		// fall through to the exception.
		String cmd = request.getPathInfo();
		// Absent parameters are passed on as null; the client leaves out null values.
		String clientId = request.getParameter("clientId");
		String appCode = request.getParameter("appCode");
		String userId = request.getParameter("userId");
		if (Remote.LOGIN_CMD.equals(cmd))
			return mgr.login(clientId, appCode, userId, request.getParameter("password"));
		if (Remote.EXTLOGIN_CMD.equals(cmd))
			return mgr.extLogin((ExtLoginParam) OneLineSerializer.deSerialize(request.getParameter("param")));
		if (Remote.TICKET_CMD.equals(cmd))
			return mgr.ssiLogin(request.getParameter("ticket"), appCode);
		if (Remote.CHANGEPASS_CMD.equals(cmd))
			return mgr.changePassword(clientId, appCode, userId, request.getParameter("oldPassword"),
					request.getParameter("newPassword1"), request.getParameter("newPassword2"));
		if (Remote.EXTCHANGEPASS_CMD.equals(cmd))
			return mgr.extChangePassword((ExtChangePasswordParam) OneLineSerializer.deSerialize(request.getParameter("param")));
		if (Remote.CHECKPASSWORD_CMD.equals(cmd))
			return mgr.checkPassword(clientId, appCode, request.getParameter("newPassword1"),
					request.getParameter("newPassword2"), request.getParameter("lang"));
		if (Remote.SPRACHE_CMD.equals(cmd)) {
			Locale locale = mgr.getLocale(appCode);
			// Locale.toString gives language_country_variant, which RemoteLoginClient.getLocale
			// splits back apart.
			return new MessageResult(Result.SPRACHE, locale.toString());
		}
		throw new IllegalArgumentException("unknown command " + cmd);
	}
}
