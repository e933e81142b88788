package com.teldemex.wcf.controller;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): the context of
 * one request; its locale is kept in the session.
 */
public class RequestContext {
	static final String LOCALE = RequestContext.class.getName() + ".locale";
	private HttpServletRequest request;

	RequestContext(HttpServletRequest request) {
		this.request = request;
	}

	/** @return the locale kept in the session, else the request's */
	public Locale getLocale() {
		HttpSession session = request.getSession(false);
		Locale locale = session == null ? null : (Locale) session.getAttribute(LOCALE);
		return locale != null ? locale : request.getLocale();
	}

	public void setLocale(Locale locale) {
		request.getSession().setAttribute(LOCALE, locale);
	}

	public void invalidate() {
		request = null;
	}
}
