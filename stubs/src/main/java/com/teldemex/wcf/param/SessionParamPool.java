package com.teldemex.wcf.param;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): the session's
 * parameters by name.
 */
public class SessionParamPool {
	private static final String KEY = SessionParamPool.class.getName();
	private final Map<String, SessionParam> params = new HashMap<String, SessionParam>();

	public static synchronized SessionParamPool instance(HttpSession session) {
		SessionParamPool pool = (SessionParamPool) session.getAttribute(KEY);
		if (pool == null) {
			pool = new SessionParamPool();
			session.setAttribute(KEY, pool);
		}
		return pool;
	}

	public void setParam(SessionParam param) {
		params.put(param.getName(), param);
	}

	public SessionParam getParam(String name) {
		return params.get(name);
	}
}
