/*
 * Returns the session's LoginService. On the first call in a session it builds a RemoteLoginClient
 * for the configured server and caches it under a session attribute. Later calls in that session
 * reuse this instance, together with the base URL and headers taken from the first request.
 */
package com.teldemex.tblogin.client;

import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tbutils.res.Resources;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

class LoginServiceFactory {
	private static final String ACCEPT_LANGUAGE = "accept-language";

	public static final String CLIENTINFO = "User-Agent";

	private static final String LOGIN_SERVICE = "TBLOGIN_SERVICE";

	private static final Logger logger = Logger.getLogger(LoginServiceFactory.class);

	public static LoginService createInstance(HttpServletRequest request) throws MalformedURLException {
		HttpSession session = request.getSession();
		LoginService service = (LoginService) session.getAttribute(LOGIN_SERVICE);
		if (service != null)
			return service;

		Resources res = Resources.instance(LoginServiceFactory.class);
		String uri = res.getString("tblogin.remote.server");
		// A request URL that cannot be parsed throws MalformedURLException to the caller.
		URL baseUrl = new URL(request.getRequestURL().toString());
		Map<String, String> headers = new HashMap<String, String>();
		{
			String lang = request.getHeader(ACCEPT_LANGUAGE);
			if (lang != null)
				headers.put(ACCEPT_LANGUAGE, lang);

			// The client-info entry holds the remote address and the remote host, separated by a
			// space.
			headers.put(CLIENTINFO, request.getRemoteAddr() + " " + request.getRemoteHost() );
		}

		if (logger.isInfoEnabled())
			logger.info("create instance, url = " + uri + ", baseUrl = " + baseUrl);

		service = new RemoteLoginClient(uri, baseUrl, headers);
		session.setAttribute(LOGIN_SERVICE, service);

		return service;
	}
}
