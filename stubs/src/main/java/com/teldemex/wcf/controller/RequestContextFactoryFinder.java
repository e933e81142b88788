package com.teldemex.wcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Replacement for the maker's wcf web framework (not served by any registry).
 */
public class RequestContextFactoryFinder {

	public static RequestContext createContext(HttpServletRequest request, HttpServletResponse response,
			boolean createSession) {
		request.getSession(createSession);
		return new RequestContext(request);
	}
}
