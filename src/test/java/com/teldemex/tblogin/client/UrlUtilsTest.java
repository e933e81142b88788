/*
 * Tests how a pass-through URL pattern list is parsed and how request paths are matched against
 * it. Requests are dynamic proxies that return /app for getContextPath and /app followed by the
 * given path for every other method. The matching must therefore strip the context path before
 * comparing.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The passThru patterns of LoginFilter. */
public class UrlUtilsTest {
	/**
	 * One string mixes comma, space and line-break separators and yields three patterns: a prefix
	 * pattern, an extension pattern and an exact path.
	 */
	private static final String[] PATTERNS = UrlUtils.parseUrlPatternList("/tblogin/remote/*, *.css\n/public.html");

	private static HttpServletRequest request(final String uri) {
		return (HttpServletRequest) Proxy.newProxyInstance(UrlUtilsTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Any method other than getContextPath returns the full path including the
						// context, whichever one matchPattern happens to call.
						return m.getName().equals("getContextPath") ? "/app" : "/app" + uri;
					}
				});
	}

	@Test
	public void listIsSplitAtCommasAndWhitespace() {
		assertArrayEquals(new String[] { "/tblogin/remote/*", "*.css", "/public.html" }, PATTERNS);
		assertNull(UrlUtils.parseUrlPatternList(null));
	}

	@Test
	public void prefixExtensionAndExactPatternsMatchThePathInTheContext() {
		assertTrue(UrlUtils.matchPattern(request("/tblogin/remote/login"), PATTERNS));
		// The prefix pattern also matches the prefix itself without a trailing slash, but the
		// next-but-two case shows that /tblogin/remoteX does not match.
		assertTrue(UrlUtils.matchPattern(request("/tblogin/remote"), PATTERNS));
		assertTrue(UrlUtils.matchPattern(request("/styles/site.css"), PATTERNS));
		assertTrue(UrlUtils.matchPattern(request("/public.html"), PATTERNS));
		assertFalse(UrlUtils.matchPattern(request("/tblogin/remoteX"), PATTERNS));
		assertFalse(UrlUtils.matchPattern(request("/index.jsp"), PATTERNS));
		// An exact pattern does not match a deeper path below it.
		assertFalse(UrlUtils.matchPattern(request("/public.html/x"), PATTERNS));
	}
}
