/*
 * Checks what the start page shows after a login and that the WCF request context takes its
 * language from the user. The login steps are borrowed from LoginWebTest: firstLogin performs the
 * initial login including the password change, and login(password) performs a later one.
 * WcfLocaleServlet prints the locale of a WCF request context built for the current request.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.WebApp;
import com.teldemex.tblogin.WebApp.Browser;
import com.teldemex.wcf.controller.RequestContextFactoryFinder;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/** The tags of the start page and WcfLanguageFilter. */
public class PageTagsWebTest {

	/** Shows the locale of the WCF request context. */
	public static class WcfLocaleServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// Prints the Locale's text form, for example de_DE for German in Germany.
			res.getWriter().print(RequestContextFactoryFinder.createContext(req, res, true).getLocale());
		}
	}

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		WebApp.start();
	}

	@Test
	public void lastLoginShowsThePreviousLoginAndTheFailedAttemptsSince() throws Exception {
		Browser first = LoginWebTest.firstLogin();
		assertTrue(first.body, first.body.contains("<span id=\"lastDate\">-</span>"));
		// The logout ends the first session so the following login attempts run. The
		// wrong-password attempt is the one later reported as lastWrongCount 1.
		first.get("/login/reset");
		LoginWebTest.login("falsch");

		Browser second = LoginWebTest.login(LoginWebTest.NEW_PASSWORD).follow();
		// The previous login is shown as two digits, dot, two digits, dot, four-digit year, then
		// hours and minutes; before any earlier login the span holds "-".
		assertTrue(second.body, second.body.matches("(?s).*<span id=\"lastDate\">\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d</span>.*"));
		assertTrue(second.body, second.body.contains("<span id=\"lastKontext\">Analysis</span>"));
		assertTrue(second.body, second.body.contains("<span id=\"lastHost\">"));
		assertTrue(second.body, second.body.contains("<span id=\"lastWrongCount\">1</span>"));
	}

	@Test
	public void checkLogoutLogsOutWhenTheWindowIsLeft() throws Exception {
		Browser b = LoginWebTest.firstLogin();
		assertTrue(b.body, b.body.contains("navigator.sendBeacon(\"/login/reset\")"));
	}

	@Test
	public void requestContextTakesTheLanguageOfTheUser() throws Exception {
		WebApp.addServlet(WcfLocaleServlet.class, "/test/wcflocale");
		Browser b = new Browser();
		// The browser asks for English, yet after login the context answers de_DE, so the user's
		// language takes precedence over the browser's.
		b.language = "en";
		// Before login the test servlet is not served: the request is answered with a redirect.
		assertEquals(302, b.get("/test/wcflocale").status);
		// The initial password forces a change, and changepasswd in the same session completes the
		// login.
		b.post("/login/login", "userId", "meier", "password", "start", "appCode", "A");
		b.post("/login/changepasswd", "appCode", "A", "userId", "meier", "oldPassword", "start",
				"newPassword1", LoginWebTest.NEW_PASSWORD, "newPassword2", LoginWebTest.NEW_PASSWORD);
		assertEquals("de_DE", b.get("/test/wcflocale").body);
	}
}
