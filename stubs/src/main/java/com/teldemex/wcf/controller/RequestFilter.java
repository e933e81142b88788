package com.teldemex.wcf.controller;

import javax.servlet.http.HttpSession;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): marks whether the
 * framework treats the session as new.
 */
public class RequestFilter {
	static final String SESSION_IS_NEW = RequestFilter.class.getName() + ".sessionIsNew";

	public static void setSessionIsNew(HttpSession session, boolean isNew) {
		session.setAttribute(SESSION_IS_NEW, Boolean.valueOf(isNew));
	}
}
