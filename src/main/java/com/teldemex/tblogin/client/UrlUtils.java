package com.teldemex.tblogin.client;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * URL patterns as in web.xml: "/x/*" (path prefix), "*.css" (extension) or an exact path, matched
 * against the path inside the context.
 */
class UrlUtils {

	/** @return the patterns of a comma or whitespace separated list, null for null */
	static String[] parseUrlPatternList(String list) {
		if (list == null)
			return null;
		StringTokenizer st = new StringTokenizer(list, ", \t\r\n");
		String[] patterns = new String[st.countTokens()];
		for (int i = 0; i < patterns.length; i++)
			patterns[i] = st.nextToken();
		return patterns;
	}

	static boolean matchPattern(HttpServletRequest request, String[] patterns) {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		for (int i = 0; i < patterns.length; i++) {
			String p = patterns[i];
			if (p.endsWith("/*")) {
				String prefix = p.substring(0, p.length() - 2);
				if (path.equals(prefix) || path.startsWith(prefix + "/"))
					return true;
			} else if (p.startsWith("*.")) {
				if (path.endsWith(p.substring(1)))
					return true;
			} else if (path.equals(p)) {
				return true;
			}
		}
		return false;
	}
}
