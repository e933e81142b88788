/*
 * For every request, aligns the locale of the WCF request context with the language stored in the
 * session's TBLogin before the rest of the filter chain runs. When the two differ, the login
 * language is mapped, together with the application code, to an IsoLocale and then to a Locale
 * that replaces the context's. The context created at the start is invalidated in finally, also
 * when the chain throws.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.wcf.controller.RequestContext;
import com.teldemex.wcf.controller.RequestContextFactoryFinder;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * With this Filter is assured that the WCF framework in some spring filter has
 * the correct visible WCF - Language used in the menu per autologin
 *
 */
public class WcfLanguageFilter implements Filter {
	private static final Logger logger = Logger.getLogger(WcfLanguageFilter.class);
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) servletRequest;
		HttpServletResponse res = (HttpServletResponse) servletResponse;
		// Created before the try block so that the finally block can always invalidate it.
		RequestContext ctx = RequestContextFactoryFinder.createContext(req, res, true);
		try {
			TBLogin login = TBLogin.instance(req.getSession());
			// With no login in the session, or a login without a language, the request passes
			// through with the context locale unchanged.
			if (login != null && login.getSprache() != null) {
				String wcfSprache = ctx.getLocale().getLanguage();
				String tbloginSprache = login.getSprache();
				// Compares the context's ISO language code with the raw login language string;
				// only a mismatch triggers the locale lookup and the switch.
				if (!wcfSprache.equals(tbloginSprache)) {
					IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(tbloginSprache, GwgConnectProperties.getAppCode());
					Locale loginLocale = LocaleHandler.determinIso639Locale(tbloginSprache, isoLocale);
					logger.info("setting locale to " + loginLocale);
					ctx.setLocale(loginLocale);
				}
			}
			// Runs after any locale switch, so later filters and pages see the login's language.
			chain.doFilter(req, res);
		} finally {
			ctx.invalidate();
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

}
