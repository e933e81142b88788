package com.teldemex.wcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): the request
 * wrapper, here without multipart parsing.
 */
public class MultiPartEnabledRequest extends HttpServletRequestWrapper {

	public MultiPartEnabledRequest(HttpServletRequest request) {
		super(request);
	}
}
